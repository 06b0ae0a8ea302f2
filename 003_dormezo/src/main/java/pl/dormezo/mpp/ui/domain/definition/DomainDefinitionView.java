/*
 * Shows domain types in an editable Vaadin table, with sections below it for the collections and
 * attributes of the selected type. The presenter supplies the type list and does saving, removal,
 * root marking and code-uniqueness checks, and it calls back into this view through addType,
 * refreshViewAfterEdition and the refresh methods. Clicking a row stores its id in selectedTypeId.
 * refreshAction then sets the set-root button's state and reloads both lower sections for that id.
 * In-row editing goes through TypeInternalEdition, whose cancelEdit returns the buttons, selection
 * and page length to their normal state.
 */
package pl.dormezo.mpp.ui.domain.definition;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TableFieldFactory;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainTypeValidator;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.ui.domain.view.element.TableSizeComboBox;
import pl.dormezo.mpp.ui.domain.view.export.DomainExporterProgressWindow;
import pl.dormezo.mpp.ui.domain.view.imports.DomainImporterProgressWindow;
import pl.dormezo.mpp.util.ui.AbstractListView;
import pl.dormezo.mpp.util.ui.AbstractTableWithEdition;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

public class DomainDefinitionView extends AbstractListView {

    private static final long                             serialVersionUID        = 2514449058597887798L;
    private static final Logger                           LOGGER                  = LoggerFactory.getLogger(DomainDefinitionView.class);

    /**
     * Source of the type list and handler of every save, remove and root action started here.
     */
    private transient DomainDefinitionPresenter           presenter;

    /**
     * Keyed by the DTO's "id" property, so table item ids equal type ids and table.select(id)
     * works directly with DTO ids.
     */
    private BeanContainer<Integer, DomainTypeDto>         container;
    private Table                                         table;
    private transient TypeInternalEdition                 internalEdition;

    /**
     * Selection state recorded for the clicked row on the last click; null until the first click,
     * so the first click always refreshes the lower sections.
     */
    private Boolean                                       previousSelected;
    /**
     * Starts at -1, which the click listener ignores, and becomes null after a delete.
     */
    private Integer                                       selectedTypeId = -1;

    private DomainTypeCollectionComponent                 collection;
    private DomainTypeAttributeComponent                  attributes;

    private Button                                        addBtn;
    private Button                                        setRootBtn;
    private Button                                        refreshBtn;
    private Button                                        exportBtn;
    private Button                                        importBtn;

    /**
     * Filled lazily by isRootEnabled with a single presenter query and never reset in this class.
     */
    private Boolean                                       domainEmpty;
    private TableSizeComboBox                             tableSize;
    private AccordionSection                              typeSection;

    /**
     * The presenter is assigned before init(null), and the editing helper after it; the anonymous
     * listeners read internalEdition only when they run.
     */
    DomainDefinitionView(DomainDefinitionPresenter presenter) {
        this.presenter = presenter;
        init(null);
        this.internalEdition = new TypeInternalEdition();
    }

    /**
     * Replaces every row with the presenter's current list, which also drops an unsaved new row,
     * but leaves selection and edit state alone.
     */
    public void refresh() {
        container.removeAllItems();
        container.addAll(presenter.getTypeList());
    }

    /**
     * The add button is not included here; it is toggled separately by addButtonAction and
     * cancelEdit.
     */
    private void updateBtns(boolean enable) {
        refreshBtn.setEnabled(enable);
        exportBtn.setEnabled(enable);
        importBtn.setEnabled(enable);
    }

    /**
     * cancelEdit runs before the saved bean is added, so the placeholder row is removed first. The
     * select after addBean then finds the new id in the container.
     */
    void addType(DomainTypeDto dto) {
        selectedTypeId = dto.getId();
        internalEdition.cancelEdit();
        container.addBean(dto);
        table.select(selectedTypeId);
        refreshAction(isRootEnabled(dto.isRootType()), selectedTypeId);
    }

