/*
 * One accordion section holding an editable table of the elements of a single domain collection
 * under a parent tree node. The base class is initialised from the constructor, and the overridden
 * hooks do the building: initBody builds the table and section, createDataSource creates and fills
 * the BeanContainer, and setRoot shows the section. Row edits go through the inner
 * DomainElementInternalEdition. It keeps the edited row and a copy of its old values, validates
 * the row, and passes saves and removals to the provider. changeActionStatus enables or disables
 * the add buttons from three things: an edit flag, whether there is room for another element, and
 * write access.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TableFieldFactory;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.Validator;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AbstractTableWithEdition;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class DomainCollectionElementComponent extends AbstractSectionElementComponent {
    private static final long serialVersionUID = -8709221617317317648L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainCollectionElementComponent.class);

    /**
     * Not serialized with the component. collection supplies the id, code, name and multiplicity
     * used for captions, ids and button rules. domainElement is the object whose collection is
     * listed, and it is replaced on forced reloads.
     */
    private transient DomainTreeElementDto collection;
    private transient DomainCollectionViewer view;
    private transient HyperonDomainObjectImpl domainElement;

    /**
     * Rows are keyed by each element's id. cancelEdit drops the row stored under
     * AbstractModelElementDto.NEW_ID.
     */
    private BeanContainer<Integer, DomainElementBasicDto> container;
    private Button addBtn;
    /**
     * Stays null when the provider reports no parent id for the node, hence the null checks before
     * use.
     */
    private Button addReferenceBtn;
    private Button addCopyBtn;
    private Button addFromCsv;

    public DomainCollectionElementComponent(DomainCollectionActionProvider presenter,
                                            DomainTreeElementDto collection,
                                            TreeNode parent, DomainCollectionViewer view,
                                            HyperonDomainObjectImpl domainElement) {
        super(presenter, parent);
        this.collection = collection;
        this.view = view;
        this.domainElement = domainElement;
        // Set before init(null) so the edition helper exists when the table, its field factory and
        // its cell generators are built.
        this.internalEdition = new DomainElementInternalEdition();
        init(null);
        // For example, collection id 12 gives the component id "dcec-12".
        setId("dcec-" + collection.getId());
    }

    /**
     * Replaces every row with the provider's current list and then updates the caption count.
     * createDataSource calls it with false while section may still be null, which is why the
     * caption update is guarded.
     */
    public void refresh(boolean forceReload) {
        reloadElement(forceReload);
        container.removeAllItems();
        container.addAll(presenter.findCollectionElements(domainElement, collection.getCode(), collection.getCollectionParentTypeCode(), view));
        if (section != null) {
            section.setCaption(getSectionCaption());
        }
    }

    /**
     * With forceReload the element is re-read by its current path. If there is no element, the
     * root path "/" is loaded instead.
     */
    private void reloadElement(boolean forceReload) {
        if (forceReload) {
            if (domainElement != null) {
                domainElement = presenter.getElement(domainElement.getPath());
            } else {
                domainElement = presenter.getElement("/");
            }
        }
    }

    /**
     * All three buttons need buttonsEnable, room for another element and write access. The
     * presenter must be an AbstractDomainCollectionActionProvider or the cast fails. Example: a
     * non-multiple collection whose table has one row gets every button disabled, whatever
     * buttonsEnable is.
     */
    public void changeActionStatus(boolean buttonsEnable) {
        addBtn.setEnabled(buttonsEnable && isNotOneElementOrNotSet() && ((AbstractDomainCollectionActionProvider) presenter).isWriteAccess());
        updateReferenceBtn(buttonsEnable && isNotOneElementOrNotSet() && ((AbstractDomainCollectionActionProvider) presenter).isWriteAccess());
        updateCopyBtn(buttonsEnable && isNotOneElementOrNotSet() && ((AbstractDomainCollectionActionProvider) presenter).isWriteAccess());
    }

    private void updateCopyBtn(boolean enable) {
        if (addCopyBtn != null) {
            addCopyBtn.setEnabled(enable);
        }
    }

    private void updateReferenceBtn(boolean enable) {
        if (addReferenceBtn != null) {
            addReferenceBtn.setEnabled(enable);
        }
    }

    /**
     * True for multi-valued collections, or for a single-valued one whose table is still empty.
     */
    private boolean isNotOneElementOrNotSet() {
        return collection.isMultiple() || table.getContainerDataSource().size() == 0;
    }

    @Override
    protected void initBody() {
        changeLayoutProperties();
        initTable();
        initSection();
    }

    @Override
    protected void initSection() {
        // The open/closed state is saved under the parent's element path followed by the
        // collection code. changeActionStatus below depends on the buttons that addSectionButtons
        // has just created.
        section = new AccordionSection(mainLayout, getSectionCaption(), true)
                .withStateSaving(PathResolver.getElementPath(parent) + collection.getCode(), presenter.getUserManagementService());
        addSectionButtons(section);
        changeActionStatus(true);
    }

    /**
     * A blank name gives just the code; otherwise the caption is "code - name". Once the container
     * exists, the row count is appended. Example: code "ADDR", name "Addresses" and 3 rows give
     * "ADDR - Addresses [3]".
     */
    private String getSectionCaption() {
        StringBuilder title = new StringBuilder(isOneCollection() ? collection.getCode() : collection.getCode() + " - " + collection.getName());
        if (container != null) {
            title.append(" [").append(container.size()).append("]");
        }
        return title.toString();
    }

    private boolean isOneCollection() {
        return StringUtils.isBlank(collection.getName());
    }

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    /**
     * The table is editable, and its fields come from internalEdition. A page length of 0 shows
     * all rows instead of a fixed-height scrolling area.
     */
    private void initTable() {
        table = createTableWithAction();
        table.setSelectable(false);
        table.setEditable(true);
        table.setVisibleColumns("code", "name", "x");
        table.setColumnHeader("code", Messages.message("domain.view.collection.code").toUpperCase());
        table.setColumnHeader("name", Messages.message("domain.view.collection.name").toUpperCase());
        table.setColumnWidth("code", 150);
        initActionColumn(table, 100);
        table.addStyleName("domain-element-list");
        // The intersection cast makes the lambda Serializable so it can be stored with the
        // session's component tree.
        table.setTableFieldFactory((TableFieldFactory & Serializable) (container, itemId, propertyId, uiContext) -> internalEdition.createField(container, itemId, propertyId, uiContext));

        // Clicking any row forwards its bean and the parent node to the provider.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            BeanItem<DomainElementBasicDto> item = (BeanItem<DomainElementBasicDto>) event.getItem();
            presenter.elementClicked(item.getBean(), parent);
        });

        // A null propertyId styles the whole row. The checks run in order, so a new element is
        // marked "new-element" even while it is being edited, and a non-head element is marked
        // "modified-element" before the edited-row check.
        table.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
            if (propertyId == null) {
                DomainElementBasicDto element = container.getItem(itemId).getBean();
                if (element.isNew()) {
                    return "new-element";
                }
                if (!element.isHead()) {
                    return "modified-element";
                }
                if (internalEdition.getCurrentlyEdited() != null) {
                    DomainElementBasicDto edited = internalEdition.getCurrentlyEdited();
                    if (element.getId().equals(edited.getId())) {
                        return "edit-in-table";
                    }
                }
            }
            return null;
        });
        table.setPageLength(0);
        mainLayout.addComponent(table);
    }

    private void changeLayoutProperties() {
        // A collection with a blank name fills the full size.
        if (isOneCollection()) {
            mainLayout.setSizeFull();
        }
        mainLayout.setMargin(false);
        mainLayout.setSpacing(false);
        mainLayout.setId("dcec-mainLayout-" + collection.getId());
    }

    /**
     * Add and copy start enabled by write access alone; the reference button is added only when
     * the provider finds a parent id for the node. initSection then recomputes the state with
     * changeActionStatus.
     */
    private void addSectionButtons(AccordionSection section) {
        addBtn = super.createAddBtn();
        section.addSectionButton(addBtn);
        addBtn.setEnabled(((AbstractDomainCollectionActionProvider) presenter).isWriteAccess());
        if (((AbstractDomainCollectionActionProvider) presenter).getParentId(parent) != null) {
            createAddReference();
            section.addSectionButton(addReferenceBtn);
        }
        createAddCopyBtn();
        section.addSectionButton(addCopyBtn);
        addFromCsv = createAddFromCsvButton();
        section.addSectionButton(addFromCsv);
    }

    private void createAddCopyBtn() {
        addCopyBtn = RedesignedComponentsFactory.mppButton(Messages.message("domain.view.collection.copyElement.button"));
        addCopyBtn.setDescription(addCopyBtn.getCaption());
        addCopyBtn.setIcon(FontAwesome.PLUS);
        addCopyBtn.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 3388340459490232463L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                presenter.processAddCopy(collection, parent);
            }
        });
        addCopyBtn.setEnabled(((AbstractDomainCollectionActionProvider) presenter).isWriteAccess());
    }

    private Button createAddFromCsvButton() {
        Button addFromCsvButton = RedesignedComponentsFactory.mppButton(Messages.message("domain.view.collection.addFromCsv.button"));
        addFromCsvButton.setDescription(Messages.message("domain.view.collection.addFromCsv.button.description"));
        addFromCsvButton.setIcon(FontAwesome.PLUS);
        addFromCsvButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent clickEvent) {
                openImportFromCsvDialog();
            }
        });
        return addFromCsvButton;
    }

    private void openImportFromCsvDialog() {
        // Opens the CSV import window as a sub-window of the current UI, bound to this component.
        UI.getCurrent().addWindow(new DomainElementImportWindow(this, Messages.message("domain.view.collection.addFromCsv.dialog.caption")));
    }

    /**
     * The row is shown first and then saved straight away through the provider, with no validation
     * done here.
     */
    void addElement(DomainElementBasicDto element) {
        container.addBean(element);
        presenter.save(element, parent, view);
    }

    private void createAddReference() {
        addReferenceBtn = RedesignedComponentsFactory.mppButton(Messages.message("domain.view.collection.addReference"));
        addReferenceBtn.setDescription(addReferenceBtn.getCaption());
        addReferenceBtn.setIcon(FontAwesome.PLUS);
        addReferenceBtn.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 3388340459490232463L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                presenter.processAddReference(collection, parent);
            }
        });
    }

    @Override
    protected void addButtonAction(Button.ClickEvent event) {
        LOGGER.debug("btn add pressed");
        DomainElementBasicDto dto = new DomainElementBasicDto(collection.getId());
        internalEdition.setCurrentlyEdited(dto);
        container.addBean(dto);
        table.select(dto.getId());
        presenter.editionStatus(true);
    }

    @Override
    protected Object generateTableActionCell(Table source, Object itemId, Object columnId) {
        return internalEdition.generateCell(source, itemId, columnId);
    }

    @Override
    protected Container createDataSource() {
        container = new BeanContainer<>(DomainElementBasicDto.class);
        container.setBeanIdProperty("id");
        refresh(false);
        return container;
    }

    /**
     * Supplies the edit, save, remove and cancel rules for table rows, built on the shared
     * currentlyEdited, previousData and editionFields state of AbstractTableWithEdition.
     */
    class DomainElementInternalEdition extends AbstractTableWithEdition<DomainElementBasicDto> {

        @Override
        protected boolean isEditionEnable(DomainElementBasicDto data) {
            // Reference rows are never editable in place.
            if (data instanceof DomainReferenceDto) {
                return false;
            }
            return super.isEditionEnable(data);
        }

        @Override
        protected boolean isEquals(DomainElementBasicDto data, DomainElementBasicDto currentlyEdited) {
            // Rows match by id, so both ids must be non-null.
            return data.getId().equals(currentlyEdited.getId());
        }

        @Override
        protected boolean isWriteAccess(DomainElementBasicDto editedData) {
            return ((AbstractDomainCollectionActionProvider) presenter).isWriteAccess();
        }

        @Override
        protected String getRemoveDialogMessage(DomainElementBasicDto deletedData) {
            if (deletedData instanceof DomainReferenceDto) {
                return Messages.message("domain.view.collection.remove.reference.message", deletedData.getCode());
            }
            return Messages.message("domain.view.collection.remove.message", deletedData.getCode());
        }

        @Override
        protected void editAction(DomainElementBasicDto data) {
            currentlyEdited = data;
            // The copy in previousData is used by cancel to restore values and by saveAction to
            // detect a code change.
            previousData = new DomainElementBasicDto(data);
            table.refreshRowCache();
            presenter.editionStatus(true);
        }

        @Override
        protected void removeAction(DomainElementBasicDto data) {
            // The collection id lets DomainCollectionPresenter refresh just this section after
            // removal.
            data.setCollectionId(collection.getId());
            view.setCollectionElementRemoved();
            presenter.remove(data, parent, view);
            changeActionStatus(true);
        }

        @Override
        protected void saveAction(DomainElementBasicDto data) {
            // An existing element whose code changed while it is referenced needs confirmation
            // first. Declining leaves the row in edit mode, unsaved.
            data.setCollectionCode(collection.getCollectionCode());
            if (isCodeChange(data) && presenter.isElementInReference(data.getId())) {
                DialogBox.openConfirm(Messages.message("domain.view.collection.codeInReference.title"),
                        Messages.message("domain.view.collection.codeInReference.message"),
                        new DialogBox.MessageBoxResultHandler() {
                            @Override
                            public void handleResult(boolean result) {
                                if (result) {
                                    processSave(data);
                                }
                            }
                        });
            } else {
                processSave(data);
            }
        }

        private boolean isCodeChange(DomainElementBasicDto data) {
            // New elements never count as a code change. Any other element needs previousData set
            // by editAction.
            return !data.isNew() && !previousData.getCode().equals(data.getCode());
        }

        private void processSave(DomainElementBasicDto data) {
            // Saves only when both validations pass. The edit is ended before saving so the
            // unsaved placeholder row is dropped; after the save, DomainCollectionPresenter
            // refreshes the section from stored data.
            if (isValid(data, new DomainElementValidator())) {
                internalEdition.cancelEdit();
                data.setCollectionId(collection.getId());
                presenter.save(data, parent, view);
                changeActionStatus(true);
            }
        }

        @Override
        protected void cancelAction(DomainElementBasicDto data) {
            // Existing elements get their old values back. A new element is simply dropped by
            // cancelEdit through its NEW_ID row.
            if (!data.isNew()) {
                data.copy(previousData);
            }
            cancelEdit();
        }

        @Override
        protected boolean isTextFieldProperty(Object propertyId, DomainElementBasicDto data) {
            return propertyId.equals("code") || propertyId.equals("name");
        }

        @Override
        protected Field<?> additionalFields(Object propertyId) {
            return null;
        }

        @Override
        public void cancelEdit() {
            currentlyEdited = null;
            // The removal does nothing if no row has that key.
            container.removeItem(AbstractModelElementDto.NEW_ID);
            table.refreshRowCache();
            presenter.editionStatus(false);
        }

        @Override
        protected boolean isValid(DomainElementBasicDto data, Validator validator) {
            // Short-circuits, so the uniqueness lookup runs only after the Spring validator
            // passes.
            return super.isValid(data, validator) && isValid(data);
        }

        private boolean isValid(DomainElementBasicDto data) {
            boolean uniqueCode = presenter.isUniqueCodeInCollection(data, PathResolver.getElementPath(parent), collection.getCode());
            if (uniqueCode) {
                return true;
            } else {
                // On a duplicate code, the error is put on the code field with its own indicator
                // hidden. The field must be a FieldWithIndicator for the casts.
                Field<?> field = editionFields.get("code");
                ((FieldWithIndicator) field).setValidationVisible(false);
                ((FieldWithIndicator) field).setComponentError(new UserError(Messages.message("common.duplicatedCode")));
            }
            return false;
        }

        @Override
        protected Field<?> getFieldInReadMode(Object propertyId, DomainElementBasicDto data) {
            // In read mode a reference's code cell becomes a link-icon label, styled as an error
            // when the reference is broken.
            if (propertyId.equals("code") && data instanceof DomainReferenceDto) {
                LabelWithIcon label = new LabelWithIcon(FontAwesome.LINK);
                if (((DomainReferenceDto) data).isBroken()) {
                    label.setStyleName("errorFont");
                }
                return label;
            }
            return super.getFieldInReadMode(propertyId, data);
        }
    }

    int getCollectionId() {
        return collection.getId();
    }

    /**
     * Uses the same parent path and collection code as the in-table uniqueness check.
     */
    boolean isElementUniqueInCollection(DomainElementBasicDto element) {
        return presenter.isUniqueCodeInCollection(element, PathResolver.getElementPath(parent), collection.getCode());
    }
}
