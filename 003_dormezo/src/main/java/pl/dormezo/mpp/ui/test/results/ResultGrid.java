/*
 * A filterable grid of ResultGridDto rows built from one of three sources: an object array, a
 * collection, or a list of multi-value rows with an optional parameter definition. Each
 * constructor first builds a column id to caption map. initGrid then adds one generated column and
 * one filter per entry, and only after that is the list data provider attached, built from rows
 * keyed by those same column ids. Any filter change replaces the single predicate on that
 * provider. The predicate keeps a row only when, for every column, the row's rendered lower-case
 * value contains that column's lower-case filter text.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.server.Sizeable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.tordetra.engine.core.output.MultiValue;

import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.test.UIHelper;
import pl.dormezo.mpp.utils.MultiValueUtil;

/**
 * Grid that presents generated results.
 * <p>
 * Package scoped.
 */
class ResultGrid extends FilterGrid<ResultGridDto> implements ListingFilterable {

    /**
     * Kept as a field so that filter() can change the predicate on the very provider this grid
     * displays.
     */
    private ListDataProvider<ResultGridDto> dataProvider;

    /**
     * Special constructor to render results of plain types without any multivalues or schemas attached
     * (function results etc.).
     */
    ResultGrid(Object[] valuesArray, int maxTableHeightInRows) {
        // The element type comes from the runtime array. For a String[] this gives the column id
        // "String[]" and the caption "java.lang.String[]".
        Class<?> elementClass = valuesArray.getClass().getComponentType();
        String elementTypeName = elementClass.getSimpleName();
        String columnId = String.format("%s[]", elementTypeName);
        // Note: Order is important!!! See initGrid
        Map<String, String> columnIdToCaptionMapping = new HashMap<>();
        // With a single entry, HashMap iteration order has no effect on the column order.
        columnIdToCaptionMapping.put(columnId, String.format("%s[]", elementClass.getName()));

        initGrid(columnIdToCaptionMapping, maxTableHeightInRows);

        // The column id passed here must equal the key given to initGrid, because the generated
        // column looks up each row's value by that id.
        dataProvider = createDataProvider(columnId, valuesArray);
        setDataProvider(dataProvider);
    }

    /**
     * Special constructor to render results of plain types without any multivalues or schemas attached
     * (function results etc.).
     */
    ResultGrid(Collection<?> valuesCollection, int maxTableHeightInRows) {
        // Note: Order is important!!! See initGrid
        Map<String, String> columnIdToCaptionMapping = new HashMap<>();
        // The collection's own class names the single column: an ArrayList gets the id "ArrayList"
        // and the caption "java.util.ArrayList".
        String columnId = valuesCollection.getClass().getSimpleName();
        columnIdToCaptionMapping.put(columnId, valuesCollection.getClass().getName());

        initGrid(columnIdToCaptionMapping, maxTableHeightInRows);

        // The collection is copied into an array whose component type is chosen by
        // UIHelper.determineElementType, then rows are built as in the array constructor. Row ids
        // follow the collection's iteration order.
        dataProvider = createDataProvider(columnId,
                valuesCollection.toArray((Object[]) Array.newInstance(UIHelper.determineElementType(valuesCollection), valuesCollection.size())));
        setDataProvider(dataProvider);
    }

    ResultGrid(ParameterDto parameter, List<MultiValue> rowsMultiValues, int maxTableHeightInRows) {
        // Note: Order is important!!! See initGrid
        Map<String, String> columnIdToCaptionMapping = createColumnIdToCaptionMapping(parameter, rowsMultiValues);

        initGrid(columnIdToCaptionMapping, maxTableHeightInRows);

        // The key set comes from the same ordered map that initGrid used, so the column order and
        // the positions read from each multi-value stay aligned.
        dataProvider = createDataProvider(columnIdToCaptionMapping.keySet(), rowsMultiValues);
        setDataProvider(dataProvider);
    }

    /**
     * Create mapping column id -> caption for generated table.
     * <p>
     * NOTE: Method depends on {@link LinkedHashMap} behavior that remembers order of inserted elements!
     * E.g. {key1, key2, key3, key4} will be always in the same order.
     *
     * @return map with column id as a key and caption (output level label) as a value
     */
    private Map<String, String> createColumnIdToCaptionMapping(ParameterDto parameterDefinition, List<MultiValue> rowsMultiValues) {
        // Three cases fill the map. With a parameter definition, each output level code maps to
        // its label. Without one but with rows, each key of the first row maps to the canonical
        // class name of that row's value at the same index, or "" when the value is null. With
        // neither, there are no column ids and the map stays empty.
        String[] columnIds = getColumnIds(parameterDefinition, rowsMultiValues);
        Map<String, String> columnIdsToHeaderTooltips = new LinkedHashMap<>(columnIds.length);
        if (parameterDefinition != null) {
            for (OutputLevelDto nextLevel : parameterDefinition.getOutputLevels()) {
                columnIdsToHeaderTooltips.put(nextLevel.getCode(), nextLevel.getLabel());
            }
        } else if (!rowsMultiValues.isEmpty()) {
            // This relies on unwrap returning values in the same order in which
            // MultiValueUtil.getKeys returns the keys.
            Object[] firstRowValues = rowsMultiValues.get(0).unwrap();
            for (int i = 0; i < columnIds.length; i++) {
                String nextId = columnIds[i];
                Object nextValue = firstRowValues[i];
                String toolTip = nextValue == null ? "" : nextValue.getClass().getCanonicalName();
                columnIdsToHeaderTooltips.put(nextId, toolTip);
            }
        } else {
            for (String nextId : columnIds) {
                columnIdsToHeaderTooltips.put(nextId, "");
            }
        }
        return columnIdsToHeaderTooltips;
    }

