/*
 * Shows an entity's dynamic extra attributes in a collapsible section holding one table that
 * switches between a read view and an edit view. The constructor copies the DTO's extra attributes
 * into a working list, then the table is built from that list and wrapped in an accordion section
 * with add, save and edit/cancel buttons. Read mode fills plain string rows with a clickable value
 * cell and a clipboard button. Edit mode gives each row a buffered bean field group, kept in the
 * binders list, with text fields, combo boxes and a remove button. Save commits every binder,
 * checks that codes are unique and hands the bound beans to the presenter. Every mode switch
 * clears the binders and rebuilds the table from scratch.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.event.LayoutEvents;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
import com.vaadin.server.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.validator.DomainElementValidator;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractSectionElementComponent;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.BinderUtils;
import pl.dormezo.mpp.util.ui.ClipboardUtils;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.field.FunParConstComboBox;

/**
 * Komponent zakładki z informacjami o dynamicznych atrybutach encji.
 *
 */
public class DomainElementExtraAttrComponent extends AbstractSectionElementComponent {
    public static final String ID = "extraAttr";

    private static final long serialVersionUID = 7028678294080425418L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainElementExtraAttrComponent.class);

    /**
     * Property id of the read-mode column that holds the clipboard button layout. It also picks
     * the Layout type and the empty header in createColumnRead.
     */
    private static final String CLONE_ACTION = "cloneAction";
    /**
     * Column order in each mode. The edit order must match the positional cell array in
     * writeableRow, because Table.addItem(Object[], id) fills cells by position.
     */
    private static final String[] COMMON_COLUMNS_READ = new String[] {"code", "name", "type", "value", CLONE_ACTION};
    private static final String[] COMMON_COLUMNS_EDIT = new String[] {"code", "name", "type", "value", "x"};

    /**
     * Working objects made from the DTO's extra attributes. Edit-mode fields are bound to these
     * objects, and added rows are appended here. It is rebuilt from the DTO when edit mode ends.
     */
    private transient List<DomainElementExtraAttrDto> attributes;
    private transient DomainElementDto dto;

    /**
     * One buffered field group per edit-mode row, in creation order. isValid and getAttributes
     * walk this list, so it is cleared whenever the table is rebuilt.
     */
    private List<BeanFieldGroup<DomainElementExtraAttrDto>> binders = new ArrayList<>();
    /**
     * False means read mode. Only editableToogle flips it.
     */
    private boolean editable = false;

    /** Przycisk startuje tryb edycji lub powoduje wyjście z niego (rollback) */
    private Button editCancel;
    private Button addBtn;
    private Button saveBtn;

    /**
     * Validation text for an over-long name, shared by all rows. It stays null until initMessage
     * first builds it and is then reused.
     */
    private String message;

    /**
     * The working list is filled before init(null) runs, so the table and section title built from
     * it see the DTO's attributes.
     */
    DomainElementExtraAttrComponent(DomainElementPresenter presenter, DomainElementDto dto) {
        super(presenter, null);
        addStyleName("domain-element-section");
        this.dto = dto;
        reloadAttributes();
        init(null);
    }

    /**
     * Ustawia dostępność akcji edytowania/anulowania w zależności od aktualizacji komórki
     * @param buttonsEnable czy dostępne
     */
    void changeActionStatus(boolean buttonsEnable) {
        // In edit mode this button acts as cancel and must stay usable, so outside requests change
        // it only in read mode.
        if(!editable) {
            editCancel.setEnabled(buttonsEnable);
        }
    }

    public void close() {
        section.closeWithoutMaximized();
    }

    public void open() {
        section.open();
    }

    public void restore() {
        section.openWithoutMaximized();
    }

    /**
     * Przeładowuje aktualna liste atrybutów dynamicznych wynikających z DTO.
     */
    private void reloadAttributes() {
        // A new list is built on every call, so edits and added or removed rows from a discarded
        // edit session do not carry over.
        attributes = new ArrayList<>();
        for(DomainElementExtraAttrDto attr : dto.getExtraAttributes()) {
            attributes.add(new DomainElementExtraAttrDto(attr));
        }
    }

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    @Override
    protected void initBody() {
        // Margins are removed and the table is placed in mainLayout before initSection wraps
        // mainLayout in the accordion section.
        changeLayoutProperties();
        mainLayout.addComponent(createTable());

        initSection();
    }

    @Override
    protected void initSection() {
        // The title is computed once here, so later adds or removes do not change the count it
        // shows.
        section = new AccordionSection(mainLayout, getSectionTitle(), true);
        addSectionButtons();
    }

    private String getSectionTitle() {
        StringBuilder title = new StringBuilder(Messages.message("domain.view.extraAttributes.title"));
        // With three attributes the title gets the suffix " [3]". Without a list, only the plain
        // title is shown.
        if(attributes != null) {
            title.append(" [").append(attributes.size()).append("]");
        }
        return title.toString();
    }

    private void addSectionButtons() {
        // Buttons are added in the order add, save, edit/cancel.
        section.addSectionButton(createAddButton());
        section.addSectionButton(createSaveButton());
        section.addSectionButton(createEditButton());
    }

    private Button createAddButton() {
        addBtn = RedesignedComponentsFactory.mppButton(Messages.message("common.add"));
        addBtn.setDescription(addBtn.getCaption());
        addBtn.setIcon(VaadinIcons.PLUS);
        // Add is hidden until edit mode starts. Its enabled state depends only on the write-right
        // check made here, once.
        addBtn.setVisible(false);
        addBtn.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        addBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            LOGGER.debug("btn add pressed");
            // The new bean also goes into attributes so that checkIfUnique sees it. writeableRow
            // registers its binder so that save includes it.
            attributes.add(new DomainElementExtraAttrDto());
            // The new row's item id follows the last row's id, so with rows 0 to 2 shown the new
            // row gets id 3, and ids stay distinct after a removal. The remove button later removes
            // that same id.
            writeableRow(attributes.get(attributes.size() - 1), table, table.size() == 0 ? 0 : (Integer) table.lastItemId() + 1);
        });
        return addBtn;
    }

    private Button createEditButton() {
        editCancel = RedesignedComponentsFactory.mppButton(Messages.message("common.edit"));
        editCancel.setDescription(editCancel.getCaption());
        editCancel.setIcon(VaadinIcons.PENCIL);
        editCancel.addClickListener((Button.ClickListener & Serializable) event -> {
            LOGGER.debug("btn edit pressed");
            editableToogle();
        });
        // Edit is hidden when edition is disabled on the DTO or the presenter reports no write
        // access, so the component can then never enter edit mode.
        editCancel.setVisible(!dto.isEditionDisable() && ((DomainElementPresenter) presenter).isWriteAccess());
        return editCancel;
    }

    /**
     * Stworzenie przycisku 'Zapisz' - przycisk widoczny tylko w trybie edycji
     */
    private Button createSaveButton() {
        saveBtn = RedesignedComponentsFactory.mppButton(Messages.message("common.save"));
        saveBtn.setDescription(saveBtn.getCaption());
        saveBtn.setIcon(FontAwesome.SAVE);
        saveBtn.addStyleName("select-action");
        saveBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            LOGGER.debug("btn save pressed");
            // The save goes ahead only if every binder commits and all codes are unique. Otherwise
            // the component stays in edit mode with the entered values kept.
            if(isValid()) {
                ((DomainElementPresenter) presenter).modifyExtraAttr(dto, getAttributes());
                editableToogle();
            }
        });
        saveBtn.setVisible(false);
        return saveBtn;
    }

    /**
     * Zwraca listę atrybutów dodanych w tabeli.
     */
    private List<DomainElementExtraAttrDto> getAttributes() {
        // Order follows the binders list, which is row creation order with removed rows dropped.
        List<DomainElementExtraAttrDto> attrs = new ArrayList<>();
        for(BeanFieldGroup<DomainElementExtraAttrDto> binder : binders) {
            attrs.add(binder.getItemDataSource().getBean());
        }
        return attrs;
    }

    /**
     * Sprawdza poprawność wprowadzonych danych do tabeli, o ile formularz edycji jest włączony.
     */
    private boolean isValid() {
        // Validation is made visible only while committing and hidden again on success. The first
        // failing binder stops the loop with a notification, so later rows are not committed.
        // Committing writes the buffered field values into the beans, which is why the uniqueness
        // check runs after this loop.
        for(BeanFieldGroup<DomainElementExtraAttrDto> binder : binders) {
            try {
                BinderUtils.setValidationVisible(true, binder);
                binder.commit();

                BinderUtils.setValidationVisible(false, binder);
            } catch (FieldGroup.CommitException e) {
                LOGGER.error("validation error", e);
                BinderUtils.showValidationErrorNotification();
                return false;
            }
        }
        return checkIfUnique();
    }

    private void changeLayoutProperties() {
        // With no margin or spacing, the table fills the section body.
        mainLayout.setMargin(false);
        mainLayout.setSpacing(false);
    }

    /**
     * Przelącznik pomiędzy trybem edycji a wyświetlania informacji, wraz z resetowaniem informacji podczas wyłączana
     * trybu edycji
     */
    private void editableToogle() {
        // Flips the mode and then drops all binders and components, because the whole table is
        // rebuilt for the new mode.
        editable = !editable;
        binders.clear();
        mainLayout.removeAllComponents();
        if (editable) {
            resetEdit(Messages.message("common.cancel"), VaadinIcons.ROTATE_LEFT);
            editCancel.addStyleName("cancel-action");
            saveBtn.setVisible(true);
            addBtn.setVisible(true);
        } else {
            saveBtn.setVisible(false);
            addBtn.setVisible(false);
            resetEdit(Messages.message("common.edit"), VaadinIcons.PENCIL);
            editCancel.removeStyleName("cancel-action");
            // Leaving edit mode reloads the list before createTable, so unsaved edits and added
            // rows disappear. This holds after a save as well, which rebuilds from the DTO.
            reloadAttributes();
        }
        mainLayout.addComponent(createTable());
        // The presenter is told the new mode only after the new table is in place.
        presenter.editionStatus(editable);
    }

    private void resetEdit(String message, FontIcon icon) {
        editCancel.setCaption(message);
        editCancel.setDescription(message);
        editCancel.setIcon(icon);
    }

    private boolean checkIfUnique() {
        // Each repeat of an earlier code is reported once per repeat. For the codes a, b, a, a,
        // the third entry appends "a" and the fourth appends ",a", so the message lists "a,a".
        Set<String> uniqueOccurance = new HashSet<>();
        StringBuilder duplicates = new StringBuilder();
        for (DomainElementExtraAttrDto attribute : attributes) {
            if (uniqueOccurance.contains(attribute.getCode())) {
                if (duplicates.length() != 0) {
                    duplicates.append(",");
                }
                duplicates.append(attribute.getCode());
            }
            uniqueOccurance.add(attribute.getCode());
        }
        if (duplicates.length() > 0) {
            Notification.show(Messages.message("common.error"), Messages.message("dov.attributes.dynamicAttributesDuplicated", duplicates.toString()), Notification.Type.ERROR_MESSAGE);
            return false;
        }
        return true;
    }


    /* Tabelka edycji i podglądu */

    /**
     * Metoda tworząca tabelkę z danymi atrybutów, niezależna od trybu edycji.
     */
    private Component createTable() {
        // Each rebuild replaces the shared table field. writeableRow, the remove listener and the
        // add button all act on whatever table is current.
        table = new Table();
        table.setColumnReorderingAllowed(false);
        table.setColumnCollapsingAllowed(false);
        table.setNullSelectionAllowed(false);
        table.setSelectable(true);
        table.setImmediate(true);
        table.setSizeFull();
        if(editable) {
            table.addStyleName("edit-mode");
        }
        createColumn();
        createBody();

        // A page length of 0 shows every row, with no inner scrolling.
        table.setPageLength(0);
        return table;
    }

    /**
     * Tworzy ciało tabeli z atrybutami, wg trybu.
     */
    private void createBody() {
        // In edit mode the row index is the item id, giving ids 0 to n-1. The add button continues
        // from these with lastItemId + 1.
        int index = 0;
        for (DomainElementExtraAttrDto attr : attributes) {
            if (editable) {
                writeableRow(attr, table, index);
            } else {
                readOnlyRow(attr, table);
            }
            index ++;
        }

        if(!editable) {
            // Read mode only: a value cell whose string starts with "$" gets the "cascade-cell"
            // style. For example, "$f calc" is styled and "abc" is not. Item ids are cast to
            // Integer here.
            table.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (source, itemId, propertyId) -> {
                if("value".equals(propertyId)) {
                    int itemIndex = (Integer) itemId;
                    String value = (String) table.getItem(itemIndex).getItemProperty(propertyId).getValue();
                    if(value != null && value.startsWith("$")) {
                        return "cascade-cell";
                    }
                }
                return null;
            });
        }
    }

    /**
     * Tworzy kolumny w zależności od trybu.
     */
    private void createColumn() {
        if (editable) {
            createColumnEdit();
        } else {
            createColumnRead();
        }
    }

    /**
     * Tworzy kolumny w tabeli dla trybu edycji.
     */
    private void createColumnEdit() {
        for (String element : COMMON_COLUMNS_EDIT) {
            // Each column's type comes from getFieldType. For example, code and name hold Layout
            // because setField wraps their text fields in a HorizontalLayout.
            table.addContainerProperty(element, getFieldType(element), null);
            table.setColumnHeader(element, Messages.message("common.column." + element).toUpperCase());
            setSize(element);
        }
        // Centres the column holding each row's remove button.
        table.setColumnAlignment("x", Table.Align.CENTER);
    }

    /**
     * Tworzy kolumny w tabeli dla trybu wyświetlania informacji.
     */
    private void createColumnRead() {
        for (String element : COMMON_COLUMNS_READ) {
            boolean extraActionColumn = CLONE_ACTION.equals(element);
            // The clone column stores a Layout component, and every other column stores a String.
            table.addContainerProperty(element, extraActionColumn ? Layout.class : String.class, null);
            table.setColumnHeader(element, extraActionColumn ? "" : Messages.message("common.column." + element).toUpperCase());
            setSize(element);
        }
        // The generated column takes over how the value column is displayed. The generator still
        // reads the stored string from the item property.
        table.addGeneratedColumn("value", new FunParViewColumnGenerator());
    }

    private void setSize(String column) {
        // Widths are in pixels, and the value column takes all remaining width. Any column name
        // without a case here throws, so a new entry in the column arrays needs a matching case.
        switch (column) {
            case "code":
                table.setColumnWidth("code", 150);
                break;
            case "name":
                table.setColumnWidth("name", 200);
                break;
            case "type":
                table.setColumnWidth("type", 200);
                break;
            case "value":
                table.setColumnExpandRatio("value", 1);
                break;
            case "x":
            case CLONE_ACTION:
                table.setColumnWidth("x", 59);
                break;
            default:
                throw new HyperonRuntimeException("unknown column:" + column);
        }
    }

    /**
     * Tworzy wiersz tabelki dla trybu podglądu.
     * @param dto
     *            obiekt dla wiersza
     * @param table
     *            tabela
     */
    private void readOnlyRow(DomainElementExtraAttrDto dto, Table table) {
        // The row id is left to the container here, unlike edit mode, where the row index is
        // passed in.
        Object item = table.addItem();
        table.getContainerProperty(item, "code").setValue(dto.getCode());
        table.getContainerProperty(item, "name").setValue(dto.getName());
        table.getContainerProperty(item, "type").setValue(dto.getType());
        table.getContainerProperty(item, "value").setValue(dto.getValue());
        // The clipboard button copies the parsed value rather than the raw one, so "$f abc" copies
        // " abc".
        table.getContainerProperty(item, CLONE_ACTION).setValue(createCloneButtonLayout(parseValue(dto.getValue())));
    }

    /**
     * Parsuje wartość atrybutu, który jest parametrem funkcji.
     */
    private String parseValue(String unparsedValue) {
        // For a value starting with "$" and holding a space, everything before the first space is
        // dropped and the space itself is kept, e.g. "$f abc" becomes " abc". Other values, e.g. the
        // literal "$100", and null, are returned unchanged.
        return unparsedValue != null && unparsedValue.startsWith("$") && unparsedValue.contains(" ") ? unparsedValue.substring(unparsedValue.indexOf(" ")) : unparsedValue;
    }

    /**
     * Przycisk do kopiowaia wartości wiersza tabeli, tworzy layout na którym buduje przycisk do kopiowania.
     * @param value wartość do przycisku
     * @return layout z guzikiem.
     */
    private Layout createCloneButtonLayout(final String value){
        Layout layout = new HorizontalLayout();
        // ClipboardUtils places the button inside the given layout and returns it, so it can be
        // styled here.
        ClipboardButton clipboardButton = ClipboardUtils.addCopyToClipboardButton(layout, value, true);
        clipboardButton.addStyleName("clipboard-table");
        clipboardButton.setDescription(Messages.message("common.clipboard.button.description", Messages.message("common.clipboard.domain.description")));
        return layout;
    }

    /**
     * Tworzy wiersz tabelki dla trybu edycji.
     * @param dto obiekt dla wiersza
     * @param table tabela
     * @param index indeks wiersza
     */
    private void writeableRow(DomainElementExtraAttrDto dto, Table table, int index) {
        // Buffered, so typed values stay in the fields until commit in isValid. Leaving edit mode
        // without saving discards them, because the binders are simply cleared.
        BeanFieldGroup<DomainElementExtraAttrDto> binder = new BeanFieldGroup<>(DomainElementExtraAttrDto.class);
        binder.setBuffered(true);
        // preCommit runs before any value reaches the bean. Throwing CommitException aborts this
        // binder's commit, which makes isValid return false.
        binder.addCommitHandler(new FieldGroup.CommitHandler() {
            private static final long serialVersionUID = 950817983160034126L;

            @Override
            public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
                Field<?> field = commitEvent.getFieldBinder().getField("name");
                // A name of 256 characters fails and one of 255 passes. A null name is accepted,
                // and success clears any earlier error on the field.
                if (field.getValue() != null && ((String) field.getValue()).length() > 255) {
                    initMessage();
                    ((TextField) field).setValidationVisible(true);
                    ((TextField) field).setComponentError(new UserError(message));
                    ((TextField) field).setValidationVisible(false);
                    throw new FieldGroup.CommitException(message);
                } else {
                    ((TextField) field).setComponentError(null);
                }

                field = commitEvent.getFieldBinder().getField("code");
                // Whether a code counts as empty is decided by DomainElementValidator. The field's
                // error text comes from the validator, not from the shared message.
                if (DomainElementValidator.isEmptyCode((String) field.getValue())) {
                    ((TextField) field).setValidationVisible(true);
                    ((TextField) field).setComponentError(new UserError(DomainElementValidator.getEmptyCodeMsg(pl.dormezo.mpp.utils.Messages.message("domainElement.code"))));
                    ((TextField) field).setValidationVisible(false);
                    throw new FieldGroup.CommitException(message);
                } else {
                    ((TextField) field).setComponentError(null);
                }
            }

            // Built once and cached in the outer message field. The {min} and {max} placeholders
            // become 1 and 255.
            private void initMessage() {
                if(message == null) {
                    message = Messages.validationMessage("common.incorrectName");
                    message = message.replace("{min}", "1");
                    message = message.replace("{max}", "255");
                }
            }

            @Override
            public void postCommit(FieldGroup.CommitEvent commitEvent) { }
        });
        // The binder is registered before the row is added, so save and validation include it. The
        // bean is set after the commit handler is in place.
        binders.add(binder);
        binder.setItemDataSource(dto);
        // Cells follow COMMON_COLUMNS_EDIT order: code, name, type, value, remove button. The
        // index becomes the row's item id and is stored in the remove button's data.
        Object item = table.addItem(new Object[]{setField(binder, "code"), setField(binder, "name"),
                setCombo(binder, "type"), setValueCombo(binder), setButton(binder, index)}, index);
        // Each new row is selected, so after a rebuild or an add the last row built is the
        // selected one.
        table.select(item);
    }

    /**
     * Tworzy combobox wartości parametru funkcji.
     */
    private FunParConstComboBox setValueCombo(BeanFieldGroup<DomainElementExtraAttrDto> binder) {
        // The current value is added to the presenter's list when it is missing, so the combo can
        // show a value outside the dictionary.
        List<String> values = ((DomainElementPresenter) presenter).getFuncParamDictionaryType();
        String value = binder.getItemDataSource().getBean().getValue();
        if (value != null && !values.contains(value)) {
            values.add(value);
        }
        FunParConstComboBox field = new FunParConstComboBox(values);
        field.setCaption("value");
        binder.bind(field, "value");
        return field;
    }

    private Button setButton(BeanFieldGroup<?> binder, int index) {
        // The button carries its row's item id and binder, which RemoveButtonListener reads back
        // to remove exactly that row.
        Button removeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
        removeButton.setData(new DataRemove(index, binder));
        removeButton.addClickListener(new RemoveButtonListener());
        return removeButton;
    }

    /**
     * Code and name report Layout because setField wraps their fields. Any unknown column falls
     * back to TextField.
     */
    private Class<?> getFieldType(String column) {
        switch (column) {
            case "type":
                return ComboBox.class;
            case "x":
                return Button.class;
            case "value":
                return FunParConstComboBox.class;
            case "code":
            case "name":
                return Layout.class;
            default:
                return TextField.class;
        }
    }

    private Component setField(BeanFieldGroup<?> binder, String column) {
        // Code and name are wrapped in a full-size layout. Validation starts hidden, so errors
        // appear only when isValid commits on save.
        if (column.equals("code") || column.equals("name")) {
            HorizontalLayout fieldLayout = new HorizontalLayout();
            fieldLayout.setSizeFull();
            TextField field = createTextField(binder, column);
            BinderUtils.setValidationVisible(false, binder);
            fieldLayout.addComponent(field);
            return fieldLayout;
        } else {
            return createTextField(binder, column);
        }
    }

    private TextField createTextField(BeanFieldGroup<?> binder, String column) {
        TextField field = BinderUtils.createTextField(binder, column);
        field.setSizeFull();
        // A null bean value shows as an empty field instead of a text for null.
        field.setNullRepresentation("");
        return field;
    }

    /* ComboBox */

    private ComboBox setCombo(BeanFieldGroup<?> binder, String column) {
        return (ComboBox) createComboBox(binder, column, getComboBoxValues(column));
    }

    private <T> Field<?> createComboBox(BeanFieldGroup<?> binder, String property, T[] values) {
        ComboBox field = new ComboBox();
        // Null selection is allowed, so the type can be cleared. Each option is its own item id,
        // and its caption is its toString.
        field.setNullSelectionAllowed(true);
        field.setSizeFull();
        field.setImmediate(true);

        for (T option : values) {
            field.addItem(option);
            field.setItemCaption(option, option.toString());
        }

        binder.bind(field, property);
        return field;
    }

    private Object[] getComboBoxValues(String column) {
        if (column.equals("type")) {
            // The fixed list of types offered for the type column.
            return new Object[] {"string", "integer", "number", "date", "boolean"};
        }
        return null;
    }

    /* Buttons */

    private final class RemoveButtonListener implements Button.ClickListener {
        private static final long serialVersionUID = 3819689310099729091L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            LOGGER.debug("btn remove pressed");
            DataRemove data = (DataRemove) event.getButton().getData();
            table.removeItem(data.getIndex());
            binders.remove(data.getBinder());
            attributes.remove(data.getBinder().getItemDataSource().getBean());
        }
    }

    /**
     * Generator kolumn dla kolumny z parametrem lub funkcją - koluma wyświetlania form użycia atrybutów.
     *
     */
    private final class FunParViewColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // Handles only the value column, and returns an empty string when the stored value is
            // null.
            if (!"value".equals(columnId)) {
                return null;
            }
            String value = (String) source.getItem(itemId).getItemProperty(columnId).getValue();

            if (value == null) {
                return "";
            }

            HorizontalLayout cell = new HorizontalLayout();
            cell.setSpacing(true);
            Label label = new Label(value);
            cell.addComponent(label);
            cell.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            // Only "$" values that contain a space become clickable. For example, "$f calc" opens
            // the function "calc" and "$p rate" opens the parameter "rate", while "$100" stays
            // plain text.
            if (value.startsWith("$") && value.contains(" ")) {
                cell.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> {
                    // Values starting with "$f" link to a function, other "$" values with a space
                    // to a parameter. The code is the text after the first space, trimmed.
                    DomainObjectTypeAttributeValueType type = value.startsWith("$f") ?
                            DomainObjectTypeAttributeValueType.FUNCTION : DomainObjectTypeAttributeValueType.PARAMETER;
                    String code = value.substring(value.indexOf(" "));
                    ((DomainElementPresenter) presenter).navigateToAttributeRef(type, code.trim());
                });
            }

            return cell;
        }
    }

    /**
     * pomocnicza klasa do pobierania danych o akcji usuwania danego atrybutu dynamicznego
     *
     */
    class DataRemove {
        /**
         * The table item id of the row, set from the row index when the row is built.
         */
        private int index;
        private BeanFieldGroup<?> binder;

        DataRemove(int index, BeanFieldGroup<?> binder) {
            this.index = index;
            this.binder = binder;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public BeanFieldGroup<?> getBinder() {
            return binder;
        }

        public void setBinder(BeanFieldGroup<?> binder) {
            this.binder = binder;
        }
    }

}
