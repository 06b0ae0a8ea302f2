/*
 * Declares the custom ParameterEntry data access that ParameterEntryRepository adds to its CRUD
 * methods. It covers saving and fetching a parameter's rows, reading rows through a transformer
 * and an after-read action, and paged and criteria searches. It also covers batch searches that
 * pass results to a FindRowsBatchAction, deletion by entry IDs, and global searches over current,
 * historic or all entries.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.dao.parameter.FindRowsBatchAction;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Repository interface to gain access to {@link ParameterEntry} rows
 *
 */
interface ParameterEntryCustom {

    void save(int parameterId, List<ParameterEntry> rows);

    ParameterEntry get(int parameterId, ParameterDto parameterDto);

    /**
     * The readRows overloads differ only in taking a progress notifier or an explicit
     * ParameterEntryOrder. Rows go to the transformer and after-read action rather than being
     * returned.
     */
    void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadRowsAction, boolean takeHistoric);

    void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer, IAfterReadRowsAction afterReadRowsAction, boolean takeHistoric);

    void readRows(ParameterDto parameterDto, ParameterEntryTransformer transformer, ParameterEntryOrder sorting, IAfterReadRowsAction afterReadRowsAction, boolean takeHistoric);

    /**
     * Searches one parameter's rows through a MatrixFilter, limited to the page described by
     * pageRequest.
     */
    List<ParameterEntry> find(int parameterId, MatrixFilter filter, PageRequest pageRequest);

    ParameterEntrySearchResult find(ParameterEntrySearchCriteria criteria);

    /**
     * Nothing is returned here. Each batch of found rows goes to batchAction with a multimap from
     * row ID to the matrix entry IDs it belongs to.
     */
    void find(ParameterDto parameter, ParameterEntrySearchCriteria criteria, FindRowsBatchAction batchAction);

    void find(ParameterDto parameter, ParameterEntrySearchCriteria criteria, IntegerProgressListener.ProgressNotifier progress, FindRowsBatchAction batchAction);

    /**
     * Supplies the external storage DAO the implementation works with.
     */
    void setup(ExternalStorageDao externalStorageDao);

    void delete(List<Integer> parameterEntryIds);

    /**
     * The three global searches differ in scope: current view, historic entries or all entries.
     * Each is capped by maxResults.
     */
    Collection<ParameterEntryDto> findInCurrentView(GlobalSearchCriteria criteria, boolean useIndexedSearch, int maxResults);

    Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria, boolean useIndexedSearch, int maxResults);

    Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria, boolean useIndexedSearch, int maxResults);
}