    private String[] getColumnIds(ParameterDto parameterDefinition, List<MultiValue> rowsMultiValues) {
        // Without a definition, the column ids are the keys of the first row only. An empty row
        // list gives no columns.
        if (parameterDefinition == null) {
            if (rowsMultiValues.isEmpty()) {
                return new String[]{};
            }
            return MultiValueUtil.getKeys(rowsMultiValues.get(0)).toArray(new String[]{});
        }
        List<OutputLevelDto> outputLevels = parameterDefinition.getOutputLevels();
        String[] columnIds = new String[outputLevels.size()];
        // With a definition, the ids are the output level codes in definition order.
        for (int i = 0; i < outputLevels.size(); i++) {
            columnIds[i] = outputLevels.get(i).getCode();
        }
        return columnIds;
    }

    private void initGrid(Map<String, String> columnIdToCaptionMapping, int maxTableHeightInRows) {
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        addGeneratedColumns(columnIdToCaptionMapping);
        // Each column gets a filter under its own id, which filter() later reads back through
        // getFilterValue.
        columnIdToCaptionMapping.keySet().forEach(columnId -> addFilter(new FilterConfiguration.Builder().columnId(columnId).create()));
        // The height is given as a row count, for example 5 shows five rows before the grid
        // scrolls.
        setHeightByRows(maxTableHeightInRows);
    }

    private void addGeneratedColumns(Map<String, String> columnIdToCaptionMapping) {
        // Every column is rendered by a ValueColumnGenerator bound to its id. Each has expand
        // ratio 1, so all columns share the width equally.
        columnIdToCaptionMapping.forEach((columnId, caption) ->
                addComponentColumn(new ValueColumnGenerator(columnId)).setCaption(caption).setId(columnId).setExpandRatio(1));
    }

    private ListDataProvider<ResultGridDto> createDataProvider(String columnId, Object[] valuesArray) {
        return new ListDataProvider<>(convertResult(columnId, valuesArray));
    }

    private List<ResultGridDto> convertResult(String columnId, Object[] valuesArray) {
        List<ResultGridDto> results = new ArrayList<>(valuesArray.length);
        // A row's id equals its array index, so the third element gets id 2.
        for (int i = 0; i < valuesArray.length; i++) {
            results.add(createResult(columnId, valuesArray[i], i));
        }
        return results;
    }

    private ResultGridDto createResult(String columnId, Object value, int id) {
        return new ResultGridDto(id).withMapping(columnId, value);
    }

    private ListDataProvider<ResultGridDto> createDataProvider(Set<String> columnIds, List<MultiValue> rowsMultiValues) {
        return new ListDataProvider<>(convertResult(columnIds, rowsMultiValues));
    }

    private List<ResultGridDto> convertResult(Set<String> columnIds, List<MultiValue> rowsMultiValues) {
        List<ResultGridDto> results = new ArrayList<>(rowsMultiValues.size());
        // The counter gives each row its position in the input list as its id.
        int counter = 0;
        for (MultiValue multiValue : rowsMultiValues) {
            results.add(createResult(columnIds, multiValue, counter++));
        }
        return results;
    }

    private ResultGridDto createResult(Set<String> columnIds, MultiValue multiValue, int id) {
        ResultGridDto resultGridDto = new ResultGridDto(id);
        // i is the position in the multi-value that pairs with the i-th column id. This depends on
        // the set iterating in insertion order, which the LinkedHashMap built by
        // createColumnIdToCaptionMapping provides.
        int i = 0;
        for (String columnId : columnIds) {
            // array levels keep the whole array, other levels keep their value holder
            resultGridDto.withMapping(columnId, multiValue.isArray(i) ? multiValue.getArray(i) : multiValue.getHolder(i));
            i++;
        }
        return resultGridDto;
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        // Adding or changing a filter rebuilds the predicate from the current values of all column
        // filters.
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        // Removing a filter is handled the same way, so the removed column simply stops
        // constraining rows.
        filter();
    }

    private void filter() {
        // Clearing first keeps the new predicate from being combined with the one set before.
        dataProvider.clearFilters();
        // The intersection cast makes the lambda serializable together with the grid.
        dataProvider.setFilter((SerializablePredicate & Serializable) value -> {
            ResultGridDto dto = (ResultGridDto) value;
            boolean matchesFilter = true;
            // For example, a filter "ab" on a column whose value renders as "ABC" matches, because
            // "abc" contains "ab". A column without a filter normalizes to "", which every string
            // contains, so it never excludes a row.
            for (String columnId : dto.getColumnIds()) {
                String columnFilter = normalizeValue((String) getFilterValue(columnId));
                matchesFilter = matchesFilter
                        && normalizeValue(ResultUtil.valueToString(dto.get(columnId))).contains(columnFilter);
            }
            return matchesFilter;
        });
    }

    private String normalizeValue(String value) {
        // A null filter becomes "", which matches everything.
        return value == null ? "" : value.toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        // Two grids are equal only when their classes match, FilterGrid equality holds and their
        // data providers are equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ResultGrid that = (ResultGrid) o;
        return Objects.equals(dataProvider, that.dataProvider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dataProvider);
    }
}
