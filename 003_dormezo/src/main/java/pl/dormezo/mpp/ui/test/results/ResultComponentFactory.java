/*
 * Picks the component that displays a generated value. Parameter results always become a
 * ResultGrid with one column per output level. Function results are dispatched on their runtime
 * type: object arrays and collections become single-column grids with one row per element, and any
 * other value becomes a single cell built by the same ValueColumnGenerator that the grids use for
 * their columns.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.List;

import org.tordetra.engine.core.output.MultiValue;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Factory for components that presents generated results.
 *
 */
class ResultComponentFactory {

    static Component createParameterResultComponent(ParameterDto parameter, List<MultiValue> rowsMultiValues, int maxGridHeightInRows) {
        return new ResultGrid(parameter, rowsMultiValues, maxGridHeightInRows);
    }

    static Component createFunctionResultComponent(Object resultValue, int maxGridHeightInRows) {
        // Only arrays of reference types such as String[] match here. A primitive array such as
        // int[] is not an Object[] and falls through to the single-value branch.
        if (resultValue instanceof Object[]) {
            return createArrayValueGrid((Object[]) resultValue, maxGridHeightInRows);
        } else if (resultValue instanceof Collection) {
            return createCollectionValueGrid((Collection<?>) resultValue, maxGridHeightInRows);
        } else {
            // The column id is the value's class simple name, so an Integer result gets the id
            // "Integer".
            String columnId = resultValue.getClass().getSimpleName();
            return new ValueColumnGenerator(columnId).apply(new ResultGridDto().withMapping(columnId, resultValue));
        }
    }

    private static ResultGrid createArrayValueGrid(Object[] valuesArray, int maxTableHeightInRows) {
        return new ResultGrid(valuesArray, maxTableHeightInRows);
    }

    private static ResultGrid createCollectionValueGrid(Collection<?> valuesCollection, int maxTableHeightInRows) {
        return new ResultGrid(valuesCollection, maxTableHeightInRows);
    }

}
