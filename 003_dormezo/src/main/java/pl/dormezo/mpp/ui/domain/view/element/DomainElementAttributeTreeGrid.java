/*
 * Shows a domain element's attributes as a two-level tree with one group row per group name and
 * the attributes beneath it, in code, name, editable value and extra-action columns. Blank group
 * names fall under a localized "unset" group. The constructor marks every attribute as not in edit
 * mode, builds the tree data, expands all groups and sizes the grid height to the number of rows.
 * Filter changes are saved to the shared filter holder under the component's path and applied as a
 * row predicate. Value editing goes through the value column provider, while saving, navigation
 * and copy buttons are handed back to the owning component and presenter.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.ui.Grid;
import com.vaadin.ui.StyleGenerator;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterTreeGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

class DomainElementAttributeTreeGrid extends FilterTreeGrid<DomainElementAttributeTreeGrid.AttributeDto> implements
    ListingFilterable {

    private static final String PROPERTY_CODE = "code";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "value";
    private static final String EXTRA_ACTIONS = "extra_actions";

    private TreeDataProvider<AttributeDto> dataProvider;
    private transient DomainElementPresenter presenter;
    private transient GroupAttributeHolder groupAttributeHolder;
    private transient EditionStatus editionStatus;
    private transient DomainElementAttributesComponent attributesComponent;
    /**
     * Filled while the tree data is built and holds the same dto objects that sit in the tree, so
     * a value set on a row's dto is also seen through getValue.
     */
    private transient Map<Integer, AttributeDto> attributeIdToAttributeDtoMapping;
    private transient AttributeValueColumnProvider valueColumnProvider;
    private transient DomainFilterValuesHolder domainFilterValuesHolder;

    DomainElementAttributeTreeGrid(DomainElementAttributesComponent attributesComponent,
        DomainElementPresenter presenter, DomainFilterValuesHolder filterValuesHolder) {

        this.presenter = presenter;
        this.attributesComponent = attributesComponent;
        this.domainFilterValuesHolder = filterValuesHolder;
        groupAttributeHolder = new GroupAttributeHolder();
        editionStatus = new EditionStatus();
        attributeIdToAttributeDtoMapping = new HashMap<>();
        // Relies on attributesComponent being assigned above. This must run before any edit-mode
        // change, because changeAllAttributesEditionStatus only flips ids already present in the
        // status map, so an attribute not recorded here would never switch.
        setInitialEditionStatuses();

        setColumnReorderingAllowed(false);
        setSelectionMode(Grid.SelectionMode.NONE);
        setSizeFull();
        addStyleName("domain-attribute-tree-grid");

        createColumns();
        addFilters(new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create(),
            new FilterConfiguration.Builder().columnId(PROPERTY_NAME).create(),
            new FilterConfiguration.Builder().columnId(PROPERTY_VALUE).create());

        // Building the data provider also fills the group holder, so this must come before the
        // group expansion and the row count below.
        dataProvider = createDataProvider();
        setDataProvider(dataProvider);

        expand(groupAttributeHolder.getGroupAttributes());
        setStyleGenerator((StyleGenerator<AttributeDto> & Serializable) item -> item.isGroupDto() ? "group" : null);
        // The height counts attributes plus groups, e.g. 5 attributes in 2 groups give 7 rows. The
        // filter path does not recompute it when rows are hidden.
        setHeightByRows(getVisibleRowsCount(attributesComponent));
        recalculateColumnWidths();
    }

    private int getVisibleRowsCount(DomainElementAttributesComponent attributesComponent) {
        int actualRowsCount = getActualRowsCount(attributesComponent);
        // Falls back to 1 when there are no attributes, and therefore no groups, so the grid is
        // never given a zero-row height.
        return actualRowsCount == 0 ? 1 : actualRowsCount;
    }

    private int getActualRowsCount(DomainElementAttributesComponent attributesComponent) {
        // The group count is only correct after createDataProvider has filled the holder.
        return attributesComponent.getAttributes().size() + groupAttributeHolder.getGroupCount();
    }

    private void setInitialEditionStatuses() {
        for (DomainElementAttributeDto attribute : attributesComponent.getAttributes()) {
            editionStatus.changeStatus(attribute.getId(), Boolean.FALSE);
        }
    }

    private void createColumns() {
        addColumn(AttributeDto::getCode)
            .setCaption(getCaption(PROPERTY_CODE))
            .setResizable(true)
            .setSortable(false)
            .setExpandRatio(2)
            .setMinimumWidth(215.0)
            .setMinimumWidthFromContent(false)
            .setId(PROPERTY_CODE);

        addColumn(AttributeDto::getName)
            .setCaption(getCaption(PROPERTY_NAME))
            .setResizable(true)
            .setSortable(false)
            .setExpandRatio(3)
            .setMinimumWidthFromContent(false)
            .setId(PROPERTY_NAME);

        valueColumnProvider = new AttributeValueColumnProvider(this);
        addComponentColumn(valueColumnProvider)
            .setCaption(getCaption(PROPERTY_VALUE))
            .setResizable(true)
            .setSortable(false)
            .setExpandRatio(4)
            .setMinimumWidthFromContent(false)
            // values starting with "$" are marked as cascading
            .setStyleGenerator(item -> {
                if (item.getValue() != null && item.getValue().startsWith("$")) {
                    return "cascade-cell";
                }
                return null;
            })
            .setId(PROPERTY_VALUE);

        // Unlike the three data columns, this column has no caption and takes its width from its
        // content.
        addComponentColumn(new ExtraActionsColumnGenerator(this))
            .setResizable(false)
            .setSortable(false)
            .setMinimumWidthFromContent(true)
            .setId(EXTRA_ACTIONS);
    }

    private String getCaption(String columnId) {
        // Looks up keys such as "common.column.code" and upper-cases the result with the default
        // locale.
        return Messages.message("common.column." + columnId).toUpperCase();
    }

    private TreeDataProvider<AttributeDto> createDataProvider() {
        TreeData<AttributeDto> treeData = new TreeData<>();
        // Attributes are walked in list order. The first attribute of each group creates that
        // group's root row, so groups appear in order of first occurrence and later members attach
        // to the existing row.
        for (DomainElementAttributeDto attr : attributesComponent.getAttributes()) {
            // A blank group name is looked up under the localized unset-group name, which matches
            // the code createGroupDto gives such a group.
            AttributeDto parent = findGroupParentId(attr.getGroupName());
            if (parent == null) {
                parent = createGroupDto(attr);
                groupAttributeHolder.addGroupDto(parent.getCode(), parent);
                treeData.addItem(null, parent);
            }
            AttributeDto attributeDto = createAttributeDto(attr);
            treeData.addItem(parent, attributeDto);
            // If two attributes share an id, the later one replaces the earlier one in this map.
            attributeIdToAttributeDtoMapping.put(attributeDto.getId(), attributeDto);
        }
        return new TreeDataProvider<>(treeData);
    }

    private AttributeDto findGroupParentId(String attrGroupName) {
        return groupAttributeHolder.getGroupDto(StringUtils.isBlank(attrGroupName)
            ? Messages.message("dotv.unsetGroupName") : attrGroupName);
    }

    private AttributeDto createGroupDto(DomainElementAttributeDto attr) {
        AttributeDto group = new AttributeDto();
        group.setGroupDto(true);

        if (StringUtils.isBlank(attr.getGroupName())) {
            group.setCode(Messages.message("dotv.unsetGroupName"));
        } else {
            group.setCode(attr.getGroupName());
        }
        return group;
    }

    private AttributeDto createAttributeDto(DomainElementAttributeDto attr) {
        AttributeDto dto = new AttributeDto();
        dto.setName(attr.getName());
        dto.setCode(attr.getCode());
        dto.setId(attr.getId());
        dto.setValue(attr.getValue());
        if (hasDefaultValue(attr)) {
            // Only the inner value of the default is kept. With no default, defaultValue stays
            // null, and setDefaultValue would then clear the row's value.
            dto.setDefaultValue(attr.getDefaultValue().getValue());
        }
        return dto;
    }

    private boolean hasDefaultValue(DomainElementAttributeDto attr) {
        return attr.getDefaultValue() != null;
    }

    /**
     * Ids that were never recorded count as not in edit mode.
     */
    boolean isInEditMode(int attributeId) {
        return editionStatus.isInEditMode(attributeId);
    }

    Collection<String> getFuncParamNames() {
        return presenter.getFuncParamDictionaryType();
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        filter();
    }

    @Override
    public void filterRemoved(String property) {
        filter();
    }

    private void filter() {
        // Current filter values are stored before the predicate is replaced, so loadFilters can
        // restore them later for the same path.
        saveCurrentFilters();
        dataProvider.clearFilters();
        dataProvider.setFilter((SerializablePredicate<AttributeDto> & Serializable) item -> {
            if (item.isGroupDto()) {
                // A group row stays visible when at least one child passes. Otherwise its matching
                // children would be hidden along with the group.
                return dataProvider.getTreeData().getChildren(item).stream()
                    .anyMatch(this::attributeMatchesFilter);
            } else {
                return attributeMatchesFilter(item);
            }
        });
    }

    private boolean attributeMatchesFilter(AttributeDto dto) {
        // Field text is lower-cased and null fields become empty before each contains test, and
        // all three columns must pass. What the filter string holds is decided by
        // getFilterValueAsString with its flag set to true.
        return normalize(dto.getCode()).contains(getFilterValueAsString(PROPERTY_CODE, true))
            && normalize(dto.getName()).contains(getFilterValueAsString(PROPERTY_NAME, true))
            && normalize(dto.getValue()).contains(getFilterValueAsString(PROPERTY_VALUE, true));
    }

    private String normalize(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    void navigateToAttributeRef(AttributeDto attributeDto) {
        presenter.navigateToAttributeRef(getAttribute(attributeDto));
    }

    private DomainElementAttributeDto getAttribute(AttributeDto attributeDto) {
        // Matches on name and code rather than id and returns the first hit. It throws
        // IllegalArgumentException if no attribute matches.
        for (DomainElementAttributeDto elementAttributeDto : attributesComponent.getAttributes()) {
            if (elementAttributeMatches(elementAttributeDto, attributeDto)) {
                return elementAttributeDto;
            }
        }
        throw new IllegalArgumentException("attribute not found:" + attributeDto);
    }

    private boolean elementAttributeMatches(DomainElementAttributeDto elementAttributeDto, AttributeDto attributeDto) {
        return elementAttributeDto.getName().equals(attributeDto.getName())
            && elementAttributeDto.getCode().equals(attributeDto.getCode());
    }

    void refresh() {
        dataProvider.refreshAll();
        recalculateColumnWidths();
    }

    void changeAllAttributesEditionStatus(boolean status) {
        // Only the stored flags change here. Unlike changeAttributeEditionStatus, no rows are
        // refreshed.
        editionStatus.changeAllStatuses(status);
    }

    /**
     * Returns null both for an unknown id and for an attribute whose value is null.
     */
    public String getValue(Integer attributeId) {
        if (attributeIdToAttributeDtoMapping.containsKey(attributeId)) {
            return attributeIdToAttributeDtoMapping.get(attributeId).getValue();
        }
        return null;
    }

    void updateDtoValues() {
        valueColumnProvider.save();
    }

    void saveAttributes() {
        attributesComponent.saveAttributes();
    }

    boolean isValid() {
        return valueColumnProvider.isValid();
    }

    void changeCopyButtonsStatus(boolean status) {
        attributesComponent.changeCopyButtonsStatus(status);
    }

    void setDefaultValue(AttributeDto attribute) {
        // Copies the stored default into the value on the same dto object, then refreshes only
        // that row. The id map sees the change because it holds the same object.
        attribute.setValue(attribute.getDefaultValue());
        dataProvider.refreshItem(attribute);
        recalculateColumnWidths();
    }

    boolean isAllElementsEditionMode() {
        return attributesComponent.isAllElementsEditionMode();
    }

    void changeAttributeEditionStatus(AttributeDto attributeDto, boolean status) {
        // Refreshing the row makes the value column render again for the new edit state, and the
        // widths are recomputed to fit it.
        editionStatus.changeStatus(attributeDto.getId(), status);
        dataProvider.refreshItem(attributeDto);
        recalculateColumnWidths();
    }

    void saveCurrentFilters() {
        // Each column's filter is stored under the component's path without the collection code.
        // The filter value is cast to String, so the column filters are expected to hold text.
        domainFilterValuesHolder.addFilter(
            attributesComponent.getPathWithoutCollectionCode(), PROPERTY_CODE, (String) getFilterValue(PROPERTY_CODE));
        domainFilterValuesHolder.addFilter(
            attributesComponent.getPathWithoutCollectionCode(), PROPERTY_NAME, (String) getFilterValue(PROPERTY_NAME));
        domainFilterValuesHolder.addFilter(
            attributesComponent.getPathWithoutCollectionCode(), PROPERTY_VALUE, (String) getFilterValue(PROPERTY_VALUE));
    }

    void loadFilters() {
        // The key of each stored entry is taken as the column id and passed to updateFilter
        // together with the stored value.
        domainFilterValuesHolder.getEntries(attributesComponent.getPathWithoutCollectionCode())
            .forEach(entry -> updateFilter((String) entry.getKey(), entry.getValue()));
    }

    /**
     * Row model for both group and attribute rows. Group rows set only the code and the group
     * flag, so their id stays 0 and their name, value and default stay null.
     */
    class AttributeDto {

        private int id;
        private String name;
        private String code;
        private String value;
        private String defaultValue;
        private boolean groupDto;

        void setId(int id) {
            this.id = id;
        }

        void setName(String name) {
            this.name = name;
        }

        void setCode(String code) {
            this.code = code;
        }

        void setValue(String value) {
            this.value = value;
        }

        void setGroupDto(boolean groupDto) {
            this.groupDto = groupDto;
        }

        boolean isGroupDto() {
            return groupDto;
        }

        String getDefaultValue() {
            return defaultValue;
        }

        void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        int getId() {
            return id;
        }

        String getName() {
            return name;
        }

        String getCode() {
            return code;
        }

        String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AttributeDto that = (AttributeDto) o;
            // Value and defaultValue are left out so that TreeData and refreshItem still find a
            // row after its value is edited. hashCode uses the same four fields.
            return id == that.id
                && groupDto == that.groupDto
                && Objects.equals(name, that.name)
                && Objects.equals(code, that.code);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, code, groupDto);
        }

        @Override
        public String toString() {
            return "AttributeDto{"
                + "id=" + id
                + ", name='" + name + '\''
                + ", code='" + code + '\''
                + ", value='" + value + '\''
                + ", defaultValue='" + defaultValue + '\''
                + '}';
        }
    }

    /**
     * Keyed by the group's display name. The values are the group rows, which are also used for
     * expanding the groups and counting rows.
     */
    private class GroupAttributeHolder {

        Map<String, AttributeDto> groupNameToIdMapping = new HashMap<>();

        void addGroupDto(String groupName, AttributeDto dto) {
            groupNameToIdMapping.put(groupName, dto);
        }

        AttributeDto getGroupDto(String groupName) {
            return groupNameToIdMapping.get(groupName);
        }

        Collection<AttributeDto> getGroupAttributes() {
            return groupNameToIdMapping.values();
        }

        int getGroupCount() {
            return groupNameToIdMapping.size();
        }
    }

    private class EditionStatus {

        /**
         * Keeps insertion order and returns false for ids that are absent.
         */
        Map<Integer, Boolean> attributeIdToEditStatusMapping = new LinkedHashMap<>();

        boolean isInEditMode(Integer attributeId) {
            return attributeIdToEditStatusMapping.getOrDefault(attributeId, false);
        }

        void changeStatus(Integer attributeId, boolean status) {
            attributeIdToEditStatusMapping.put(attributeId, status);
        }

        void changeAllStatuses(boolean status) {
            // Putting to keys that already exist does not change the map's structure, so updating
            // values during this iteration does not break it. New ids are never added here.
            attributeIdToEditStatusMapping.keySet()
                .forEach(key -> attributeIdToEditStatusMapping.put(key, status));
        }
    }
}