    /**
     * On delete, the selection is cleared and the no-root tag is shown again if the presenter
     * reports no root. refreshAction with null disables set-root and empties both lower sections.
     * The edit is then closed and the table reloaded in both cases.
     */
    void refreshViewAfterEdition(boolean delete) {
        if (delete) {
            selectedTypeId = null;
            if (!presenter.isRootSet()) {
                addNoRootTag();
            }
            refreshAction(false, selectedTypeId);
        }
        internalEdition.cancelEdit();
        refresh();
    }

    void addTypeCollection(DomainTypeCollectionDto saved) {
        collection.addTypeCollection(saved);
    }

    void refreshCollection() {
        collection.refreshForType(selectedTypeId);
    }

    void addTypeAttribute(DomainTypeAttributeDto saved) {
        attributes.addTypeCollection(saved);
    }

    void refreshAttribute() {
        attributes.refreshForType(selectedTypeId);
    }

    /**
     * The type table must exist before addSectionButtons, because the size combo box is bound to
     * it. The three sections get equal expand ratios, so they share the vertical space evenly.
     */
    @Override
    protected void initBody() {
        VerticalLayout typeLayout = new VerticalLayout();
        typeLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        initTypeTable(typeLayout);
        typeSection = new AccordionSection(typeLayout, message("treeMenu.model.domain-definition"), true);
        addSectionButtons();
        mainLayout.addComponent(typeSection);

        addCollectionSection();
        addAttributeSection();

        mainLayout.setExpandRatio(typeSection, 0.3f);
        mainLayout.setExpandRatio(collection, 0.3f);
        mainLayout.setExpandRatio(attributes, 0.3f);
    }

    /**
     * Buttons appear in the order they are added here. tableSize is created last, so the
     * setPageLength call made while the table was built took the branch for a null tableSize.
     */
    private void addSectionButtons() {
        typeSection.addSectionButton(createAddBtn());
        typeSection.addSectionButton(createSetRootBtn());
        typeSection.addSectionButton(createRefreshBtn());
        typeSection.addSectionButton(createImportBtn());
        typeSection.addSectionButton(createExportBtn());

        if (!presenter.isRootSet()) {
            addNoRootTag();
        }

        tableSize = new TableSizeComboBox(table, "DOMAIN_TYPE", presenter.getUserManagementService());
        typeSection.addSectionComponent(tableSize);
    }

    private void addNoRootTag() {
        typeSection.addTag(message("domainDefinition.dt.noRootTag"), "root-domain");
    }

    private void removeNoRootTag() {
        typeSection.removeTag(message("domainDefinition.dt.noRootTag"));
    }

    /**
     * Wraps the main layout in a full-size Panel, which gives scroll bars when the sections are
     * taller than the view.
     */
    @Override
    protected void setRoot() {
        Panel panel = new Panel();
        panel.setSizeFull();
        panel.setContent(mainLayout);
        setCompositionRoot(panel);
    }

    private void addAttributeSection() {
        attributes = new DomainTypeAttributeComponent(presenter);
        mainLayout.addComponent(attributes);
    }

    private void addCollectionSection() {
        collection = new DomainTypeCollectionComponent(presenter);
        mainLayout.addComponent(collection);
    }

    /**
     * The field factory and the cell style generator both delegate to internalEdition, so the
     * edited row's fields and highlight follow whatever bean it currently holds.
     */
    private void initTypeTable(VerticalLayout typeLayout) {
        table = createTableWithAction();
        table.setEditable(true);
        setPageLength(table);
        table.setVisibleColumns("code", "name", "typeNature", "modifiedBy", "modifiedDate", "createdBy", "createdDate", "x");
        table.setColumnHeader("code", message("domainDefinition.dt.code").toUpperCase());
        table.setColumnHeader("name", message("domainDefinition.dt.name").toUpperCase());
        table.setColumnHeader("typeNature", message("domainDefinition.dt.role").toUpperCase());
        addModifiedColumns(table, "modifiedBy", "modifiedDate");
        addCreatedColumns(table, "createdBy", "createdDate");
        initActionColumn(table, 80);

        table.setColumnExpandRatio("code", 1.5f);
        table.setColumnExpandRatio("name", 2.5f);
        table.setColumnExpandRatio("typeNature", 2.5f);

        table.setTableFieldFactory(new TableFieldFactory() {
            private static final long serialVersionUID = -2830926446718650481L;

            @Override
            public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
                return internalEdition.createField(container, itemId, propertyId, uiContext);
            }
        });

