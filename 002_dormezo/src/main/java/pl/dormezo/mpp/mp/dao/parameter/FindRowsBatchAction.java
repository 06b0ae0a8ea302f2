package pl.dormezo.mpp.mp.dao.parameter;

import com.google.common.collect.Multimap;

import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;

/**
 * Interface specifying callback to be run while finding rows. Used to perform actions on batches of rows.
 */
@FunctionalInterface
public interface FindRowsBatchAction {

    /**
     * Run with gathered rows and corresponding matrixEntryIds from matrices that the rows were found in
     *
     * @param rows         rows that were matched by the search query
     * @param rowIdMapping multimap containing row's ID and list of matrix entry ids it belongs to
     */
    void rowsFoundAction(List<ParameterEntry> rows, Multimap<Integer, Integer> rowIdMapping);
}
