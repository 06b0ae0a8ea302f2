package pl.dormezo.mpp.ui.test;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.IndexedContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Finds, for each property column of an IndexedContainer, the longest string form of any value in
 * that column, with null values counted as the text "null". The column order is fixed when the
 * collector is built. The first call to getLengthsStatistics computes the maxima and caches them
 * in an array. Each call then turns that array into a fresh map keyed by column id. Rows or
 * columns added to the container later are not reflected.
 */
public class ColumnLengthStatisticsCollector {

    private final IndexedContainer valuesContainer;
    /**
     * Snapshot of the property ids, which fixes the mapping from result array index to column.
     */
    private final List columnIdsInOrder;
    private int[] result;

    public ColumnLengthStatisticsCollector(IndexedContainer valuesContainer) {
        this.valuesContainer = valuesContainer;
        this.columnIdsInOrder = new ArrayList(valuesContainer.getContainerPropertyIds());
    }

    public Map<Object, Integer> getLengthsStatistics() {
        // Computed only once; later calls reuse the cached maxima even if the container's values
        // have changed.
        if (result == null) {
            this.initResultWithZeros();
            this.collectStatistics();
        }
        return this.convertResultArrayToMap();
    }

    private Map<Object, Integer> convertResultArrayToMap() {
        Map<Object, Integer> ret = new HashMap<>(this.result.length);
        for (int i = 0; i < this.columnIdsInOrder.size(); i++) {
            Object nextId = this.columnIdsInOrder.get(i);
            ret.put(nextId, this.result[i]);
        }
        return ret;
    }

    private void collectStatistics() {
        for (final Object nextItemId : this.valuesContainer.getItemIds()) {
            Item item = this.valuesContainer.getItem(nextItemId);
            for (int i = 0; i < result.length; i++) {
                int previousMax = result[i];

                Object propertyId = this.columnIdsInOrder.get(i);
                // For values "ab", null and "xyz" the lengths are 2, 4 and 3, so the column's
                // maximum is 4. A column in a container with no rows keeps 0.
                int nextLength = Objects.toString(item.getItemProperty(propertyId).getValue(), "null").length();
                if (nextLength > previousMax) {
                    this.result[i] = nextLength;
                }
            }
        }
    }

    private void initResultWithZeros() {
        this.result = new int[this.columnIdsInOrder.size()];
        //fill with zeros
        for (int i = 0; i < result.length; i++) {
            result[i] = 0;
        }
    }
}