        table.addItemClickListener(new TableItemClickListener());

        table.setCellStyleGenerator(new Table.CellStyleGenerator() {

            private static final long serialVersionUID = 5005721393184781964L;

            @Override
            public String getStyle(Table source, Object itemId, Object propertyId) {
                // A null propertyId asks for the row style: rows whose rootType is true get
                // "root". For cells, every cell of the row whose id matches the edited bean gets
                // "edit-in-table".
                if (propertyId == null) {
                    // styling row
                    Boolean defaultSet = (Boolean) source.getContainerDataSource().getItem(itemId).getItemProperty("rootType").getValue();
                    if (defaultSet != null && defaultSet) {
                        return "root";
                    }
                } else {
                    if (internalEdition.getCurrentlyEdited() != null) {
                        DomainTypeDto element = container.getItem(itemId).getBean();
                        DomainTypeDto edited = internalEdition.getCurrentlyEdited();

                        if (element.getId().equals(edited.getId())) {
                            return "edit-in-table";
                        }
                    }
                }
                return null;
            }
        });

        typeLayout.addComponent(table);

    }

    /**
     * With a chosen size, the page length is that size plus one empty row when there are fewer
     * rows than the size. For size 10, four rows give 11 and twelve rows give 10. Without a size,
     * the page length only shrinks: a length of 15 with four rows becomes 5.
     */
    private void setPageLength(Table table) {
        int emptyRowsAtBottom = 1;
        if (tableSize != null) {
            int value = TableSizeComboBox.getSizeValue(tableSize.getValue());
            table.setPageLength(value + (table.size() < value ? emptyRowsAtBottom : 0));
        } else {
            if (table.getPageLength() > table.size()) {
                table.setPageLength(table.size() + emptyRowsAtBottom);
            }
        }
    }

    /**
     * A root type never enables the set-root button; for any other type it is enabled only while
     * the cached flag says the domain is empty.
     */
    private boolean isRootEnabled(Boolean isRoot) {
        if (isRoot != null && isRoot) {
            return false;
        }
        if (domainEmpty == null) {
            domainEmpty = presenter.isDomainEmpty();
        }
        return domainEmpty;
    }

    /**
     * Decides whether a click needs the lower sections reloaded, to avoid redundant presenter
     * calls on repeated clicks.
     */
    final private class TableItemClickListener implements ItemClickEvent.ItemClickListener {
        private static final long serialVersionUID = -437512096713379299L;

        @Override
        public void itemClick(ItemClickEvent event) {
            // The refresh is needed when the clicked id differs from the stored one, on the first
            // click, or when the row's selection state differs from the state recorded last time.
            boolean refreshData = !Objects.equals(selectedTypeId, event.getItem().getItemProperty("id").getValue());
            selectedTypeId = (Integer) event.getItem().getItemProperty("id").getValue();

            // selectedTypeId has already been overwritten with -1 at this point, so the next click
            // on a real row counts as a change.
            if (selectedTypeId == -1) {
                // ignore
                return;
            }

            refreshData = refreshData
                          || (previousSelected == null)
                          || table.isSelected(selectedTypeId) != previousSelected;
            previousSelected = table.isSelected(selectedTypeId);
            if (refreshData) {
                // The type id is passed only when the table reports the row unselected; otherwise
                // null is passed, which clears both lower sections.
                refreshAction(isRootEnabled((Boolean) event.getItem().getItemProperty("rootType").getValue()), !previousSelected ? selectedTypeId : null);
            }
        }
    }

    /**
     * The create overrides keep references to the buttons so that updateBtns and cancelEdit can
     * enable and disable them later; export and import use the XML variants.
     */
    @Override
    protected Button createRefreshBtn() {
        refreshBtn = super.createRefreshBtn();
        return refreshBtn;
    }

    @Override
    protected Button createAddBtn() {
        addBtn = super.createAddBtn();
        return addBtn;
    }

    @Override
    protected Button createExportBtn() {
        exportBtn = super.createExportXMLBtn();
        return exportBtn;
    }

    @Override
    protected Button createImportBtn() {
        importBtn = super.createImportXMLBtn();
        return importBtn;
    }

    /**
     * Starts disabled and is enabled only through refreshAction. A click asks the presenter to
     * make the selected type root, then disables the button and removes the no-root tag.
     */
    private Button createSetRootBtn() {
        setRootBtn = RedesignedComponentsFactory.mppButton(message("domainDefinition.dt.setRootBtn"));
        setRootBtn.setDescription(setRootBtn.getCaption());
        setRootBtn.setIcon(FontAwesome.COG);
        setRootBtn.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -9143618472517820829L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                presenter.setAsRoot(selectedTypeId);
                setRootBtn.setEnabled(false);
                removeNoRootTag();
            }

        });
        setRootBtn.setEnabled(false);
        return setRootBtn;
    }

    /**
     * Left empty so no header buttons are built; the buttons live in the type section header
     * instead.
     */
    @Override
    protected void initHeaderButtons(HorizontalLayout container, Button... addType) {
    }

    @Override
    protected void refreshButtonAction(Button.ClickEvent event) {
        LOGGER.debug("btn refresh pressed");
        refresh();
    }

    /**
     * The new bean is registered as edited before it is added, so the style generator and field
     * factory treat its row as the editing row. It is then selected and scrolled to the top. Add,
     * refresh, import and export stay disabled until cancelEdit re-enables them, and the page
     * length is recomputed for the extra row.
     */
    @Override
    protected void addButtonAction(Button.ClickEvent event) {
        LOGGER.debug("btn add pressed");
        DomainTypeDto dto = new DomainTypeDto();
        internalEdition.setCurrentlyEdited(dto);
        container.addBean(dto);
        table.select(dto.getId());
        table.setCurrentPageFirstItemId(dto.getId());
        updateBtns(false);
        refreshAction(false, null);

        addBtn.setEnabled(false);
        setPageLength(table);
    }

    /**
     * Any exception thrown by start is logged and shown as an error notification instead of
     * propagating.
     */
    @Override
    protected void exportButtonAction(Button.ClickEvent event) {
        DomainExporterProgressWindow progress = new DomainExporterProgressWindow(presenter.getExpImpService());
        try {
            progress.start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            Notification.show(message("common.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Whatever status the import ends with, the handler reloads the table.
     */
    @Override
    protected void importButtonAction(Button.ClickEvent event) {
        DomainImporterProgressWindow progress = new DomainImporterProgressWindow.DomainDefinitionImporterProgressWindow(presenter.getDomainImportFacade(),
                ImportResultHandlerGUI.wrap(status -> refresh()));
        UI.getCurrent().addWindow(progress);
    }

    /**
     * The container is filled at once through refresh, so the presenter must already be set when
     * this runs.
     */
    @Override
    protected Container createDataSource() {
        container = new BeanContainer<Integer, DomainTypeDto>(DomainTypeDto.class);
        container.setBeanIdProperty("id");
        refresh();
        return container;
    }

    @Override
    protected Object generateTableActionCell(Table source, Object itemId, Object columnId) {
        return internalEdition.generateCell(source, itemId, columnId);
    }

    /**
     * A null typeId empties both the collection and attribute sections.
     */
    private void refreshAction(boolean setRootEnable, Integer typeId) {
        setRootBtn.setEnabled(setRootEnable);
        collection.refreshForType(typeId);
        attributes.refreshForType(typeId);
    }

    class TypeInternalEdition extends AbstractTableWithEdition<DomainTypeDto> {

        @Override
        protected boolean isEquals(DomainTypeDto data, DomainTypeDto currentlyEdited) {
            return currentlyEdited.getId().equals(data.getId());
        }

        @Override
        protected boolean isWriteAccess(DomainTypeDto editedData) {
            return true;
        }

        @Override
        protected String getRemoveDialogMessage(DomainTypeDto deletedData) {
            return message("domainDefinition.dt.remove.message", deletedData.getCode());
        }

        /**
         * Keeps a copy of the bean so cancel can restore it. refreshRowCache re-renders the rows
         * so the editing row picks up its fields and highlight.
         */
        @Override
        protected void editAction(DomainTypeDto data) {
            currentlyEdited = data;
            previousData = new DomainTypeDto(data);
            table.refreshRowCache();
        }

        @Override
        protected void removeAction(DomainTypeDto data) {
            presenter.remove(data);
        }

        /**
         * If either check fails nothing is saved and the row stays in edit mode.
         */
        @Override
        protected void saveAction(DomainTypeDto data) {
            if (isValid(data, new DomainTypeValidator())) {
                presenter.save(data);
            }
        }

        /**
         * Existing beans get the values from the snapshot copied back. A new bean has no snapshot;
         * its row is dropped when cancelEdit removes the NEW_ID item.
         */
        @Override
        protected void cancelAction(DomainTypeDto data) {
            if (!data.isNew()) {
                data.copy(previousData);
            }
            cancelEdit();
        }

        /**
         * Clears the edited bean, removes the row keyed by NEW_ID, and re-enables the add,
         * refresh, import and export buttons. It also re-selects selectedTypeId and recomputes the
         * page length.
         */
        @Override
        public void cancelEdit() {
            currentlyEdited = null;
            container.removeItem(AbstractModelElementDto.NEW_ID);
            table.refreshRowCache();
            addBtn.setEnabled(true);
            table.select(selectedTypeId);
            setPageLength(table);
            updateBtns(true);
        }

        @Override
        protected boolean isTextFieldProperty(Object propertyId, DomainTypeDto data) {
            return "code".equals(propertyId) || "name".equals(propertyId);
        }

        /**
         * The typeNature editor offers every TypeNature constant; other properties that are not
         * text fields get null here.
         */
        @Override
        protected Field<?> additionalFields(Object propertyId) {
            if ("typeNature".equals(propertyId)) {
                ComboBox combo = super.comboBox();
                for (TypeNature typeNature : TypeNature.values()) {
                    combo.addItem(typeNature);
                }
                return combo;
            }
            return null;
        }

        @Override
        protected boolean isValid(DomainTypeDto data, Validator validator) {
            // The standard validator runs first, so the presenter's uniqueness query happens only
            // when it passes.
            return super.isValid(data, validator) && isValid(data);
        }

        /**
         * On a duplicate code, the code field's own validation marker is hidden and a
         * duplicated-code error is attached to it. This relies on editionFields holding a
         * FieldWithIndicator under "code".
         */
        private boolean isValid(DomainTypeDto data) {
            boolean uniqueCode = presenter.isUniqueCode(data.getCode(), data.getId());

            if (uniqueCode) {
                return true;
            } else {
                Field<?> field = editionFields.get("code");
                ((FieldWithIndicator) field).setValidationVisible(false);
                ((FieldWithIndicator) field).setComponentError(new UserError(message("common.duplicatedCode")));
                return false;
            }
        }

        @Override
        protected boolean isValidToRemove(DomainTypeDto data) {
            return presenter.isValidToRemove(data);
        }

        /**
         * The message depends on the type's root flag: a root type gets the message about an
         * existing domain, any other type the message that it is in use.
         */
        @Override
        protected String getNotAllowedRemoveMessage(DomainTypeDto data) {
            if (data.isRootType()) {
                return message("domainDefinition.dt.domain.exist.message");
            } else {
                return message("domainDefinition.dt.type.used.message");
            }
        }
    }

}
