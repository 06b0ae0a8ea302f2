/*
 * Applies update, delete, insert and truncate operations to a parameter's matrix rows, each inside
 * a transaction. Update and delete first resolve the parameter through the cache and refuse a
 * missing or head parameter. They then select row ids through the entry repository and change
 * those rows. When at least one row changed, they mark the parameter modified in the database and
 * drop its in-memory index. Insert and truncate instead hand off straight to MpCrudService2, with
 * none of these checks made in this class.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchParameterException;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntrySearchResult;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryModificationCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateResult;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateValuesHolder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

/**
 * Changes the rows of a parameter's matrix selected by key values. Like every matrix change, it
 * works on a parameter's copy in a work session, never on a published (head) parameter.
 */
@Service
public class ParameterEntryCrudServiceImpl implements ParameterEntryCrudService {

    private static final Logger log = LoggerFactory.getLogger(ParameterEntryCrudServiceImpl.class);

    @Autowired
    private ParameterEntryRepository entryRepository;

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private MpCrudService2 crudService;

    @Autowired
    private ParameterManager parameterManager;

    @Override
    @Transactional
    public ParameterEntryUpdateResult update(ParameterEntryModificationCriteria criteria, ParameterEntryUpdateValuesHolder valuesHolder) {
        // The check runs before the search, so a missing or head parameter fails before any row is
        // read.
        ParameterDto parameter = editableParameter(criteria.getPid());
        ParameterEntrySearchResult found = entryRepository.find(new ParameterEntrySearchCriteria(criteria, true, false));
        List<Integer> updated = new ArrayList<>(found.size());
        for (Integer id : found.getIds()) {
            // Each row is loaded by id and changed in place; no save call is made here, so the
            // changes are left to the surrounding transaction.
            ParameterEntry entry = entryRepository.findOne(id);
            // Every level named in the holder is set in every found row. For example, values
            // {2:"A"} with three found rows writes "A" into level 2 of all three rows.
            for (Map.Entry<Integer, String> value : valuesHolder.getValues().entrySet()) {
                entry.setLevelValue(value.getKey(), value.getValue());
            }
            // The hash is recomputed only after all levels are set, so it reflects the row's final
            // values; computing it earlier would leave it stale.
            entry.generateSha1();
            updated.add(id);
        }
        // When nothing matched, the count is zero, which skips both the modified flag and the
        // index invalidation.
        afterChange(parameter, updated.size());
        return new ParameterEntryUpdateResult(updated);
    }

    @Override
    @Transactional
    public int delete(ParameterEntrySearchCriteria criteria) {
        ParameterDto parameter = editableParameter(criteria.getPid());
        // Ids are collected first and removed in one repository call; the returned count is the
        // number of ids found.
        List<Integer> ids = entryRepository.find(criteria).getIds();
        entryRepository.delete(ids);
        afterChange(parameter, ids.size());
        return ids.size();
    }

    @Override
    @Transactional
    public int insert(int pid, Collection<String[]> entries) {
        // The rows are copied into a new ArrayList before being handed over. The returned count is
        // the input size, not a figure reported by the delegate, and no cache or head check is
        // made here.
        crudService.addRowsWithBoundSession(pid, new ArrayList<>(entries));
        return entries.size();
    }

    @Override
    @Transactional
    public void truncate(int pid) {
        // Truncation is delegated whole; this method neither checks the parameter nor calls
        // afterChange.
        crudService.truncateRows(pid);
    }

    private ParameterDto editableParameter(int pid) {
        // A null from the cache means the pid is unknown and raises MpNoSuchParameterException; a
        // head parameter raises MpException instead.
        ParameterDto parameter = paramCacheManager.get(pid);
        if (parameter == null) {
            throw new MpNoSuchParameterException(pid);
        }
        if (parameter.isHead()) {
            throw new MpException(String.format("head parameter can not be modified, pid=%d", pid));
        }
        return parameter;
    }

    private void afterChange(ParameterDto parameter, int rows) {
        log.debug("{} rows of parameter {} changed", rows, parameter.getId());
        // Only a positive count marks the parameter modified and invalidates its in-memory index.
        // The debug line is logged either way, even for zero rows.
        if (rows > 0) {
            parameterJdbcDao.markParameterAsModified(parameter.getId());
            parameterManager.invalidateInMemoryIndex(parameter);
        }
    }
}
