/*
 * Shows a function's formal arguments in a Vaadin grid, either as plain read-only columns or, in
 * edit mode, as per-row name, type and class editors plus a remove button. Each row is keyed by
 * its ArgumentGridDto id. One Binder per id, created only in edit mode, writes editor changes into
 * the DTO, and one RowComponentHolder per id caches the editors so re-rendering a row reuses them
 * instead of binding again. Additions arrive from the owning FunctionArgumentsComponent through
 * addArgument, and removals start here and are reported back to it.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DescriptionGenerator;
import com.vaadin.ui.Grid;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.ui.Messages;

class ArgumentGrid extends Grid<ArgumentGridDto> {

    /**
     * Reference value for the built-in context argument: a row whose argument equals it gets
     * disabled editors, a fixed SPECIFIED_CLASS type and no remove button.
     */
    private static final FunctionFormalArgumentDto DEFAULT_IGNORED_CONTEXT = FunctionFormalArgumentDto.newDefaultContext();
    private transient FunctionArgumentsComponent component;
    /**
     * Editor cache per row, keyed by DTO id, filled lazily by the edit-mode cell renderers and
     * cleared for a row when that row is removed.
     */
    private transient Map<Integer, RowComponentHolder> idToComponentsMapping;
    /**
     * Binders per row, keyed by DTO id and only populated in edit mode, so in read-only mode
     * isValid has nothing to check and returns true.
     */
    private transient Map<Integer, Binder<ArgumentGridDto>> idToBinderMapping;
    private transient ListDataProvider<ArgumentGridDto> argumentsDataProvider;
    /**
     * The same list the data provider wraps, so appending to it makes a new row appear once
     * refreshAll runs.
     */
    private List<ArgumentGridDto> argumentDtos;
    private boolean readOnly;

    /**
     * Binders are created before the columns because the edit-mode editor factories fetch the
     * binder by id without a null check.
     */
    ArgumentGrid(FunctionArgumentsComponent component, List<ArgumentGridDto> dtos, boolean readOnly) {
        this.component = component;
        this.readOnly = readOnly;
        this.argumentDtos = dtos;
        idToBinderMapping = new HashMap<>();
        idToComponentsMapping = new HashMap<>();
        argumentsDataProvider = new ListDataProvider<>(dtos);
        this.setDataProvider(argumentsDataProvider);

        if (isInEditMode()) {
            argumentDtos.forEach(this::addNewBinding);
        }

        setBasicConfiguration();
        addColumns();
    }


    /**
     * setBean makes the binder write each valid field change straight into the DTO, and through it
     * into the wrapped formal argument.
     */
    private void addNewBinding(ArgumentGridDto dto) {
        Binder<ArgumentGridDto> binder = new Binder<>(ArgumentGridDto.class);
        binder.setBean(dto);
        idToBinderMapping.put(dto.getId(), binder);
    }

    private void setBasicConfiguration() {
        setSizeFull();
        // Fixes the visible height at four rows; more arguments scroll.
        setHeightByRows(4);
        addStyles();
    }

    private void addStyles() {
        addStyleName("hyperon-grid");
        if (isInEditMode()) {
            addStyleName("function-arg-grid-edit-mode");
        }
    }

    private void addColumns() {
        addNameColumn();
        addTypeColumn();
        addClassColumn();
        if (isInEditMode()) {
            addRemoveButtonColumn();
        }
    }

    /**
     * Read-only mode shows a plain text column. Edit mode shows a component column that returns
     * the row's cached text field or builds one on first render.
     */
    private void addNameColumn() {
        createBasicColumn(() -> addColumn(ArgumentGridDto::getName),
                () -> addComponentColumn((ValueProvider<ArgumentGridDto, TextField> & Serializable) item -> {
                    ArgumentGridDto dto = item;
                    RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                    if (Objects.isNull(componentHolder.getNameTextField())) {
                        return createNameTextField(dto, componentHolder);
                    } else {
                        return componentHolder.getNameTextField();
                    }
                }))
                .setMinimumWidth(70).setExpandRatio(2).setMinimumWidthFromContent(false)
                .setCaption(Messages.message("parametrization.functions.rhino.arguments.properties.name"))
                .setDescriptionGenerator(ArgumentGridDto::getName);
    }

    /**
     * The validator rejects an empty name with a localized message; it is checked when isValid
     * calls validate on this row's binder.
     */
    private TextField createNameTextField(ArgumentGridDto dto, RowComponentHolder componentHolder) {
        TextField nameTextField = new TextField();
        nameTextField.setSizeFull();
        if (DEFAULT_IGNORED_CONTEXT.equals(dto.getArgumentDto())) {
            nameTextField.setEnabled(false);
        }
        Binder<ArgumentGridDto> binder = idToBinderMapping.get(dto.getId());
        binder.forField(nameTextField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> !value.isEmpty(),
                        Messages.message("parametrization.functions.validation.arguments.empty.name"))
                .bind(ArgumentGridDto::getName, ArgumentGridDto::setName);
        componentHolder.setNameTextField(nameTextField);
        return nameTextField;
    }

    /**
     * Read-only mode shows the type through its localized enum message. Edit mode shows the row's
     * cached or newly built combo box.
     */
    private void addTypeColumn() {
        createBasicColumn(() -> addColumn(ArgumentGridDto::getDataType,
                (ValueProvider<FunctionArgumentDataType, String> & Serializable)
                        pl.dormezo.mpp.utils.Messages::enumMessage)
                .setWidth(130),
                () -> this.addComponentColumn((ValueProvider<ArgumentGridDto, ComboBox<FunctionArgumentDataType>> & Serializable) (item) -> {
                    ArgumentGridDto dto = item;
                    RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                    if (Objects.isNull(componentHolder.getTypeComboBox())) {
                        return createTypeComboBox(dto, componentHolder);
                    } else {
                        return componentHolder.getTypeComboBox();
                    }
                }).setWidth(150))
                .setCaption(Messages.message("parametrization.functions.rhino.arguments.properties.type"));
    }

    /**
     * The combo box lists every data type with localized captions and does not allow an empty
     * selection. The context argument shows SPECIFIED_CLASS and cannot be changed.
     */
    private ComboBox<FunctionArgumentDataType> createTypeComboBox(ArgumentGridDto dto, RowComponentHolder componentHolder) {
        ComboBox<FunctionArgumentDataType> comboBox = new ComboBox<>();
        comboBox.setSizeFull();
        comboBox.setItemCaptionGenerator((ItemCaptionGenerator<FunctionArgumentDataType> & Serializable) pl.dormezo.mpp.utils.Messages::enumMessage);
        comboBox.setItems(FunctionArgumentDataType.values());
        comboBox.setEmptySelectionAllowed(false);
        if (DEFAULT_IGNORED_CONTEXT.equals(dto.getArgumentDto())) {
            comboBox.setValue(FunctionArgumentDataType.SPECIFIED_CLASS);
            comboBox.setEnabled(false);
        }

        // Enables the class field only for SPECIFIED_CLASS or EXTERNAL_CLASS, so choosing OBJECT
        // disables it. The class field is null when its column has not rendered yet, hence the
        // check. The DTO's type is also set directly from the event.
        comboBox.addValueChangeListener((HasValue.ValueChangeListener<FunctionArgumentDataType> & Serializable) event -> {
            TextField classTextField = idToComponentsMapping.get(dto.getId()).getClassTextField();
            if (Objects.nonNull(classTextField)) {
                classTextField.setEnabled(FunctionArgumentDataType.SPECIFIED_CLASS == event.getValue() || FunctionArgumentDataType.EXTERNAL_CLASS == event.getValue());
            }
            dto.setDataType(event.getValue());
        });
        idToBinderMapping.get(dto.getId()).bind(comboBox, ArgumentGridDto::getDataType, ArgumentGridDto::setDataType);
        componentHolder.setTypeComboBox(comboBox);
        return comboBox;
    }

    private void addClassColumn() {
        createBasicColumn(() -> addColumn(ArgumentGridDto::getSpecifiedClassCanonicalName),
                () -> this.addComponentColumn((ValueProvider<ArgumentGridDto, TextField> & Serializable)
                        (item) -> {
                            ArgumentGridDto dto = item;
                            TextField classTextField;
                            RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                            if (Objects.isNull(componentHolder.getClassTextField())) {
                                classTextField = createClassTextField(dto, componentHolder);
                            } else {
                                classTextField = componentHolder.getClassTextField();
                            }
                            // Reads the DTO back into all of the row's bound fields each time the
                            // class cell renders, so the editors show the DTO's current values.
                            idToBinderMapping.get(dto.getId()).readBean(dto);
                            return classTextField;
                        }))
                .setExpandRatio(8)
                .setCaption(Messages.message("parametrization.functions.rhino.arguments.properties.className"))
                .setDescriptionGenerator(ArgumentGridDto::getSpecifiedClassCanonicalName);
    }

    /**
     * Starts enabled only when the current type takes a class name. The context row always stays
     * disabled, whatever its type.
     */
    private TextField createClassTextField(ArgumentGridDto dto, RowComponentHolder componentHolder) {
        TextField classTextField = new TextField();
        classTextField.setSizeFull();
        classTextField.setEnabled(FunctionArgumentDataType.SPECIFIED_CLASS == dto.getDataType()
                || FunctionArgumentDataType.EXTERNAL_CLASS == dto.getDataType());
        if (DEFAULT_IGNORED_CONTEXT.equals(dto.getArgumentDto())) {
            classTextField.setEnabled(false);
        }
        idToBinderMapping.get(dto.getId())
                .bind(classTextField, ArgumentGridDto::getSpecifiedClassCanonicalName,
                        ArgumentGridDto::setSpecifiedClassCanonicalName);
        componentHolder.setClassTextField(classTextField);
        return classTextField;
    }

    /**
     * Runs only the factory matching the readOnly flag, so edit-mode editors are never built for a
     * read-only grid.
     */
    private Column<ArgumentGridDto, ?> createBasicColumn(Supplier<Column<ArgumentGridDto, ?>> readOnlyColumnSupplier,
                                                         Supplier<Column<ArgumentGridDto, ?>> editModeColumnSupplier) {
        if (readOnly) {
            return readOnlyColumnSupplier.get();
        } else {
            return editModeColumnSupplier.get();
        }
    }

    /**
     * The context row renders a null component, which leaves its cell empty; every other row gets
     * its cached or newly built remove button.
     */
    private void addRemoveButtonColumn() {
        this.addComponentColumn((ValueProvider<ArgumentGridDto, Button> & Serializable)
                (item) -> {
                    ArgumentGridDto dto = item;
                    if (DEFAULT_IGNORED_CONTEXT.equals(dto.getArgumentDto())) {
                        return null;
                    } else {
                        RowComponentHolder componentHolder = getRowComponentHolder(dto.getId());
                        if (Objects.isNull(componentHolder.getDeleteButton())) {
                            return createDeleteButton(dto, componentHolder);
                        } else {
                            return componentHolder.getDeleteButton();
                        }
                    }
                })
                .setWidth(45).setDescriptionGenerator((DescriptionGenerator<ArgumentGridDto> & Serializable) item -> Messages.message("common.remove"));
    }

    private Button createDeleteButton(ArgumentGridDto dto, RowComponentHolder componentHolder) {
        Button button = new Button();
        button.setIcon(VaadinIcons.CLOSE);
        button.addStyleName("borderless");
        button.addStyleName("tiny");
        // After the removal, refreshAll redraws the grid so the row disappears.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            removeArgument(dto);
            argumentsDataProvider.refreshAll();
        });
        componentHolder.setDeleteButton(button);
        return button;
    }

    /**
     * Removal from the provider's backing list, which is argumentDtos, relies on ArgumentGridDto
     * equality, which compares the wrapped arguments. Dropping the binder keeps the removed row
     * out of isValid, and the owning component is told so that it removes the argument from its
     * own list.
     */
    private void removeArgument(ArgumentGridDto dto) {
        argumentsDataProvider.getItems().remove(dto);
        idToBinderMapping.remove(dto.getId());
        idToComponentsMapping.remove(dto.getId());
        component.removeArgument(dto.getArgumentDto());
    }

    /**
     * Returns the row's holder, creating an empty one on first use so the renderers can test each
     * cached editor for null.
     */
    private RowComponentHolder getRowComponentHolder(int dtoId) {
        idToComponentsMapping.computeIfAbsent(dtoId, integer -> new RowComponentHolder());
        return idToComponentsMapping.get(dtoId);
    }

    private boolean isInEditMode() {
        return !readOnly;
    }

    /**
     * Validates binders one by one in map order. On the first binder with errors it shows an error
     * notification and returns false. It returns true when no binder fails, including when there
     * are none.
     */
    boolean isValid() {
        for (Map.Entry<Integer, Binder<ArgumentGridDto>> entry : idToBinderMapping.entrySet()) {
            Binder<ArgumentGridDto> binder = entry.getValue();
            if (binder.validate().hasErrors()) {
                Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * The binder is registered before refreshAll so that the edit-mode renderers find it when they
     * draw the new row.
     */
    void addArgument(FunctionFormalArgumentDto formalArgumentDto) {
        ArgumentGridDto gridDto = new ArgumentGridDto(formalArgumentDto);
        argumentDtos.add(gridDto);
        if (isInEditMode()) {
            addNewBinding(gridDto);
        }
        argumentsDataProvider.refreshAll();
    }

    /**
     * Holds the editors built for one row; each field stays null until its column first renders
     * for that row.
     */
    private class RowComponentHolder {
        private TextField nameTextField;
        private ComboBox<FunctionArgumentDataType> typeComboBox;
        private TextField classTextField;
        private Button deleteButton;

        void setNameTextField(TextField nameTextField) {
            this.nameTextField = nameTextField;
        }

        void setTypeComboBox(ComboBox<FunctionArgumentDataType> typeComboBox) {
            this.typeComboBox = typeComboBox;
        }

        void setClassTextField(TextField classTextField) {
            this.classTextField = classTextField;
        }

        void setDeleteButton(Button deleteButton) {
            this.deleteButton = deleteButton;
        }

        TextField getNameTextField() {
            return nameTextField;
        }

        ComboBox<FunctionArgumentDataType> getTypeComboBox() {
            return typeComboBox;
        }

        TextField getClassTextField() {
            return classTextField;
        }

        Button getDeleteButton() {
            return deleteButton;
        }

        /**
         * Equality and hash code use the four component references, so two holders match only when
         * they hold the same editor instances.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RowComponentHolder that = (RowComponentHolder) o;
            return Objects.equals(nameTextField, that.nameTextField) &&
                    Objects.equals(typeComboBox, that.typeComboBox) &&
                    Objects.equals(classTextField, that.classTextField) &&
                    Objects.equals(deleteButton, that.deleteButton);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nameTextField, typeComboBox, classTextField, deleteButton);
        }
    }

    /**
     * Delegates to the inherited implementation unchanged; hashCode does the same.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
