/*
 * Searches the cells of one parameter's matrix, and only when the category configuration includes
 * the matrix cell value element. The parameter code, work session id and search mode come from
 * that element's additional configuration. The facade returns matching parameter entries, and each
 * becomes one queued entry carrying the number of matching level cells and the parameter id. With
 * stopOnFirstMatch only the first returned entry is reported.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Arrays;
import java.util.Collection;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.search.global.GlobalSearchFacade;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.mp.search.global.entry.GlobalSearchEntry;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;

public class ParameterMatrixSearchJob extends GlobalSearchJob {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ParameterMatrixSearchJob.class);

    public ParameterMatrixSearchJob(SearchJobArgumentsDto argumentsDto,
                                    GlobalSearchFacade globalSearchFacade,
                                    Queue<GlobalSearchEntry> messageQueue,
                                    SecurityContext securityContext) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    }

    @Override
    void search(String searchValue) {
        // Without the cell value element this job queues nothing, and run() still sends a finish
        // entry with zero hits.
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)) {
            searchInMatrixCells(searchValue);
        }
    }

    @Override
    GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.PARAMETER_MATRIX;
    }

    private void searchInMatrixCells(String searchValue) {
        LOGGER.debug("searching in parameter's matrix cells for value:{}", searchValue);
        // The casts expect a String, an Integer and a ParameterMatrixSearchMode under these keys;
        // a value of another type fails with ClassCastException, which run() turns into an error
        // entry. Code and session id may be null and are passed on as they are.
        String parameterName = (String) getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.PARAMETER_CODE);
        Integer workSessionId = (Integer) getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID);
        ParameterMatrixSearchMode searchMode = (ParameterMatrixSearchMode)
                getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE);
        // A missing mode reaches run() as a RuntimeException and is reported as an error entry
        // whose message lists the allowed modes.
        if (searchMode == null) {
            throw new IllegalArgumentException(
                    "search mode must be specified! Possible values:" + Arrays.toString(ParameterMatrixSearchMode.values()));
        }
        LOGGER.debug("using parameterName:{}, workSessionId:{}, searchMode:{}",
                parameterName, workSessionId, searchMode);
        // Matching itself is done by the facade, given the lowercased value, the mode and the
        // like-search flag; the job only counts and reports the returned entries.
        Collection<ParameterEntryDto> parameterEntries = searchFacade.findParameterEntries(
                new GlobalSearchCriteria(searchValue, parameterName, workSessionId), searchMode,
                likeSearch);
        for (ParameterEntryDto entry : parameterEntries) {
            // Each entry goes through sendFoundEntry, so once 1000 entries are counted the loop
            // ends with EntryLimitExceededException before the rest are reported.
            sendFoundEntry(createMatrixCellSearchEntry(entry,
                    getCellsMatchingSearchValueCount(searchValue, entry), searchValue));
            if (stopOnFirstMatch) {
                break;
            }
        }
        LOGGER.debug("searching in parameter's matrix cells for value:{} ended", searchValue);
    }

    /**
     * Counts the entry's level values that pass containsSearchValue, with the same like or exact
     * rule as the other jobs; null levels count as no match.
     */
    private int getCellsMatchingSearchValueCount(String searchValue, ParameterEntryDto entry) {
        int foundCounter = 0;
        for (String val : entry.getLevels()) {
            if (containsSearchValue(val, searchValue)) {
                foundCounter++;
            }
            if (stopOnFirstMatch) {
                break;
            }
        }
        return foundCounter;
    }

    /**
     * Every setting this job reads is stored under the matrix cell value element.
     */
    private Object getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey key) {
        return categoryConfiguration.getAdditionalConfig(
                GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                key);
    }

    /**
     * This entry records the search value, and its PARAMETER_CODE info is the entry's parameter
     * id.
     */
    private GlobalSearchEntry createMatrixCellSearchEntry(ParameterEntryDto parameterEntry,
                                                          int foundEntries, String searchValue) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER_MATRIX)
                .element(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)
                .entry(parameterEntry)
                .searchValue(searchValue)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, foundEntries)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE, parameterEntry.getParameterId())
                .build();
    }
}
