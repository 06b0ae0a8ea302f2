/*
 * Builds the screen for defining sandbox types and their attributes. Types appear in an upper
 * table and the attributes of the selected type in a lower table that is edited inline. The
 * presenter pushes data in through the package-private show and notify methods, and the view calls
 * back into it for loading, saving, deleting and exporting. A single field,
 * currentlyEditedAttribute, decides which attribute row shows edit widgets. The field factory,
 * both cell generators and the style generator all read it, and refreshRowCache re-renders rows
 * after it changes. Exports are produced lazily by stream resources behind FileDownloader
 * extensions.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.event.LayoutEvents;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.DefaultFieldFactory;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.hyperon.ui.component.v7.TrimTextField;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.SandboxTypesDefinitionPresenter.SandboxDataTypeDecorator;
import pl.dormezo.mpp.ui.sandbox.SandboxTypesDefinitionPresenter.SandboxGmoPersistDecorator;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringConverter;
import pl.dormezo.mpp.utils.FileName;

/**
 * Panel view whose data comes from SandboxTypesDefinitionPresenter. It builds its widgets in the
 * constructor but asks the presenter for data only on attach.
 */
public class SandboxTypesDefinitionView extends AbstractOldPanelView {

    public static final String PROPERTY_ACTIONS = "actions";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_VALUE = "value";
    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxTypesDefinitionView.class);
    private static final long serialVersionUID = -399212705135533443L;
    private static final String PROPERTY_ID = "id";
    private static final String PROPERTY_DATA_TYPE = "dataType";
    private static final String PROPERTY_MULTIVALUE = "multivalue";
    private static final String PROPERTY_CREATED = "createdDate";
    private static final String PROPERTY_GMO_TABLE_NAME = "gmoTableName";
    private static final String PROPERTY_GMO_PERSISTENT = "gmoPersistent";
    private static final String PROPERTY_GMO_COLUMN_NAME = "gmoColumnName";
    /**
     * Transient, so the presenter is not written out when the view is serialized with the session.
     * Every lambda and listener here reaches it through this field.
     */
    private transient SandboxTypesDefinitionPresenter presenter;
    private VerticalLayout mainLayout;
    private Table typesTable = null;
    private BeanContainer<String, SandboxTypeDto> typesContainer = null;
    private Table attributesTable = null;
    private BeanContainer<String, SandboxAttributeDto> attributesContainer = null;
    /**
     * The attribute row currently in inline edit mode, or null when no row is being edited. Only
     * one row can be edited at a time, because edit buttons are generated only while this is null.
     * A freshly added row carries AbstractModelElementDto.NEW_ID as its id.
     */
    private SandboxAttributeDto currentlyEditedAttribute;

    /**
     * Widgets are created here, while presenter.init is deferred to attach, so the presenter is
     * not asked for data before the view is placed in a UI.
     */
    SandboxTypesDefinitionView(SandboxTypesDefinitionPresenter presenter) {
        super(Messages.message("sandbox.model.title"));
        this.presenter = presenter;
        initComponents();
    }

    /**
     * Order matters here. initTypesSection must run before the main split panel is built, because
     * it creates typesTable, which is otherwise still null. It also adds the section label row to
     * mainLayout before the split panel, so the label sits above it.
     */
    private void initComponents() {
        setSizeFull();

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        createButtons();
        initTypesSection();
        VerticalSplitPanel lowerPanel = new VerticalSplitPanel();
        initAttributesSection(lowerPanel);

        VerticalSplitPanel mainSplitPanel = new VerticalSplitPanel(typesTable, lowerPanel);
        mainSplitPanel.setSizeFull();

        mainLayout.addComponent(mainSplitPanel);
        // An expand ratio of 1 gives the split panel all the height left over after the label row.
        mainLayout.setExpandRatio(mainSplitPanel, 1f);

        addComponent(mainLayout);
    }

    private void initTypesSection() {
        HorizontalLayout labelAndButtons = new HorizontalLayout();
        Label sectionLabel = UIToolKit.createSectionLabel(Messages.message("sandbox.model.label.classes"));
        labelAndButtons.addComponent(sectionLabel);
        labelAndButtons.setComponentAlignment(sectionLabel, Alignment.MIDDLE_LEFT);
        labelAndButtons.setSizeFull();
        // After setSizeFull, a height of -1 makes the height undefined, so the label row shrinks
        // to its content instead of competing with the split panel.
        labelAndButtons.setHeight(-1, Sizeable.Unit.PIXELS);
        mainLayout.addComponent(labelAndButtons);

        typesTable = new Table();
        typesTable.setSizeFull();
        typesTable.setSelectable(true);

        typesTable.setFooterVisible(false);
        typesTable.setColumnReorderingAllowed(false);
        typesTable.setColumnCollapsingAllowed(false);
        typesTable.setNullSelectionAllowed(false);

        typesTable.setColumnWidth(PROPERTY_NAME, 200);
        typesTable.setColumnWidth(PROPERTY_CREATED, 140);
        typesTable.setColumnWidth(PROPERTY_GMO_TABLE_NAME, 150);
        typesTable.setColumnExpandRatio(PROPERTY_DESCRIPTION, 1f);
        typesTable.setColumnWidth(PROPERTY_ACTIONS, 110);

        typesTable.setColumnHeader(PROPERTY_NAME, Messages.message("common.column.name").toUpperCase());
        typesTable.setColumnHeader(PROPERTY_CREATED, Messages.message("common.column.created").toUpperCase());
        typesTable.setColumnHeader(PROPERTY_GMO_TABLE_NAME, Messages.message("sandbox.model.column.gmoTableName").toUpperCase());
        typesTable.setColumnHeader(PROPERTY_DESCRIPTION, Messages.message("common.column.description").toUpperCase());
        typesTable.setColumnHeader(PROPERTY_ACTIONS, "");

        // One generator instance serves three columns. It switches on the column id it receives.
        TypeCellGenerator cellGenerator = new TypeCellGenerator();
        typesTable.addGeneratedColumn(PROPERTY_ACTIONS, cellGenerator);
        typesTable.addGeneratedColumn(PROPERTY_GMO_TABLE_NAME, cellGenerator);
        typesTable.addGeneratedColumn(PROPERTY_NAME, cellGenerator);

        typesContainer = new BeanContainer<>(SandboxTypeDto.class);
        // Item ids are the DTO ids. The click listener and selection code cast them to Integer, so
        // the DTO id must be an Integer.
        typesContainer.setBeanIdProperty(PROPERTY_ID);
        typesTable.setContainerDataSource(typesContainer);

        // This sets both the order and the set of columns: generated columns (name, table name,
        // actions) mixed with bean properties. The id property is kept hidden.
        typesTable.setVisibleColumns(PROPERTY_NAME, PROPERTY_CREATED, PROPERTY_GMO_TABLE_NAME, PROPERTY_DESCRIPTION, PROPERTY_ACTIONS);

        // A click on any row asks the presenter for that type's attributes. The intersection cast
        // with Serializable lets the lambda survive session serialization; the same pattern recurs
        // for every listener below.
        typesTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> presenter.showTypeAttributes((Integer) event.getItemId()));
        // A page length of 0 renders all rows at once instead of a fixed number of visible rows.
        typesTable.setPageLength(0);
    }

    private void initAttributesSection(VerticalSplitPanel mainSplitLowerPanel) {
        // The same 40-pixel value is used as the fixed split position, the minimum, the maximum
        // and the header row height. Together with setLocked, this pins the attribute header strip
        // so the user cannot drag it.
        int splitPosition = 40;
        mainSplitLowerPanel.setSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
        mainSplitLowerPanel.setMaxSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
        mainSplitLowerPanel.setMinSplitPosition(splitPosition, Sizeable.Unit.PIXELS);
        mainSplitLowerPanel.setStyleName("split-niewidzialny");
        mainSplitLowerPanel.setLocked(true);

        HorizontalLayout innerSplitPanellUpperPart = new HorizontalLayout();
        innerSplitPanellUpperPart.setSpacing(true);
        Label sectionLabel = UIToolKit.createSectionLabel(Messages.message("sandbox.model.label.attributes"));
        innerSplitPanellUpperPart.addComponent(sectionLabel);
        innerSplitPanellUpperPart.setComponentAlignment(sectionLabel, Alignment.MIDDLE_LEFT);

        Button newTypeButton = UIToolKit.newButton()
                .withCaption(Messages.message("sandbox.model.label.attribute.new"))
                .withToolTip(Messages.message("sandbox.model.description.attribute.new"))
                .withClickListener((Button.ClickListener & Serializable) event -> {
                    // The selected type id, which is null until the user selects a type; null
                    // selection is disallowed afterwards.
                    Integer typeId = (Integer) typesTable.getValue();
                    if (typeId == null) {
                        UIToolKit.showWarning(Messages.message("sandbox.model.title.error.type"),
                                Messages.message("sandbox.model.message.error.type"));
                    } else {
                        // When the user leaves an existing attribute mid-edit, the presenter
                        // reloads its stored data into the same DTO. This discards edits that were
                        // written straight into the bean.
                        if (currentlyEditedAttribute != null && !currentlyEditedAttribute.isNew()) {
                            presenter.reloadAttributeData(currentlyEditedAttribute.getId(), currentlyEditedAttribute);
                        }
                        // NEW_ID marks the row as unsaved. cancelEditAttribute and
                        // attributeDefined both remove the placeholder by this id.
                        SandboxAttributeDto attributeData = new SandboxAttributeDto(AbstractModelElementDto.NEW_ID, new Date(), new Date());
                        attributeData.setContainingTypeId(typeId);
                        // Assigned before addBean so that, when the table renders the added row,
                        // it already counts as the edited one and receives edit widgets.
                        currentlyEditedAttribute = attributeData;
                        attributesContainer.addBean(attributeData);
                    }
                }).build();
        newTypeButton.setIcon(VaadinIcons.PLUS);
        innerSplitPanellUpperPart.addComponent(newTypeButton);
        innerSplitPanellUpperPart.setComponentAlignment(newTypeButton, Alignment.MIDDLE_RIGHT);

        innerSplitPanellUpperPart.setSizeFull();
        innerSplitPanellUpperPart.setHeight(splitPosition, Sizeable.Unit.PIXELS);
        innerSplitPanellUpperPart.setSpacing(true);

        // Adding attributes requires the PAR_W right. The same check gates every other modifying
        // button in this view.
        newTypeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));
        mainSplitLowerPanel.setFirstComponent(innerSplitPanellUpperPart);

        attributesTable = new Table();
        attributesTable.setSizeFull();
        attributesTable.setSelectable(false);

        attributesTable.setFooterVisible(false);
        attributesTable.setColumnReorderingAllowed(false);
        attributesTable.setColumnCollapsingAllowed(false);
        attributesTable.setNullSelectionAllowed(false);

        attributesTable.setColumnWidth(PROPERTY_NAME, 200);
        attributesTable.setColumnWidth(PROPERTY_DATA_TYPE, 150);
        attributesTable.setColumnWidth(PROPERTY_MULTIVALUE, 70);
        attributesTable.setColumnWidth(PROPERTY_GMO_PERSISTENT, 180);
        attributesTable.setColumnWidth(PROPERTY_GMO_COLUMN_NAME, 200);
        attributesTable.setColumnExpandRatio(PROPERTY_DESCRIPTION, 1f);
        attributesTable.setColumnWidth(PROPERTY_ACTIONS, 140);

        attributesTable.setColumnHeader(PROPERTY_NAME, Messages.message("common.column.name").toUpperCase());
        attributesTable.setColumnHeader(PROPERTY_DATA_TYPE, Messages.message("common.column.type").toUpperCase());
        attributesTable.setColumnHeader(PROPERTY_MULTIVALUE, Messages.message("common.column.multivalue").toUpperCase());
        attributesTable.setColumnHeader(PROPERTY_GMO_PERSISTENT, Messages.message("sandbox.model.column.gmoPersistent").toUpperCase());
        attributesTable.setColumnHeader(PROPERTY_GMO_COLUMN_NAME, Messages.message("sandbox.model.column.gmoColumnName").toUpperCase());
        attributesTable.setColumnHeader(PROPERTY_DESCRIPTION, Messages.message("common.column.description").toUpperCase());
        attributesTable.setColumnHeader(PROPERTY_ACTIONS, "");

        attributesTable.setColumnAlignment(PROPERTY_ACTIONS, Table.Align.RIGHT);
        attributesTable.setColumnAlignment(PROPERTY_GMO_PERSISTENT, Table.Align.CENTER);

        AttributeCellGenerator attributeCellGenerator = new AttributeCellGenerator();
        attributesTable.addGeneratedColumn(PROPERTY_ACTIONS, attributeCellGenerator);
        attributesTable.addGeneratedColumn(PROPERTY_DATA_TYPE, attributeCellGenerator);
        attributesTable.addGeneratedColumn(PROPERTY_GMO_PERSISTENT, attributeCellGenerator);
        attributesTable.addGeneratedColumn(PROPERTY_GMO_COLUMN_NAME, attributeCellGenerator);

        attributesContainer = new BeanContainer<>(SandboxAttributeDto.class);
        attributesContainer.setBeanIdProperty(PROPERTY_ID);
        attributesTable.setContainerDataSource(attributesContainer);

        attributesTable.setVisibleColumns(PROPERTY_NAME, PROPERTY_DATA_TYPE, PROPERTY_MULTIVALUE, PROPERTY_GMO_PERSISTENT,
                PROPERTY_GMO_COLUMN_NAME, PROPERTY_DESCRIPTION, PROPERTY_ACTIONS);

        // The table is editable, but the field factory returns fields only for the edited row. All
        // other rows get null and so fall back to displaying their formatted property values.
        attributesTable.setEditable(true);
        attributesTable.setTableFieldFactory(new AttributeValueFieldFactory());
        attributesTable.setPageLength(0);
        // Shows the boolean multivalue property as a yes/no string in rows that are not being
        // edited.
        attributesTable.setConverter(PROPERTY_MULTIVALUE, new BooleanToYesNoStringConverter());

        // Gives every cell of the edited row the "edit-in-table" style and all other cells no
        // extra style.
        attributesTable.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            BeanItem<SandboxAttributeDto> item = attributesContainer.getItem(itemId);
            SandboxAttributeDto attributeData = item.getBean();
            if (isCurrentlyEditedAttribute(attributeData)) {
                return "edit-in-table";
            }
            return null;
        });
        attributesTable.setSizeFull();
        mainSplitLowerPanel.setSecondComponent(attributesTable);
    }

    @Override
    public void attach() {
        super.attach();
        presenter.init();
    }

    /**
     * Supplies inline editors only for the row matching currentlyEditedAttribute and returns null
     * for every other row. Each field's width is stretched to fill its cell.
     */
    public class AttributeValueFieldFactory extends DefaultFieldFactory {
        private static final long serialVersionUID = 1L;

        @Override
        public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
            BeanItem<SandboxAttributeDto> item = SandboxTypesDefinitionView.this.attributesContainer.getItem(itemId);
            SandboxAttributeDto attributeData = item.getBean();

            // Text properties get a TrimTextField and multivalue gets a CheckBox. Any other
            // property leaves o null, and null is returned, so those cells are not edited through
            // this factory.
            if (isCurrentlyEditedAttribute(attributeData)) {
                Object o = null;
                if (PROPERTY_NAME.equals(propertyId)) {
                    o = getTextFieldForEdition();
                } else if (PROPERTY_DESCRIPTION.equals(propertyId)) {
                    o = getTextFieldForEdition();
                } else if (PROPERTY_MULTIVALUE.equals(propertyId)) {
                    o = new CheckBox();
                } else if (PROPERTY_GMO_COLUMN_NAME.equals(propertyId)) {
                    o = getTextFieldForEdition();
                }
                if (o != null) {
                    ((AbstractField) o).setWidth(100, Sizeable.Unit.PERCENTAGE);
                }
                return (Field) o;
            }
            return null;
        }

        private TrimTextField getTextFieldForEdition() {
            return new TrimTextField();
        }
    }

    /**
     * Renders the generated columns of the types table from the row's SandboxTypeDto: action
     * buttons, the name, and the table name.
     */
    public class TypeCellGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            BeanItem<SandboxTypeDto> item = typesContainer.getItem(itemId);
            SandboxTypeDto typeData = item.getBean();

            if (PROPERTY_ACTIONS.equals(columnId)) {
                HorizontalLayout container = new HorizontalLayout();
                container.setSpacing(true);

                Button editButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.PENCIL);
                editButton.setDescription(Messages.message("common.edit"));
                // Editing reuses SandboxTypeWindow with the row's own DTO; creating a new type
                // opens the same window with an empty DTO.
                editButton.addClickListener((Button.ClickListener & Serializable) event -> new SandboxTypeWindow(presenter, typeData).open());
                container.addComponent(editButton);
                editButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));

                Button removeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
                removeButton.setDescription(Messages.message("common.remove"));
                // Deletion reaches the presenter only when the confirm dialog reports true;
                // cancelling does nothing.
                removeButton.addClickListener((Button.ClickListener & Serializable) event -> DialogBox.openConfirm(Messages.message("common.confirmDelete"),
                        Messages.message("sandbox.model.typeDelete.popup.confirmationMessage"), (DialogBox.MessageBoxResultHandler) result -> {
                            if (result) {
                                presenter.deleteDefinedType(typeData);
                            }
                        }));
                container.addComponent(removeButton);
                removeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));
                return container;
            } else if (PROPERTY_NAME.equals(columnId)) {
                // Context-model types are drawn as a section label with a star icon. The layout's
                // click listener repeats what the table's item click listener does: it selects the
                // row and loads its attributes.
                if (typeData.isContextModel()) {
                    HorizontalLayout container = new HorizontalLayout();
                    container.addComponent(UIToolKit.createSectionLabel(typeData.getName()));
                    container.addComponent(new Embedded(null, UITheme.ICON_BULLET_STAR));
                    container.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> {
                        SandboxTypesDefinitionView.this.typesTable.select(itemId);
                        presenter.showTypeAttributes((Integer) itemId);
                    });
                    return container;
                } else {
                    return new Label(typeData.getName());
                }
            } else if (PROPERTY_GMO_TABLE_NAME.equals(columnId)) {
                // The table name label is wrapped in a layout.
                HorizontalLayout layout = new HorizontalLayout();
                layout.addComponent(new Label(typeData.getGmoTableName()));
                return layout;
            }
            return null;
        }
    }

    /**
     * Renders the generated columns of the attributes table. Whether a row shows edit widgets or
     * plain labels depends on isCurrentlyEditedAttribute.
     */
    public class AttributeCellGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;
        /**
         * The last persistence combo box built by generateCell. Combo boxes are built only for the
         * edited row, so this refers to that row's combo. The data-type listener refills its
         * choices when the type changes.
         */
        private ComboBox gmoPersistance;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            BeanItem<SandboxAttributeDto> item = SandboxTypesDefinitionView.this.attributesContainer.getItem(itemId);
            SandboxAttributeDto attributeData = item.getBean();

            // There are three cases. The edited row gets save and cancel buttons. When no row is
            // edited, every row gets its edit and remove buttons (plus the properties button
            // described below). While another row is being edited, the layout stays empty, which
            // blocks starting a second edit.
            if (PROPERTY_ACTIONS.equals(columnId)) {
                HorizontalLayout container = new HorizontalLayout();

                if (isCurrentlyEditedAttribute(attributeData)) {
                    Button save = getSaveButton(attributeData);
                    container.addComponent(save);

                    Button cancel = getCancelButton(attributeData);
                    container.addComponent(cancel);
                } else if (SandboxTypesDefinitionView.this.currentlyEditedAttribute == null) {
                    // Rows outside edit mode are expected to have a data type here. Only types
                    // with isDefinedByTordeTra get the properties button.
                    if (attributeData.getDataType().isDefinedByTordeTra()) {
                        Button changeAttributeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.LIST_UL);
                        changeAttributeButton.setDescription(Messages.message("common.change"));
                        changeAttributeButton.addClickListener((Button.ClickListener & Serializable) event -> new SandboxAttributePropertiesWindow(
                                attributeData.getId(), presenter).open());
                        container.addComponent(changeAttributeButton);
                        changeAttributeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));
                    }

                    Button editAttributeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.PENCIL);
                    editAttributeButton.setDescription(Messages.message("common.edit"));
                    editAttributeButton.addClickListener((Button.ClickListener & Serializable) event -> startEditAttribute(attributeData));
                    container.addComponent(editAttributeButton);
                    editAttributeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));

                    Button removeAttributeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
                    removeAttributeButton.setDescription(Messages.message("common.remove"));
                    removeAttributeButton.addClickListener(
                            (Button.ClickListener & Serializable) event -> DialogBox.openConfirm(Messages.message("common.confirmDelete"),
                                    Messages.message("sandbox.model.attributeDelete.popup.confirmationMessage"),
                                    (DialogBox.MessageBoxResultHandler) result -> {
                                        if (result) {
                                            presenter.deleteAttribute(attributeData);
                                        }
                                    }));
                    container.addComponent(removeAttributeButton);
                    removeAttributeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));
                }
                return container;
            } else if (PROPERTY_DATA_TYPE.equals(columnId)) {
                if (isCurrentlyEditedAttribute(attributeData)) {
                    // New items are disallowed, so the user can pick only types offered by the
                    // presenter.
                    ComboBox dataTypeField = new ComboBox();
                    dataTypeField.setNewItemsAllowed(false);
                    dataTypeField.setImmediate(true);
                    dataTypeField.setWidth(100, Sizeable.Unit.PERCENTAGE);

                    // Choices are keyed by qualifiedName, captioned by name, and shown with the
                    // decorator's icon.
                    BeanContainer<String, SandboxDataTypeDecorator> container = new BeanContainer<>(SandboxDataTypeDecorator.class);
                    container.setBeanIdProperty("qualifiedName");
                    container.addAll(presenter.getAvailableDataTypes());
                    dataTypeField.setContainerDataSource(container);
                    dataTypeField.setItemCaptionPropertyId("name");
                    dataTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
                    dataTypeField.setItemIconPropertyId("icon");

                    SandboxDataTypeDto type = attributeData.getDataType();
                    if (type != null) {
                        // Preselection works by qualified name because that is the container's
                        // item id.
                        dataTypeField.setValue(type.getQualifiedName());
                    }
                    // A change writes the chosen type straight into the DTO and then rebuilds the
                    // persistence choices. For example, picking a type whose isDefinedByTordeTra
                    // is true offers NO, GENERIC and DB_COLUMN; any other type offers NO and YES.
                    // The old choices are removed first so the two sets never mix.
                    dataTypeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                        String id = (String) dataTypeField.getValue();
                        final BeanItem<SandboxDataTypeDecorator> item1 = (BeanItem<SandboxDataTypeDecorator>) dataTypeField.getItem(id);
                        if (item1 != null) {
                            attributeData.setDataType(item1.getBean().getInstance());
                        }
                        if (gmoPersistance != null) {
                            gmoPersistance.getContainerDataSource().removeAllItems();
                            String idTmp = (String) event.getProperty().getValue();
                            BeanItem<SandboxDataTypeDecorator> selected = (BeanItem<SandboxDataTypeDecorator>) dataTypeField.getItem(idTmp);
                            if (selected != null) {
                                initGmoPersistanceContainer(selected.getBean().getInstance().isDefinedByTordeTra(),
                                        (BeanContainer<String, SandboxGmoPersistDecorator>) gmoPersistance.getContainerDataSource());
                            }
                        }
                    });
                    return dataTypeField;
                } else {
                    SandboxDataTypeDto type = attributeData.getDataType();
                    // A missing data type is shown as an empty label rather than failing on null.
                    String typeName = type == null ? "" : type.getName();
                    return new Label(typeName);
                }
            } else if (PROPERTY_GMO_PERSISTENT.equals(columnId)) {
                // The combo box is remembered here so that the data-type listener, built for the
                // same edited row, can reach it.
                Object gmoTmp = initGmoPersistentColumn(attributeData);
                if (gmoTmp instanceof ComboBox) {
                    gmoPersistance = (ComboBox) gmoTmp;
                }
                return gmoTmp;
            } else if (PROPERTY_GMO_COLUMN_NAME.equals(columnId)) {
                return initGmoColumnNameColumn(attributeData);
            }
            return null;
        }

        /**
         * Field edits are written into the DTO as they happen, so cancelling an existing attribute
         * first has the presenter reload its stored values. A new attribute has nothing to reload
         * and is simply dropped by cancelEditAttribute.
         */
        private Button getCancelButton(SandboxAttributeDto attributeData) {
            Button cancel = RedesignedComponentsFactory.inTableBtn(VaadinIcons.ROTATE_LEFT);
            cancel.setDescription(Messages.message("common.cancel"));
            cancel.addClickListener((Button.ClickListener & Serializable) event -> {
                if (attributeData.isNew()) {
                    SandboxTypesDefinitionView.this.cancelEditAttribute();
                } else {
                    presenter.reloadAttributeData(attributeData.getId(), attributeData);
                    SandboxTypesDefinitionView.this.cancelEditAttribute();
                }
            });
            return cancel;
        }

        /**
         * Saving only hands the DTO to the presenter. The edit state is cleared later, when the
         * presenter calls attributeModified or attributeDefined.
         */
        private Button getSaveButton(SandboxAttributeDto attributeData) {
            Button save = RedesignedComponentsFactory.inTableBtn(FontAwesome.SAVE);
            save.setDescription(Messages.message("common.save"));
            save.addClickListener((Button.ClickListener & Serializable) event -> presenter.saveAttribute(attributeData));
            return save;
        }

        private Object initGmoPersistentColumn(SandboxAttributeDto attributeData) {
            // A missing data type counts as simple. The container is nevertheless filled only when
            // a type exists, so a new row's persistence combo stays empty until a data type is
            // chosen.
            boolean simpleType = attributeData.getDataType() == null || attributeData.getDataType().isDefinedByTordeTra();
            if (isCurrentlyEditedAttribute(attributeData)) {
                ComboBox combo = new ComboBox();
                combo.setNewItemsAllowed(false);
                combo.setImmediate(true);
                combo.setWidth(100, Sizeable.Unit.PERCENTAGE);

                BeanContainer<String, SandboxGmoPersistDecorator> container = new BeanContainer<>(SandboxGmoPersistDecorator.class);
                container.setBeanIdProperty("qualifiedName");
                if (attributeData.getDataType() != null) {
                    initGmoPersistanceContainer(simpleType, container);
                }

                combo.setContainerDataSource(container);
                combo.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
                combo.setItemCaptionPropertyId("caption");

                SandboxAttrGmoPersistence value = attributeData.getGmoPersistence();
                // The enum is turned into a code with SandboxAttrGmoPersistence.code. That code is
                // matched against the container ids, which are the decorators' qualifiedName
                // values.
                combo.setValue(SandboxAttrGmoPersistence.code(value));
                // Each selection is written straight into the DTO; an id with no matching item
                // leaves the DTO unchanged.
                combo.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                    String id = (String) combo.getValue();
                    final BeanItem<SandboxGmoPersistDecorator> item1 = (BeanItem<SandboxGmoPersistDecorator>) combo.getItem(id);
                    if (item1 != null) {
                        attributeData.setGmoPersistence(item1.getBean().getInstance());
                    }
                });
                return combo;
            }

            // Outside edit mode, the localized label of the persistence enum is shown.
            return new Label(Messages.enumMessage(attributeData.getGmoPersistence()));
        }

        @SuppressWarnings("unchecked")
        private void initGmoPersistanceContainer(boolean simpleType, BeanContainer<String, SandboxGmoPersistDecorator> container) {
            if (simpleType) {
                container.addAll(Arrays.asList(new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.NO),
                        new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.GENERIC),
                        new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.DB_COLUMN)));
            } else {
                container.addAll(Arrays.asList(new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.NO),
                        new SandboxGmoPersistDecorator(SandboxAttrGmoPersistence.YES)));
            }
        }

        /**
         * In edit mode, every value change of the text field is copied into the DTO's column name.
         * Otherwise a plain label is shown.
         */
        private Object initGmoColumnNameColumn(SandboxAttributeDto attributeData) {
            if (isCurrentlyEditedAttribute(attributeData)) {
                TrimTextField field = new TrimTextField();
                field.setValue(attributeData.getGmoColumnName());
                field.addValueChangeListener(
                        (Property.ValueChangeListener & Serializable) e -> attributeData.setGmoColumnName((String) e.getProperty().getValue()));
                return field;
            } else {
                return new Label(attributeData.getGmoColumnName());
            }
        }
    }

    /**
     * Rows are matched by id with equals, so a new row matches through NEW_ID. This relies on
     * getId never being null for rows in the container.
     */
    private boolean isCurrentlyEditedAttribute(SandboxAttributeDto attributeData) {
        return currentlyEditedAttribute != null && attributeData.getId().equals(currentlyEditedAttribute.getId());
    }

    /**
     * This is reachable only while no other row is being edited. refreshRowCache re-runs the
     * generators, field factory and style generator so the row switches to edit widgets.
     */
    private void startEditAttribute(SandboxAttributeDto attributeData) {
        currentlyEditedAttribute = attributeData;
        attributesTable.refreshRowCache();
    }

    /**
     * Removing by NEW_ID discards an unsaved placeholder row if one was added. The refresh then
     * redraws the rows in read mode.
     */
    private void cancelEditAttribute() {
        clearEditedAttribute();
        attributesContainer.removeItem(AbstractModelElementDto.NEW_ID);
        attributesTable.refreshRowCache();
    }

    private void clearEditedAttribute() {
        currentlyEditedAttribute = null;
    }

    /**
     * Empties both tables; it does not clear the edit state.
     */
    void resetView() {
        typesContainer.removeAllItems();
        attributesContainer.removeAllItems();
    }

    /**
     * Remembers the selected type id, replaces all rows, and then reselects the same id so a
     * reload keeps the user's selection.
     */
    void showDefinedTypes(Collection<SandboxTypeDto> types) {
        Object id = typesTable.getValue();
        typesContainer.removeAllItems();
        typesContainer.addAll(types);
        typesTable.setValue(id);
    }

    /**
     * Clears the edit state before replacing the rows. A null collection leaves the table empty.
     */
    void showDefinedAttributes(Collection<SandboxAttributeDto> attributes) {
        clearEditedAttribute();
        attributesContainer.removeAllItems();
        if (attributes != null) {
            attributesContainer.addAll(attributes);
        }
    }

    /**
     * Adds one type, selects it, and empties the attribute table.
     */
    void showDefinedType(SandboxTypeDto typeData) {
        typesContainer.addBean(typeData);
        typesTable.setValue(typeData.getId());
        attributesContainer.removeAllItems();
    }

    void selectType(int typeId) {
        selectTypeWithItsAttributes(typeId);
    }

    /**
     * The type is selected and its attributes loaded first, so the attribute id is set only after
     * the attribute rows are requested.
     */
    void selectAttribute(int typeId, int attributeId) {
        selectTypeWithItsAttributes(typeId);
        attributesTable.setValue(attributeId);
    }

    /**
     * Selecting the row alone does not load attributes. The presenter call is what repopulates the
     * attribute table.
     */
    private void selectTypeWithItsAttributes(int typeId) {
        typesTable.setValue(typeId);
        presenter.showTypeAttributes(typeId);
    }

    /**
     * Called after an existing attribute is saved. Clearing the edit state and refreshing turns
     * its row back into labels.
     */
    void attributeModified() {
        clearEditedAttribute();
        attributesTable.refreshRowCache();
    }

    void attributeRemoved(SandboxAttributeDto attributeData) {
        attributesContainer.removeItem(attributeData.getId());
        attributesTable.refreshRowCache();
    }

    /**
     * Replaces the NEW_ID placeholder with the saved DTO, which from here on is keyed by its real
     * id.
     */
    void attributeDefined(SandboxAttributeDto attributeData) {
        clearEditedAttribute();
        attributesContainer.removeItem(AbstractModelElementDto.NEW_ID);
        attributesContainer.addBean(attributeData);
        attributesTable.refreshRowCache();
    }

    /**
     * Each button is registered with addButton, and buildButtons, called last, lays them out;
     * buttons added after it would not be covered.
     */
    private void createButtons() {
        Button newTypeButton = UIToolKit.newButton()
                .withCaption(Messages.message("sandbox.model.label.type.new"))
                .withWidth("120px")
                .withToolTip(Messages.message("sandbox.model.description.type.new"))
                .withClickListener((Button.ClickListener & Serializable) event -> new SandboxTypeWindow(presenter, new SandboxTypeDto()).open())
                .build();
        newTypeButton.setIcon(VaadinIcons.PLUS);
        addButton(newTypeButton);
        newTypeButton.setEnabled(UserRoleChecker.hasRight(SystemRights.PAR_W.name()));

        Button exportButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.exportToXLSx"))
                .withIcon(VaadinIcons.UPLOAD)
                .withToolTip(Messages.message("sandbox.model.description.type.export"))
                .build();
        // The click only warns when there are no types. The file itself is delivered by the
        // FileDownloader attached below, whose stream returns null in that case.
        exportButton.addClickListener((Button.ClickListener & Serializable) event -> {
            if (!hasAnyTypes()){
                Notification.show(Messages.message("sandbox.model.export.empty.error"), Notification.Type.WARNING_MESSAGE);
            }
        });

        addButton(exportButton);
        // The downloader extends the button, so a click makes the browser fetch the stream
        // resource. The file name is generated anew for each request.
        FileDownloader fileDownloader = new GeneratedFileDownloader(new GeneratedFileResource());
        fileDownloader.extend(exportButton);
        exportButton.setEnabled(UserRoleChecker.hasAnyParamReadRight());

        // One upload listener instance is shared by every import window opened from this button.
        final UploadSandboxListener uploadListener = new UploadSandboxListener(presenter);

        addButton(UIToolKit.newButton()
                .withCaption(Messages.message("common.importFromXlsx"))
                .withIcon(VaadinIcons.DOWNLOAD)
                .withClickListener((Button.ClickListener & Serializable) event -> {
                    FileSandboxExcelImporterWindow importerView = new FileSandboxExcelImporterWindow(presenter, uploadListener);
                    importerView.open();
                }).requireRight(SystemRights.PAR_W.name())

                .build());

        // As with the XLSX import, a single listener instance is passed to every def importer
        // window.
        final UploadSandboxDefListener uploadDefListener = new UploadSandboxDefListener(presenter);

        addButton(UIToolKit.newButton()
                .withCaption("Import def")
                .withToolTip("Import context definition from text file (def format)")
                .withIcon(VaadinIcons.DOWNLOAD)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        FileSandboxDefImporterWindow importerView = new FileSandboxDefImporterWindow(uploadDefListener);
                        importerView.open();
                    }
                })
                .requireRight(SystemRights.PAR_W.name())
                .build());


        Button gmoDefButton = UIToolKit.newButton()
                .withIcon(VaadinIcons.UPLOAD)
                .withCaption("Export def")
                .withToolTip("Export Bundle Definition to text file (def format)")
                .build();
        addButton(gmoDefButton);
        // Uses the same downloader class as the XLSX export; only the stream source differs.
        FileDownloader gmoDefDownloader = new GeneratedFileDownloader(new GeneratedGmoDefFileResource());
        gmoDefDownloader.extend(gmoDefButton);
        gmoDefButton.setEnabled(UserRoleChecker.hasAnyParamReadRight());

        buildButtons();
    }

    /**
     * Counts the rows in the types container, which is the same check the XLSX stream uses before
     * exporting.
     */
    public boolean hasAnyTypes() {
        return typesTable.size()>0;
    }

    /**
     * A FileDownloader whose StreamResource starts with an empty file name. The name is filled in
     * from the source just before each download request is handled.
     */
    public static class GeneratedFileDownloader extends FileDownloader {
        private static final long serialVersionUID = 1L;
        private GeneratedFileResource generatedFileResource;

        GeneratedFileDownloader(GeneratedFileResource resource) {
            super(new StreamResource(resource, ""));
            this.generatedFileResource = resource;
        }

        @Override
        public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response, String path) throws IOException {
            // The file name is set before delegating, so every download gets a freshly generated
            // name instead of the one fixed at construction.
            this.getResource().setFilename(generatedFileResource.generateFileName());
            return super.handleConnectorRequest(request, response, path);
        }

        private StreamResource getResource() {
            // Fetches the resource FileDownloader keeps under the "dl" key, which is the
            // StreamResource passed to the constructor.
            return (StreamResource) this.getResource("dl");
        }
    }

    /**
     * An inner class, so it can reach the presenter and hasAnyTypes. The whole workbook is
     * exported into memory before it is streamed.
     */
    public class GeneratedFileResource implements StreamResource.StreamSource {
        private static final long serialVersionUID = 1L;

        public String generateFileName() {
            return FileName.get("context", "xlsx");
        }

        @Override
        public InputStream getStream() {
            // Returns null, so no file is served, when the types table is empty.
            if (!SandboxTypesDefinitionView.this.hasAnyTypes()) {
                LOGGER.debug("no context to export, skipping export");
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                presenter.export(baos);
            } catch (IOException e) {
                LOGGER.error("Context export error: " + e.getMessage(), e);
                return null;
            }
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

    /**
     * Exports the bundle definition as a text file. Unlike its parent, it skips the empty-table
     * check.
     */
    public class GeneratedGmoDefFileResource extends GeneratedFileResource {
        private static final long serialVersionUID = 1L;

        public GeneratedGmoDefFileResource() {
            super();
        }

        @Override
        public String generateFileName() {
            return FileName.get("bundle.def", "txt");
        }

        @Override
        public InputStream getStream() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // On an IOException, the failure is only logged, and whatever bytes were written
            // before it are still served, possibly an empty file.
            try {
                presenter.exportGmoBundleDef(baos);
            } catch (IOException e) {
                LOGGER.error("Failed to export GMO bundle definition: " + e.getMessage(), e);
            }

            return new ByteArrayInputStream(baos.toByteArray());
        }

    }
}
