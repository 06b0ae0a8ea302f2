/*
 * A Vaadin (v7 compatibility API) table lists the attributes of one domain type, identified by the
 * inherited typeId, and edits them row by row. Rows come from the presenter into a BeanContainer
 * keyed by attribute id. The inner TypeAttributeInternalEdition edits, saves, cancels, removes and
 * erases rows through the same presenter, table and container. Saving validates the bean and
 * derives its group and attribute order from the rows already loaded. When the default value is
 * new or changed, a dialog asks how to spread it before saving, and then the table is reloaded.
 * Reordering goes through a separate dialog whose result is saved and then reloaded.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.OptionGroup;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainTypeAttributeValidator;
import pl.dormezo.mpp.mp.api.dto.sxtd.AbstractModelElementDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.DialogBox2;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractTableWithEdition;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.data.FunParConstContainer;
import pl.dormezo.mpp.util.ui.field.FunParConstComboBox;

/**
 * Presenter calls fetch and persist all data; this component only keeps the loaded rows in the
 * container and tracks the row being edited.
 */
public class DomainTypeAttributeComponent extends AbstractDomainTypeDetailsComponent<DomainTypeAttributeDto> {

    private static final long serialVersionUID = -8709221617317317648L;

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainTypeCollectionComponent.class);

    /**
     * Created on the first reorder click and reused after that; later clicks only hand it fresh
     * order data.
     */
    private DomainTypeAttributeOrderComponent orderComponent;

    private Button clearBtn;

    /**
     * The presenter is assigned before init(null), so anything init triggers that loads data can
     * already reach it; internalEdition is only assigned after init returns.
     */
    public DomainTypeAttributeComponent(DomainDefinitionPresenter presenter) {
        this.presenter = presenter;
        init(null);
        internalEdition = new TypeAttributeInternalEdition();
    }

    @Override
    protected Collection<DomainTypeAttributeDto> getTableData() {
        // Asks the presenter again on every call for the attributes of the current typeId;
        // refreshContainer relies on this to show saved state.
        return presenter.getAttributeList(typeId);
    }

    @Override
    protected Integer getRecordId(DomainTypeAttributeDto data) {
        return data.getId();
    }

    @Override
    protected String getAccordionTitle() {
        return Messages.message("domainDefinition.dta.title");
    }

    @Override
    protected void createColumns() {
        // Row dragging is switched off because ordering is changed only through the reorder
        // dialog.
        table.setDragMode(Table.TableDragMode.NONE);
        table.setDropHandler(null);
        table.setVisibleColumns(getColumns());
        table.setColumnHeader("groupName", Messages.message("domainDefinition.dta.group").toUpperCase());
        table.setColumnHeader("code", Messages.message("domainDefinition.dta.code").toUpperCase());
        table.setColumnHeader("name", Messages.message("domainDefinition.dta.name").toUpperCase());
        table.setColumnHeader("value", Messages.message("domainDefinition.dta.default").toUpperCase());
        table.setColumnHeader("typeSysProd", Messages.message("domainDefinition.dta.prodType").toUpperCase());
        addModifiedColumns(table, "modifiedBy", "modifiedDate");
        addCreatedColumns(table, "createdBy", "createdDate");
        initActionColumn(table, 120);
        table.setColumnExpandRatio("groupName", 1.0f);
        table.setColumnExpandRatio("code", 1.5f);
        table.setColumnExpandRatio("name", 2.5f);
        table.setColumnExpandRatio("value", 2.5f);
        table.setColumnExpandRatio("typeSysProd", 1.5f);
        // Gives every cell of the row whose id equals the edited bean's id the "edit-in-table"
        // style, and no extra style otherwise, including when nothing is being edited; editAction
        // and cancelEdit call refreshRowCache so this is evaluated again.
        table.setCellStyleGenerator(new Table.CellStyleGenerator() {

            private static final long serialVersionUID = -6229382457784367662L;

            @Override
            public String getStyle(Table source, Object itemId, Object propertyId) {
                if (internalEdition.getCurrentlyEdited() != null) {
                    DomainTypeAttributeDto element = container.getItem(itemId).getBean();
                    DomainTypeAttributeDto edited = internalEdition.getCurrentlyEdited();
                    if (element.getId().equals(edited.getId())) {
                        return "edit-in-table";
                    }
                }
                return null;
            }
        });
    }

    private Object[] getColumns() {
        return new Object[]{"groupName", "code", "name", "value", "modifiedBy", "modifiedDate", "createdBy", "createdDate", "x"};
    }

    @Override
    protected DomainTypeAttributeDto createNewBean() {
        DomainTypeAttributeDto dto = new DomainTypeAttributeDto();
        // The owning type id is set up front, so the uniqueness check in isValid and the
        // presenter's save both know which type the new attribute belongs to.
        dto.setTypeId(typeId);
        return dto;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Container createDataSource() {
        // Item ids are the beans' "id" values, so getGroupOrder, getExistedGroup and saveReorder
        // iterate attribute ids, and a new unsaved row sits under AbstractModelElementDto.NEW_ID
        // until cancelEdit removes it.
        container = new BeanContainer(DomainTypeAttributeDto.class);
        container.setBeanIdProperty("id");
        return container;
    }

    @Override
    protected void saveReorder() {
        // Sends the ids in the order the container currently holds them.
        presenter.saveAttributeOrder(typeId, container.getItemIds());
    }

    @Override
    protected void reorderBtnAction() {
        LOGGER.debug("btn reorder attribute pressed");
        // The group-to-attributes order map is fetched fresh on each click, so the dialog never
        // shows a stale order even when it is reused.
        Map<String, List<String>> data = presenter.getAttributeOrder(typeId);
        if (orderComponent == null) {
            orderComponent = new DomainTypeAttributeOrderComponent(Messages.message("domainDefinition.dta.orderDialog.title"),
                    data, 600, 500);
            // The handler is attached only once, when the dialog is created; on acceptance it
            // saves group and attribute order and reloads the table, and on rejection nothing is
            // saved.
            orderComponent.setHandler(result -> {
                if (result) {
                    presenter.saveAttributeOrder(typeId, orderComponent.getGroupOrder(), orderComponent.getAttributeOrder());
                    refreshContainer();
                }
            });
        } else {
            orderComponent.setData(data);
        }
        UI.getCurrent().addWindow(orderComponent);
    }

    private void refreshContainer() {
        // Clearing first keeps rows from being duplicated and drops any unsaved new row before the
        // presenter's list is added back.
        container.removeAllItems();
        container.addAll(getTableData());
    }

    /**
     * Holds the edit state for the table: currentlyEdited is the row being edited and previousData
     * is a copy taken when editing starts, used to restore on cancel and to compare defaults on
     * save.
     */
    class TypeAttributeInternalEdition extends AbstractTableWithEdition<DomainTypeAttributeDto> {
        /**
         * Filled by isValidToRemove and shown by removeActionNotAllowedDialog, so the dialog lists
         * whatever the latest check for an attribute stored.
         */
        private List<DomainElementInfo> elementsWithAttr;
        private VerticalLayout removeActionLayout;
        protected BeanItemContainer<DomainElementInfo> removeItemContainer;
        private Table removeActionTable;

        @Override
        protected boolean isEquals(DomainTypeAttributeDto data, DomainTypeAttributeDto currentlyEdited) {
            return currentlyEdited.getId().equals(data.getId());
        }

        @Override
        protected boolean isWriteAccess(DomainTypeAttributeDto editedData) {
            return true;
        }

        @Override
        protected boolean isValidToRemove(DomainTypeAttributeDto data) {
            elementsWithAttr = presenter.getElementsAttr(data.getId());
            // Removal is allowed only when the presenter reports no element that uses this
            // attribute.
            return elementsWithAttr.isEmpty();
        }

        @Override
        protected void removeActionNotAllowedDialog(DomainTypeAttributeDto data) {
            // The dialog layout is built once and reused; only its rows are replaced on each call.
            if (removeActionLayout == null) {
                initRemoveActionLayout();
            }
            removeItemContainer.removeAllItems();
            removeItemContainer.addAll(elementsWithAttr);
            DialogBox2.openInfo(Messages.message("common.deleteNotAllowed"), 550f, 400f, removeActionLayout, new Window.ResizeListener() {
                private static final long serialVersionUID = -2784051428940338742L;

                public void windowResized(Window.ResizeEvent e) {
                    if (e.getWindow().getHeight() > 400) {
                        // Each 53 pixels of height above 400 adds two rows. For example, a height
                        // of 506 gives (506 - 400) / 53 = 2 and a page length of 12. Results 0 to
                        // 9 give 8 to 26 rows; at 10 or more the page length is left as it was.
                        int howManyAdd = ((int) e.getWindow().getHeight() - 400) / 53;
                        if (howManyAdd < 10) {
                            removeActionTable.setPageLength(8 + 2 * howManyAdd);
                        }
                    } else {
                        // Heights of 400 or less restore the initial eight rows.
                        removeActionTable.setPageLength(8);
                    }
                }
            });
        }

        private void initRemoveActionLayout() {
            removeActionLayout = new VerticalLayout();
            removeActionLayout.setSizeFull();
            Label label = new Label(Messages.message("domainDefinition.dta.remove.invalid.message"));
            removeActionLayout.addComponent(label);
            removeActionTable = new Table();
            removeActionTable.setWidth(100f, Sizeable.Unit.PERCENTAGE);
            removeActionTable.setSelectable(true);
            removeActionTable.setPageLength(8);
            // Each row is one DomainElementInfo that still uses the attribute, shown by its path,
            // region version and sessions.
            removeItemContainer = new BeanItemContainer<>(DomainElementInfo.class);
            removeActionTable.setContainerDataSource(removeItemContainer);
            removeActionTable.setVisibleColumns("path", "regionVersion", "sessions");
            removeActionTable.setColumnHeader("path", Messages.message("common.path"));
            removeActionTable.setColumnHeader("regionVersion", Messages.message("common.version"));
            removeActionTable.setColumnHeader("sessions", Messages.message("domainDefinition.dta.remove.sessions"));
            removeActionTable.setColumnExpandRatio("path", 0.5f);
            removeActionTable.setColumnExpandRatio("regionVersion", 0.3f);
            removeActionTable.setColumnExpandRatio("sessions", 0.2f);
            removeActionLayout.addComponent(removeActionTable);
            removeActionLayout.setExpandRatio(removeActionTable, 1f);
        }

        @Override
        protected String getRemoveDialogMessage(DomainTypeAttributeDto deletedData) {
            // The attribute's code is put into the confirmation text so the user sees which
            // attribute will be removed.
            return Messages.message("domainDefinition.dta.remove.message", deletedData.getCode());
        }

        @Override
        protected void editAction(DomainTypeAttributeDto data) {
            this.currentlyEdited = data;
            // A copy is kept rather than the reference, so field edits on data do not change the
            // snapshot that cancelAction and isDefaultToChange compare against.
            this.previousData = new DomainTypeAttributeDto(data);
            table.refreshRowCache();
            // Reordering is blocked while a row is open for editing; cancelEdit asks
            // refreshReorderBtn to set the button again.
            reorderBtn.setEnabled(false);
        }

        @Override
        protected void removeAction(DomainTypeAttributeDto data) {
            presenter.remove(data);
        }

        @Override
        protected void saveAction(DomainTypeAttributeDto data) {
            if (isValid(data, new DomainTypeAttributeValidator())) {
                // A new attribute goes to the end of its group. For example, if three other
                // attributes have group "A" with group order 2, the bean gets group order 2 and
                // attribute order 3 + 1 = 4. An existing attribute keeps its attribute order and
                // takes only the group order.
                int[] orderQuantity = getGroupOrder(data.getGroupName(), data.getCode());
                data.setGroupOrder(orderQuantity[0]);
                if (data.isNew()) {
                    data.setAttrOrder(orderQuantity[1] + 1);
                }
                // A new or changed default opens a choice of how existing elements should take it,
                // and saving then waits for the dialog's accept callback; otherwise saving happens
                // at once with NO_CHANGES.
                if (isDefaultToChange(data)) {
                    OptionGroup action = createAction(data);
                    VerticalLayout dialogLayout = new VerticalLayout(action);
                    InfoDialogBox.openInfo(Messages.message("domainDefinition.dta.attribute.default.title"),
                            dialogLayout, Messages.message("common.accept"), getHeight(), () -> {
                                internalEdition.cancelEdit();
                                // previousData is checked for null because isDefaultToChange does
                                // not consult it for new attributes.
                                presenter.save(data, (DomainTypeAttributeActions) action.getValue(),
                                        previousData == null ? null : previousData.getDefaultValue());
                            });
                } else {
                    internalEdition.cancelEdit();
                    presenter.save(data, DomainTypeAttributeActions.NO_CHANGES, null);
                }
                // Reloads the table from the presenter after the save has been started, or after
                // the dialog has been opened.
                refreshContainer();
            }
        }

        private int getHeight() {
            // The dialog is given 250 pixels when there is no earlier default and 350 otherwise,
            // since createAction lists more options when an old default exists.
            return previousData == null || previousData.getDefaultValue().isEmpty() ? 250 : 350;
        }

        private boolean isDefaultToChange(DomainTypeAttributeDto data) {
            // Each new attribute always goes through the dialog; an existing one does so only when
            // its default differs from the snapshot taken in editAction.
            return data.isNew() || !data.getDefaultValue().equals(previousData.getDefaultValue());
        }

        /**
         * NO_CHANGES is always the first and preselected option. A new attribute adds
         * ADD_NEW_DEFAULT. An existing one whose old default is empty adds set-for-empty and
         * set-to-all. If the old default is not empty, set-for-empty is offered only when the new
         * default is not empty, followed by the equal-to-old, empty-or-equal, all and not-equal
         * options.
         */
        public OptionGroup createAction(DomainTypeAttributeDto data) {
            OptionGroup actions = new OptionGroup(Messages.message("domainDefinition.dta.attribute.default.info"));
            actions.setStyleName("wrap-line");
            // Captions are rendered as HTML, which is why every value inserted into them goes
            // through normalize.
            actions.setHtmlContentAllowed(true);
            actions.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
            actions.addItem(DomainTypeAttributeActions.NO_CHANGES);
            actions.setItemCaption(DomainTypeAttributeActions.NO_CHANGES, DomainTypeAttributeActions.NO_CHANGES.getDescription());
            actions.setValue(DomainTypeAttributeActions.NO_CHANGES);
            if (data.isNew()) {
                actions.addItem(DomainTypeAttributeActions.ADD_NEW_DEFAULT);
                actions.setItemCaption(DomainTypeAttributeActions.ADD_NEW_DEFAULT, DomainTypeAttributeActions.ADD_NEW_DEFAULT.getDescription(normalize(data.getDefaultValue().getValue())));
            } else {
                if (previousData.getDefaultValue().isEmpty()) {
                    actions.addItem(DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY);
                    actions.setItemCaption(DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY, DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY.getDescription(normalize(data.getDefaultValue().getValue())));
                    actions.addItem(DomainTypeAttributeActions.SET_TO_ALL);
                    actions.setItemCaption(DomainTypeAttributeActions.SET_TO_ALL, DomainTypeAttributeActions.SET_TO_ALL.getDescription(normalize(data.getDefaultValue().getValue())));
                } else {
                    if (!data.getDefaultValue().isEmpty()) {
                        actions.addItem(DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY);
                        actions.setItemCaption(DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY, DomainTypeAttributeActions.SET_ONLY_FOR_EMPTY.getDescription(normalize(data.getDefaultValue().getValue())));
                    }
                    actions.addItem(DomainTypeAttributeActions.SET_ONLY_EQUAL_TO_OLD);
                    actions.setItemCaption(DomainTypeAttributeActions.SET_ONLY_EQUAL_TO_OLD, DomainTypeAttributeActions.SET_ONLY_EQUAL_TO_OLD.getDescription(normalize(data.getDefaultValue().getValue()), normalize(previousData.getDefaultValue().getValue())));
                    actions.addItem(DomainTypeAttributeActions.SET_EMPTY_OR_EQUAL_TO_OLD);
                    actions.setItemCaption(DomainTypeAttributeActions.SET_EMPTY_OR_EQUAL_TO_OLD, DomainTypeAttributeActions.SET_EMPTY_OR_EQUAL_TO_OLD.getDescription(normalize(data.getDefaultValue().getValue()), normalize(previousData.getDefaultValue().getValue())));
                    actions.addItem(DomainTypeAttributeActions.SET_TO_ALL);
                    actions.setItemCaption(DomainTypeAttributeActions.SET_TO_ALL, DomainTypeAttributeActions.SET_TO_ALL.getDescription(normalize(data.getDefaultValue().getValue())));
                    actions.addItem(DomainTypeAttributeActions.SET_NOT_EQUAL_TO_OLD);
                    actions.setItemCaption(DomainTypeAttributeActions.SET_NOT_EQUAL_TO_OLD, DomainTypeAttributeActions.SET_NOT_EQUAL_TO_OLD.getDescription(normalize(data.getDefaultValue().getValue()), normalize(previousData.getDefaultValue().getValue())));
                }
            }
            return actions;
        }

        private String normalize(String value) {
            // A null value is shown as two single quotes; any other value is HTML-escaped, so a
            // default such as "<b>" is shown literally as text instead of as markup.
            return value == null ? "''" : StringEscapeUtils.escapeHtml4(value);
        }

        @Override
        protected void cancelAction(DomainTypeAttributeDto data) {
            // Only existing beans are restored from the snapshot; a new bean needs no restoring
            // because cancelEdit removes its NEW_ID row.
            if (!data.isNew()) {
                data.copy(previousData);
            }
            cancelEdit();
        }

        @Override
        protected boolean isTextFieldProperty(Object propertyId, DomainTypeAttributeDto data) {
            // Only code and name are plain text fields; value, typeSysProd and groupName get the
            // combos from additionalFields, and any other property gets no extra field there.
            return propertyId.equals("code") || propertyId.equals("name");
        }

        @Override
        protected Field<?> additionalFields(Object propertyId) {
            if ("value".equals(propertyId)) {
                return defaultValueCombo();
            }
            if ("typeSysProd".equals(propertyId)) {
                return typeSysProdCombo();
            }
            if ("groupName".equals(propertyId)) {
                return groupCombo();
            }
            return null;
        }

        @Override
        public void cancelEdit() {
            this.currentlyEdited = null;
            // Removes the placeholder row of an unsaved new attribute if there is one, so
            // cancelling a new row leaves no empty line behind.
            container.removeItem(AbstractModelElementDto.NEW_ID);
            table.refreshRowCache();
            refreshReorderBtn();
            // Page length is recalculated because the row count may have shrunk with the removed
            // placeholder.
            setPageLength(table);
        }

        private Field<?> defaultValueCombo() {
            List<String> values = presenter.getFunParamList();
            String value = currentlyEdited.getValue();
            // The current value is added when the presenter's list lacks it, so the combo can
            // still show a value typed in before.
            if (value != null && !values.contains(value)) {
                values.add(value);
            }
            final FunParConstComboBox valueCombo = new FunParConstComboBox(values);
            // Each newly selected value is added to the combo's own container, so values typed by
            // the user stay selectable.
            valueCombo.addValueChangeListener(new Property.ValueChangeListener() {
                private static final long serialVersionUID = -5014868459187208401L;

                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    ((FunParConstContainer) valueCombo.getContainerDataSource()).add((String) event.getProperty().getValue());
                }
            });
            return valueCombo;
        }

        private Field<?> typeSysProdCombo() {
            ComboBox comboField = comboBox();
            // The list of system product types is fixed at STRING, CODE and NUMBER.
            for (String type : getTypesOfSysProd()) {
                comboField.addItem(type);
            }
            return comboField;
        }

        private Field<?> groupCombo() {
            ComboBox comboField = comboBox();
            // An empty group is allowed, and typing a new group name creates it; the existing
            // names come sorted from getExistedGroup.
            comboField.setNullSelectionAllowed(true);
            comboField.setNewItemsAllowed(true);
            for (String group : getExistedGroup()) {
                comboField.addItem(group);
            }
            return comboField;
        }

        // [0]: order of the given group (next free one if the group has no other attributes),
        // [1]: number of other attributes in that group
        private int[] getGroupOrder(String groupName, String attrCode) {
            // All rows loaded in the container are scanned. With group orders 1, 2 and 3 and a new
            // group "X", nothing matches, so the result becomes {4, 0}. With an empty container
            // the result stays {0, 0}. The attribute's own row is skipped by its code, and
            // StringUtils.equals makes null group names match each other.
            int[] result = new int[2];
            int maxOrder = -1;
            for (Integer id : container.getItemIds()) {
                DomainTypeAttributeDto dto = container.getItem(id).getBean();
                if (dto.getGroupOrder() > maxOrder) {
                    maxOrder = dto.getGroupOrder();
                }
                if (StringUtils.equals(dto.getGroupName(), groupName) && !StringUtils.equals(dto.getCode(), attrCode)) {
                    result[0] = dto.getGroupOrder();
                    result[1]++;
                }
            }
            if (result[0] == 0 && maxOrder != -1) {
                result[0] = maxOrder + 1;
            }
            return result;
        }

        private Set<String> getExistedGroup() {
            // The TreeSet sorts names and collapses duplicates; blank names are left out, so the
            // group combo offers each non-blank group once.
            Set<String> result = new TreeSet<>();
            for (Integer id : container.getItemIds()) {
                DomainTypeAttributeDto dto = container.getItem(id).getBean();
                if (StringUtils.isNotBlank(dto.getGroupName())) {
                    result.add(dto.getGroupName());
                }
            }
            return result;
        }

        private List<String> getTypesOfSysProd() {
            List<String> types = new ArrayList<String>();
            types.add("STRING");
            types.add("CODE");
            types.add("NUMBER");
            return types;
        }

        @Override
        protected boolean isValid(DomainTypeAttributeDto data, Validator validator) {
            // The presenter's uniqueness query runs only when the base validation has already
            // passed.
            return super.isValid(data, validator) && isValid(data);
        }

        private boolean isValid(DomainTypeAttributeDto data) {
            // The code is checked for uniqueness within the attribute's type, and the attribute's
            // own id is passed along with the type id and the code.
            boolean uniqueCode = presenter.isUniqueCodeInAttribute(data.getTypeId(), data.getCode(), data.getId());
            if (uniqueCode) {
                return true;
            }
            // On a duplicate code, the code edit field has its own validation indicator hidden and
            // gets a UserError, so only the duplicate message is shown.
            Field<?> field = editionFields.get("code");
            ((FieldWithIndicator) field).setValidationVisible(false);
            ((FieldWithIndicator) field).setComponentError(new UserError(Messages.message("common.duplicatedCode")));
            return false;
        }

        @Override
        protected void editRemoveButtons(final DomainTypeAttributeDto data, HorizontalLayout container) {
            // The erase button is added after the base class's edit and remove buttons in each
            // row's action cell.
            super.editRemoveButtons(data, container);
            final Button eraseAttributeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.ERASER);
            eraseAttributeButton.setDescription(Messages.message("domainDefinition.dta.attribute.erase"));
            eraseAttributeButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    LOGGER.debug("btn erase pressed");
                    // Erasing is refused while any element holding this attribute is in an open
                    // session; otherwise the user confirms with the count of affected elements,
                    // and the count returned by eraseAttribute is shown.
                    List<DomainElementInfo> edited = presenter.getElementsInOpenSession(data.getId());
                    if (edited.isEmpty()) {
                        edited = presenter.getElementsAttr(data.getId());
                        DialogBox.openConfirm(Messages.message("domainDefinition.dta.attribute.erase.confirm"),
                                Messages.message("domainDefinition.dta.attribute.erase.info", edited.size()),
                                result -> {
                                    if (result) {
                                        int howMany = presenter.eraseAttribute(data);
                                        Notification.show(Messages.message("domainDefinition.dta.attribute.erase.result", howMany));
                                    }
                                });
                    } else {
                        Set<String> sessions = new TreeSet<>();
                        for (DomainElementInfo element : edited) {
                            // Session strings are split on commas without trimming, and the
                            // TreeSet removes repeats. For example, "s1,s2" and "s2,s3" give [s1,
                            // s2, s3].
                            String[] tmpSession = element.getSessions().split(",");
                            Collections.addAll(sessions, tmpSession);
                        }
                        InfoDialogBox.openInfo(Messages.message("domainDefinition.dta.attribute.erase.title"),
                                Messages.message("domainDefinition.dta.attribute.erase.message", edited.size(), sessions.toString()),
                                null);
                    }
                }
            });
            container.addComponent(eraseAttributeButton);
        }
    }

    @Override
    protected String getPropertyKey() {
        // The fixed key this component returns from getPropertyKey for its attribute table.
        return "DOMAIN_TYPE_ATTR";
    }
}
