/*
 * Shows a parameter's input and output levels in a Vaadin grid, either as plain read-only columns
 * or, in edit mode, as editor components in each row that are bound to the level objects. Each
 * ParameterLevelDto is mapped to a LevelDto row snapshot and gets an EditableComponentsHolder,
 * keyed by id plus temporary id, whose Binder writes edits straight into the level; cell
 * components are built lazily on first render and cached there. Structural changes (add, delete,
 * drag and drop, input/output switch) go to the parameter first, then to the holder map and the
 * grid's list, and end with refresh. isValid runs every holder's binder, and init must be called
 * once after construction before the grid is used.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextField;
import com.vaadin.ui.components.grid.GridRowDragger;
import com.vaadin.ui.components.grid.TargetDataProviderUpdater;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.runtime.helper.HyperonConstantsUtil;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Rows are LevelDto snapshots; which columns exist and whether rows can be dragged are fixed by
 * the edit mode read in the constructor, since nothing here rebuilds columns after init.
 */
public class LevelsGrid extends Grid<LevelsGrid.LevelDto> {

    /**
     * Upper bound on the grid height in rows; with more levels the grid keeps this height and the
     * rows scroll.
     */
    private static final int MAX_VISIBLE_LEVELS = 10;
    /**
     * Column id that lets the matcher logic find the reverse-matcher column to show or hide it;
     * only the edit-mode columns set this id.
     */
    private static final String REVERSE_COLUMN_NAME = "matcher_reverse";
    private static final String CENTER_STYLE = "v-align-center";

    /**
     * Copied from the view once in the constructor, like slaveParam; later changes in the view are
     * not seen by this grid.
     */
    private boolean editMode;
    private boolean slaveParam;
    private transient ParameterDetailsView view;
    /**
     * Fetched from the view once; every level lookup, count, move, conversion and deletion in this
     * class goes through it.
     */
    private transient ParameterDto parameter;
    /**
     * Built over the ArrayList from getLevels; several methods cast getItems() to List and insert
     * by index, so its backing collection must stay that mutable list.
     */
    private ListDataProvider<LevelDto> levelDataProvider;
    /**
     * One holder per level, owning its binder and cached cell components; it must be updated
     * whenever a level is added, removed or replaced by an input/output switch, or cells render
     * empty.
     */
    private transient Map<LevelIdentifier, EditableComponentsHolder<ParameterLevelDto>> identifierToComponentsMapping;

    /**
     * Only captures state from the view; no rows, holders or columns exist until init runs.
     */
    LevelsGrid(ParameterDetailsView view) {
        this.view = view;
        this.parameter = view.getParameter();
        this.editMode = view.isEdited();
        this.slaveParam = view.isSlaveParameter();
        this.identifierToComponentsMapping = new HashMap<>();
    }

    /**
     * Order matters: the data provider is set before createColumns because the read-only branch
     * scans its items for text/like matchers, and setGridProperties follows because it makes the
     * columns that exist at that point unsortable.
     */
    public void init() {
        this.setWidth(100, Unit.PERCENTAGE);
        this.setHeightByRows(getVisibleRowsCount());
        this.levelDataProvider = new ListDataProvider<>(getLevels());
        this.setDataProvider(levelDataProvider);
        createColumns();
        setGridProperties();
    }

    /**
     * Creates a holder for every level as a side effect of mapping, so the holder map and the row
     * list start with the same levels, in the order getAllLevels returns them.
     */
    private List<LevelDto> getLevels() {
        List<LevelDto> list = new ArrayList<>();
        for (ParameterLevelDto parameterLevelDto : parameter.getAllLevels()) {
            createHolder(parameterLevelDto);
            LevelDto map = map(parameterLevelDto);
            list.add(map);
        }
        return list;
    }

    /**
     * Clamps the level count to the range 1 to MAX_VISIBLE_LEVELS: 0 levels gives 1 row, 4 gives
     * 4, 15 gives 10.
     */
    private int getVisibleRowsCount() {
        int levelsCount = parameter.getAllLevels().size();
        if (levelsCount == 0) {
            return 1;
        }
        return levelsCount > MAX_VISIBLE_LEVELS ? MAX_VISIBLE_LEVELS : levelsCount;
    }

    /**
     * Copies a level into a detached row snapshot; the kind is stored as the localized
     * abbreviation text that isInLevel later compares against. Binder edits go into the
     * ParameterLevelDto, so these snapshot fields keep their mapped values.
     */
    private LevelDto map(ParameterLevelDto dto) {

        LevelDto levelDto = new LevelDto();
        levelDto.levelType = getLevelTypeStringValue(dto instanceof InputLevelDto);
        levelDto.code = dto.getCode();
        levelDto.label = dto.getLabel();
        levelDto.valueType = dto.getType();
        levelDto.id = dto.getId();
        levelDto.tmpId = dto.getNewTmpId();

        if (dto instanceof InputLevelDto) {
            InputLevelDto inputLevel = (InputLevelDto) dto;
            levelDto.source = inputLevel.getSource();
            levelDto.matcher = inputLevel.getMatcher();
            levelDto.reverseMatcher = inputLevel.isReverseMatcher();
            levelDto.union = inputLevel.isUnion();
        } else {
            OutputLevelDto outputLevel = (OutputLevelDto) dto;
            levelDto.external = outputLevel.isExternal();
            levelDto.array = outputLevel.isArray();
        }
        return levelDto;
    }

    /**
     * The insert index comes from the parameter's counts: for an input level with
     * getInputLevelCount() returning 4 the row goes to index 3, the last input slot, and an output
     * level goes to getLevelCount() - 1. Selection and resizing follow the refresh.
     */
    void addNewLevel(ParameterLevelDto level) {
        createHolder(level);
        LevelDto dto = map(level);
        ((List<LevelDto>) levelDataProvider.getItems())
                .add(isInLevel(dto.levelType) ? parameter.getInputLevelCount() - 1 : parameter.getLevelCount() - 1, dto);
        refresh();
        select(dto);
        setHeightByRows(getVisibleRowsCount());
    }

    /**
     * Applies the shared grid styles and the boundary style generator; rows can be dragged only in
     * edit mode, and the edit-mode style is removed otherwise.
     */
    private void setGridProperties() {
        setRowHeight(28d);
        addStyleNames("hyperon-grid", "level-grid");
        setStyleGenerator(new LevelStyleGenerator());
        if (editMode) {
            addStyleName("level-grid-edit-mode");
            addDragAndDrop();
        } else {
            removeStyleName("level-grid-edit-mode");
        }
        getColumns().forEach(c -> c.setSortable(false));
    }

    /**
     * Replaces the dragger's default target updater so a drop also moves or converts the level in
     * the parameter, not just the row. The drop index is compared with the input count read before
     * any item is handled: with 3 input levels, an input level dropped at index 3 or later becomes
     * an output level, an output level dropped at 0 to 2 becomes an input level, and any other
     * drop only changes position.
     */
    private void addDragAndDrop() {
        GridRowDragger<LevelDto> rowDragger = new GridRowDragger<>(this);
        rowDragger.setTargetDataProviderUpdater(((TargetDataProviderUpdater<LevelDto> &
                Serializable) (dropEffect, dataProvider, index, items) -> {
            ListDataProvider<LevelDto> listDataProvider = (ListDataProvider<LevelDto>) dataProvider;
            // Working copy of the rows; afterwards the provider's backing list is cleared and
            // refilled in place, so it stays the same list object that the index-based inserts
            // elsewhere cast to List.
            List<LevelDto> remainingLevels = new ArrayList<>(listDataProvider.getItems());
            int inputLevelCount = parameter.getInputLevelCount();
            items.forEach(dto -> {
                // The dragged row is only used for its ids; the live level object is fetched from
                // the parameter.
                ParameterLevelDto currentLevel = getParameterLevelDto(dto.id, dto.tmpId);
                // dropping across the input/output boundary converts the level kind
                if (index >= inputLevelCount && currentLevel instanceof InputLevelDto) {
                    dto = switchToOutputLevel(currentLevel, index);
                } else if (index < inputLevelCount && currentLevel instanceof OutputLevelDto) {
                    dto = switchToInputLevel(currentLevel, index);
                } else {
                    parameter.switchLevelPosition(currentLevel, index);
                }
                // After a conversion the inserted row is the freshly mapped one, so it carries the
                // new kind and the ids of the level the switch returned.
                remainingLevels.add(index, dto);
            });
            listDataProvider.getItems().clear();
            listDataProvider.getItems().addAll(remainingLevels);

        }));
    }

    /**
     * The parameter returns a new OutputLevelDto, so the old holder, with its binder and cached
     * components, is dropped and a holder bound to the new object is registered under that
     * object's ids; the returned row is mapped from it, so its cells get output-level components.
     */
    private LevelDto switchToOutputLevel(ParameterLevelDto currentLevel, int index) {
        identifierToComponentsMapping.remove(new LevelIdentifier(currentLevel.getId(), currentLevel.getNewTmpId()));
        OutputLevelDto outputLevel = parameter.switchToOutputLevel((InputLevelDto) currentLevel, index);
        identifierToComponentsMapping
                .put(new LevelIdentifier(outputLevel.getId(), outputLevel.getNewTmpId()),
                        new EditableComponentsHolder<>(outputLevel));
        return map(outputLevel);
    }

    /**
     * Same steps as switchToOutputLevel in the other direction: remove the old holder, convert in
     * the parameter, register a holder for the new InputLevelDto, map it to a row.
     */
    private LevelDto switchToInputLevel(ParameterLevelDto currentLevel, int index) {
        identifierToComponentsMapping.remove(new LevelIdentifier(currentLevel.getId(), currentLevel.getNewTmpId()));
        InputLevelDto inputLevel = parameter.switchToInputLevel((OutputLevelDto) currentLevel, index);
        identifierToComponentsMapping
                .put(new LevelIdentifier(inputLevel.getId(), inputLevel.getNewTmpId()),
                        new EditableComponentsHolder<>(inputLevel));
        return map(inputLevel);
    }

    // persisted levels are looked up by id, not yet saved ones by their temporary id
    private ParameterLevelDto getParameterLevelDto(int id, int tmpId) {
        // id > 0 picks both the key and the flag: id 7 looks up 7 as a persisted id, while id 0
        // with tmpId 3 looks up 3 as a temporary id.
        return parameter.findLevelById(id > 0 ? id : tmpId, id > 0);
    }

    private void createColumns() {
        if (editMode) {
            addEditableColumns();
        } else {
            addReadOnlyColumns();
        }
    }

    /**
     * Each cell is a component taken from the row's holder, or null, which leaves the cell empty,
     * when the level kind lacks that property or no holder matches. The reverse column starts
     * hidden and carries REVERSE_COLUMN_NAME so the matcher code can reveal it.
     */
    private void addEditableColumns() {

        addComponentColumn(dto -> createEditModeTypeComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.levelType"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);

        addComponentColumn(dto -> getEditModeCodeComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.uniqueCode")).setExpandRatio(1);

        addComponentColumn(dto -> createEditModeLabelComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.columnName")).setExpandRatio(1);

        addComponentColumn(dto -> createEditModeValueTypeComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.valueType"));

        addComponentColumn(dto -> createEditModeSourceComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.source")).setExpandRatio(2);

        addComponentColumn(dto -> createEditModeMatcherComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.matcher"));

        addComponentColumn(dto -> createEditModeReverseComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.reverse"))
                .setStyleGenerator(dto -> CENTER_STYLE).setHidden(true).setId(REVERSE_COLUMN_NAME);

        addComponentColumn(dto -> createEditModeUnionComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.union"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);

        addComponentColumn(dto -> createEditModeExternalComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.blob"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);

        addComponentColumn(dto -> createEditModeArrayComponent((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.tab"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);

        addComponentColumn(dto -> setActionColumn((LevelDto) dto))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.action"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(70);

    }

    /**
     * Only input levels have a reverse-matcher cell; output rows get null.
     */
    private CheckBox createEditModeReverseComponent(LevelDto dto) {
        if (isInLevel(dto.levelType)) {
            return getComponentsHolder(dto).map(this::getReverseMatcherComponent).orElse(null);
        }
        return null;
    }

    /**
     * Builds the checkbox once per holder; its initial enabled state reads holder.matcher's value,
     * so the matcher combo must already exist in the same holder when this runs.
     */
    private CheckBox getReverseMatcherComponent(EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.reverseMatcher)) {
            holder.reverseMatcher = createEditModeReverseMatcherComponent(holder.binder, holder.matcher.getValue());
        }
        return holder.reverseMatcher;
    }

    /**
     * Enabled only when the matcher is text/like at creation; later changes come from the matcher
     * combo's value listener.
     */
    private <T extends ParameterLevelDto> CheckBox createEditModeReverseMatcherComponent(Binder<T> binder,
                                                                                         String currentMatcher) {
        CheckBox cb = new CheckBox();
        cb.setEnabled("text/like".equals(currentMatcher));
        binder.forField(cb).bind(
                level -> ((InputLevelDto) level).isReverseMatcher(),
                (Setter & Serializable) (bean, value) ->
                        ((InputLevelDto) bean).setReverseMatcher((Boolean) value));
        return cb;
    }

    /**
     * Column headers are the localized message upper-cased.
     */
    private String getCaption(String messageCode) {
        return Messages.message(messageCode).toUpperCase();
    }

    /**
     * Slave parameters get a combo that converts the level between input and output; other
     * parameters show the kind as a fixed label.
     */
    private AbstractComponent createEditModeTypeComponent(LevelDto dto) {
        return slaveParam ? getTypeComboBox(dto)
                : createTypeLabel(isInLevel(dto.levelType));
    }

    private LevelIdentifier createLevelIdentifier(LevelDto dto) {
        return new LevelIdentifier(dto.id, dto.tmpId);
    }

    private ComboBox<String> getTypeComboBox(LevelDto dto) {
        return getComponentsHolder(dto).map(holder -> getTypeComponent(dto, holder))
                .orElse(null);
    }

    /**
     * Unlike the other getters this does not cache: every render builds a new combo and overwrites
     * holder.type.
     */
    private ComboBox<String> getTypeComponent(LevelDto dto, EditableComponentsHolder<ParameterLevelDto> holder) {
        holder.type = createTypeComboBox(dto);
        return holder.type;
    }

    /**
     * The initial selection is set before the listener is attached, so it does not trigger a
     * switch. The listener ignores the chosen value; with two items and no empty selection, any
     * change means the other kind, and switchLevel flips the current one.
     */
    private ComboBox<String> createTypeComboBox(LevelDto dto) {
        ComboBox<String> combo = new ComboBox<>();
        combo.setSizeFull();
        combo.setItems(Messages.message("parametrization.parameters.inputLevel_Abbreviation"),
                Messages.message("parametrization.parameters.outputLevel_Abbreviation"));
        combo.setSelectedItem(getLevelTypeStringValue(isInLevel(dto.levelType)));
        combo.setEmptySelectionAllowed(false);
        combo.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable) event -> {
                    LevelDto newLevelDto = switchLevel(dto);
                    // remove finds the row through LevelDto.equals, so by value; the replacement
                    // goes to the last input slot or to the end, as the parameter counts them
                    // after the switch.
                    levelDataProvider.getItems().remove(dto);
                    ((List<LevelDto>) levelDataProvider.getItems())
                            .add(isInLevel(newLevelDto.levelType) ? parameter.getInputLevelCount() - 1
                                    : parameter.getLevelCount() - 1, newLevelDto);
                    refresh();
                }
        );
        return combo;
    }

    /**
     * Kind text shared by map, the type combo and isInLevel, so all three agree on the same
     * localized strings.
     */
    private String getLevelTypeStringValue(boolean inputLevel) {
        return Messages.message(inputLevel ? "parametrization.parameters.inputLevel_Abbreviation"
                : "parametrization.parameters.outputLevel_Abbreviation");
    }

    private Label createTypeLabel(boolean inputLevel) {
        Label typeTextField = new Label();
        typeTextField.setWidth(100, Unit.PERCENTAGE);
        typeTextField.setValue(getLevelTypeStringValue(inputLevel));
        typeTextField.setStyleName(CENTER_STYLE);
        return typeTextField;
    }

    private AbstractComponent getEditModeCodeComponent(LevelDto dto) {
        return getComponentsHolder(dto).map(holder -> getCodeComponent(dto, holder)).orElse(null);
    }

    /**
     * Cached so re-renders after refreshAll reuse the same bound field instead of binding another
     * field to the holder's binder; the label, value type, source, matcher and checkbox getters
     * follow the same pattern.
     */
    private AbstractComponent getCodeComponent(LevelDto dto, EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.code)) {
            holder.code = (AbstractComponent) createEditModeCodeComponent(dto, holder.binder);
        }
        return holder.code;
    }

    /**
     * The blank-code error names dto.label, the label as mapped when the field was built, not the
     * label being edited.
     */
    private <T extends ParameterLevelDto> HasValue<String> createEditModeCodeComponent(LevelDto dto,
                                                                                       Binder<T> binder) {
        HasValue<String> editModeCodeComponent = createEditModeCodeComponent(dto);
        binder.forField(editModeCodeComponent).withValidator(new CodeValidator(isInLevel(dto.levelType), dto.label))
                .bind(level -> level.getCode(),
                        (Setter & Serializable) (bean, value) -> ((ParameterLevelDto) bean).setCode((String) value));
        if (editModeCodeComponent instanceof ComboBox) {
            // Added after the binding, so the picked code is already written to the level when the
            // slave levels with that code are labelled.
            editModeCodeComponent.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable) event -> {
                view.setSlaveParamLevelColumnNameFromMasterLevel(event.getValue());
                getDataProvider().refreshAll();
            });
        }
        return editModeCodeComponent;
    }

    /**
     * Empty when no holder matches the row's ids, which makes the calling column render an empty
     * cell.
     */
    private Optional<EditableComponentsHolder<ParameterLevelDto>> getComponentsHolder(LevelDto dto) {
        return Optional.ofNullable(identifierToComponentsMapping.get(createLevelIdentifier(dto)));
    }

    private HasValue<String> createEditModeCodeComponent(LevelDto dto) {
        return getEditModeCodeComponent(isNewLevel(dto));
    }

    /**
     * Only a new level (non-zero tmpId) of a slave parameter gets a combo of the master
     * parameter's codes; every other case gets a text field, which createCodeTextField makes
     * read-only for slave parameters.
     */
    private HasValue<String> getEditModeCodeComponent(boolean newLevel) {
        return newLevel && slaveParam ? createMasterParameterCodesComboBox() : createCodeTextField();
    }

    /**
     * Offers exactly the master parameter's unique codes; an empty choice is not allowed.
     */
    private ComboBox<String> createMasterParameterCodesComboBox() {
        ComboBox<String> combo = new ComboBox<>();
        combo.setSizeFull();
        combo.setItems(view.getMasterParameterUniqueCodes());
        combo.setEmptySelectionAllowed(false);
        return combo;
    }

    private TextField createCodeTextField() {
        TextField codeTextField = new TextField();
        codeTextField.setCaption(Messages.message("parametrization.parameters.levels.properties.uniqueCode"));
        codeTextField.setWidth(100, Unit.PERCENTAGE);
        codeTextField.addValueChangeListener(
                (HasValue.ValueChangeListener<String> & Serializable) event -> {
                    String newCode = event.getValue();
                    // This listener runs before the binder writes the value, so on a user edit the
                    // edited level still holds its previous code and only other levels match.
                    long sameCodeElements = parameter.getAllLevels().stream()
                            .filter(level -> StringUtils.equals(level.getCode(), newCode))
                            .count();
                    // Example: the user types AGE while one other level already has code AGE, so
                    // the count 1 exceeds 0 and the warning shows; for a value set by code the
                    // threshold is 1, so two matching levels are needed. The warning never blocks
                    // the value.
                    if (sameCodeElements > (event.isUserOriginated() ? 0 : 1)) {
                        Notification.show(Messages.message("parametrization.parameters.levels.duplicateCode"),
                                Notification.Type.WARNING_MESSAGE);
                    }
                }
        );
        // Slave parameters keep their existing codes fixed; new slave levels use the master-code
        // combo instead.
        codeTextField.setReadOnly(slaveParam);
        return codeTextField;
    }

    private TextField createEditModeLabelComponent(LevelDto dto) {
        return getComponentsHolder(dto).map(holder -> getLabelComponent(dto, holder)).orElse(null);
    }

    private TextField getLabelComponent(LevelDto dto, EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.label)) {
            holder.label = createEditModeLabelComponent(dto, holder.binder);
        }
        return holder.label;
    }

    /**
     * Blank column names are rejected with a message chosen by level kind only.
     */
    private <T extends ParameterLevelDto> TextField createEditModeLabelComponent(LevelDto dto, Binder<T> binder) {
        TextField labelTextField = createLabelTextField();
        binder.forField(labelTextField).withValidator(new LabelValidator(isInLevel(dto.levelType)))
                .bind(level -> level.getLabel(),
                        (Setter & Serializable) (bean, value) -> ((ParameterLevelDto) bean).setLabel((String) value));
        return labelTextField;
    }

    private TextField createLabelTextField() {
        TextField labelTextField = new TextField();
        labelTextField.setCaption(Messages.message("parametrization.parameters.levels.properties.columnName"));
        labelTextField.setWidth(100, Unit.PERCENTAGE);
        return labelTextField;
    }

    private ComboBox<String> createEditModeValueTypeComponent(LevelDto dto) {
        return getComponentsHolder(dto).map(holder -> getValueTypeComponent(dto, holder)).orElse(null);
    }

    private ComboBox<String> getValueTypeComponent(LevelDto dto, EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.valueType)) {
            holder.valueType = createEditModeValueTypeComponent(dto, holder.binder);
        }
        return holder.valueType;
    }

    /**
     * The value type is required; the error names the mapped label and depends on the level kind.
     */
    private <T extends ParameterLevelDto> ComboBox<String> createEditModeValueTypeComponent(LevelDto dto,
                                                                                            Binder<T> binder) {
        ComboBox<String> valueTypeComboBox = createValueTypeComboBox();
        binder.forField(valueTypeComboBox).withValidator(new ValueTypeValidator(isInLevel(dto.levelType), dto.label))
                .bind(level -> level.getType(),
                        (Setter & Serializable) (bean, value) -> ((ParameterLevelDto) bean).setType((String) value));
        return valueTypeComboBox;
    }

    /**
     * Choices come from HyperonConstantsUtil.getTypes(); no new values can be typed.
     */
    private ComboBox<String> createValueTypeComboBox() {
        ComboBox<String> typeComboBox = new ComboBox<>(
                Messages.message("parametrization.parameters.levels.properties.valueType"));
        typeComboBox.setWidth(100, Unit.PERCENTAGE);
        typeComboBox.setItems(HyperonConstantsUtil.getTypes());
        return typeComboBox;
    }

    /**
     * Only input levels have a source; output rows get null.
     */
    private ComboBox<String> createEditModeSourceComponent(LevelDto dto) {
        if (isInLevel(dto.levelType)) {
            return getComponentsHolder(dto).map(holder -> getSourceComponent(dto, holder)).orElse(null);
        }
        return null;
    }

    private ComboBox<String> getSourceComponent(LevelDto dto, EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.source)) {
            holder.source = createEditModeSourceComponent(dto, holder.binder);
        }
        return holder.source;
    }

    /**
     * The combo allows an empty selection, but the bound validator rejects empty values, so an
     * empty source fails isValid rather than being blocked in the combo.
     */
    private <T extends ParameterLevelDto> ComboBox<String> createEditModeSourceComponent(LevelDto dto,
                                                                                         Binder<T> binder) {
        ComboBox<String> sourceComboBox = createSourceComboBox(dto.source);
        binder.forField(sourceComboBox).withValidator(createSourceValidator(dto))
                .bind(level -> ((InputLevelDto) level).getSource(),
                        (Setter & Serializable) (bean, value) -> ((InputLevelDto) bean).setSource((String) value));
        return sourceComboBox;
    }

    /**
     * dto is captured, and its label is only set by map, so the message names the snapshot label.
     */
    private Validator<String> createSourceValidator(LevelDto dto) {
        return (Validator<String> & Serializable) (value, valueContext) -> {
            if (StringUtils.isEmpty(value)) {
                return ValidationResult.error(Messages
                        .message("parametrization.parameters.validation.levels.in.emptyPropertyAndLevelCreator",
                                dto.label));
            }
            return ValidationResult.ok();
        };
    }

    /**
     * values is the collection returned by getFuncParamDictionaryType, extended in place with
     * sandbox paths, the row's current source if missing, and anything typed into the combo. It is
     * also the data provider's backing collection, so typed values stay selectable in this combo.
     */
    private ComboBox<String> createSourceComboBox(String dtoSource) {
        Collection<String> values = view.getFuncParamDictionaryType();
        values.addAll(view.getSandboxPaths());
        if (dtoSource != null && !values.contains(dtoSource)) {
            values.add(dtoSource);
        }
        ComboBox<String> comboBox = new ComboBox<>();
        comboBox.setEmptySelectionAllowed(true);
        comboBox.setSizeFull();
        // A typed value is added to the list and selected, so the binder writes it to the level
        // like any listed choice.
        comboBox.setNewItemProvider((ComboBox.NewItemProvider<String> & Serializable) inputString -> {
            values.add(inputString);
            comboBox.setValue(inputString);
            return Optional.of(inputString);
        });
        ListDataProvider<String> dataProvider = new ListDataProvider<>(values);
        comboBox.setDataProvider(dataProvider);
        comboBox.setCaption(Messages.message("parametrization.parameters.levels.properties.source"));
        return comboBox;
    }

    /**
     * Rendering a row whose mapped matcher is text/like reveals the reverse column; this uses the
     * snapshot, so later matcher changes are handled by the combo's value listener instead.
     */
    private ComboBox<String> createEditModeMatcherComponent(LevelDto dto) {
        if (isInLevel(dto.levelType)) {
            if ("text/like".equals(dto.matcher)) {
                getColumn(REVERSE_COLUMN_NAME).setHidden(false);
            }
            return getComponentsHolder(dto).map(this::getMatcherComponent).orElse(null);
        }
        return null;
    }

    private ComboBox<String> getMatcherComponent(EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.matcher)) {
            holder.matcher = createEditModeMatcherComponent(holder);
        }
        return holder.matcher;
    }

    /**
     * The listener keeps the reverse column in step with all rows: choosing text/like shows it and
     * enables this row's checkbox, leaving text/like unticks the checkbox, which the binder writes
     * back as false, and the column is hidden once no cached matcher combo holds text/like. It
     * reads holder.reverseMatcher, so that cell must already be rendered.
     */
    private ComboBox<String> createEditModeMatcherComponent(EditableComponentsHolder<ParameterLevelDto> holder) {
        ComboBox<String> matcherComboBox = createMatcherComboBox();
        holder.binder.forField(matcherComboBox)
                .bind(level -> ((InputLevelDto) level).getMatcher(),
                        (Setter & Serializable) (bean, value) -> ((InputLevelDto) bean).setMatcher((String) value));
        matcherComboBox.addValueChangeListener((HasValue.ValueChangeListener<String> & Serializable) event -> {
                    String matcherCode = event.getValue();
                    if ("text/like".equals(matcherCode)) {
                        getColumn(REVERSE_COLUMN_NAME).setHidden(false);
                        holder.reverseMatcher.setEnabled(true);
                    } else if ("text/like".equals(event.getOldValue())) {
                        holder.reverseMatcher.setValue(false);
                    }
                    if (isNoTextLikeMatcherChosen()) {
                        getColumn(REVERSE_COLUMN_NAME).setHidden(true);
                    }
                }
        );
        return matcherComboBox;
    }

    /**
     * Only holders whose matcher combo has been created count; rows never rendered are ignored,
     * whatever their level's matcher is.
     */
    private boolean isNoTextLikeMatcherChosen() {
        return identifierToComponentsMapping.values().stream().filter(holder -> Objects.nonNull(holder.matcher))
                .map(holder -> holder.matcher).noneMatch(matcherCombo -> "text/like".equals(matcherCombo.getValue()));
    }

    /**
     * Enabled only for cacheable parameters; refresh re-applies that rule to existing combos.
     */
    private ComboBox<String> createMatcherComboBox() {
        ComboBox<String> matcherComboBox = new ComboBox<>(
                Messages.message("parametrization.parameters.levels.properties.matcher"));
        matcherComboBox.setWidth(100, Unit.PERCENTAGE);
        matcherComboBox.setItems(HyperonConstantsUtil.getMatchers());
        matcherComboBox.setEnabled(parameter.isCacheable());
        return matcherComboBox;
    }

    private CheckBox createEditModeUnionComponent(LevelDto dto) {
        if (isInLevel(dto.levelType)) {
            return getComponentsHolder(dto).map(this::getUnionComponent).orElse(null);
        }
        return null;
    }

    /**
     * Cached per holder; the checkbox is bound to InputLevelDto.union and, like the matcher,
     * enabled only for cacheable parameters.
     */
    private CheckBox getUnionComponent(EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.union)) {
            holder.union = createEditModeUnionComponent(holder.binder);
        }
        return holder.union;
    }

    private <T extends ParameterLevelDto> CheckBox createEditModeUnionComponent(Binder<T> binder) {
        CheckBox cb = new CheckBox();
        cb.setEnabled(parameter.isCacheable());
        binder.forField(cb).bind(level -> ((InputLevelDto) level).isUnion(),
                (Setter & Serializable) (bean, value) -> ((InputLevelDto) bean).setUnion((Boolean) value));
        return cb;
    }

    /**
     * Only output levels have the external flag; input rows get null.
     */
    private CheckBox createEditModeExternalComponent(LevelDto dto) {
        if (isOutLevel(dto.levelType)) {
            return getComponentsHolder(dto).map(this::getExternalComponent).orElse(null);
        }
        return null;
    }

    private CheckBox getExternalComponent(EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.external)) {
            holder.external = createEditModeExternalComponent(holder.binder);
        }
        return holder.external;
    }

    private <T extends ParameterLevelDto> CheckBox createEditModeExternalComponent(Binder<T> binder) {
        CheckBox cb = new CheckBox();
        cb.setEnabled(parameter.isCacheable());
        binder.forField(cb).bind(level -> ((OutputLevelDto) level).isExternal(),
                (Setter & Serializable) (bean, value) -> ((OutputLevelDto) bean).setExternal((Boolean) value));
        return cb;
    }

    /**
     * Only output levels have the array flag; unlike external it is not tied to the cacheable
     * state, so refresh leaves it alone.
     */
    private CheckBox createEditModeArrayComponent(LevelDto dto) {
        if (isOutLevel(dto.levelType)) {
            return getComponentsHolder(dto).map(this::getArrayComponent).orElse(null);
        }
        return null;
    }

    private CheckBox getArrayComponent(EditableComponentsHolder<ParameterLevelDto> holder) {
        if (Objects.isNull(holder.array)) {
            holder.array = createEditModeArrayComponent(holder.binder);
        }
        return holder.array;
    }

    private <T extends ParameterLevelDto> CheckBox createEditModeArrayComponent(Binder<T> binder) {
        CheckBox cb = new CheckBox();
        binder.forField(cb).bind(level -> ((OutputLevelDto) level).isArray(),
                (Setter & Serializable) (bean, value) -> ((OutputLevelDto) bean).setArray((Boolean) value));
        return cb;
    }

    /**
     * Read-only mode shows snapshot values and disabled checkboxes. The reverse column is added
     * only if some row's matcher is text/like when the columns are built, which needs
     * levelDataProvider already set.
     */
    private void addReadOnlyColumns() {
        addColumn(dto -> dto.levelType)
                .setCaption(getCaption("parametrization.parameters.levels.properties.levelType"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);

        addColumn(dto -> dto.code)
                .setCaption(getCaption("parametrization.parameters.levels.properties.uniqueCode")).setWidth(200);

        addColumn(dto -> dto.label)
                .setCaption(getCaption("parametrization.parameters.levels.properties.columnName")).setWidth(200);

        addColumn(dto -> dto.valueType)
                .setCaption(getCaption("parametrization.parameters.levels.properties.valueType"));

        addColumn(dto -> dto.source)
                .setCaption(getCaption("parametrization.parameters.levels.properties.source")).setWidth(400);

        addColumn(dto -> dto.matcher)
                .setCaption(getCaption("parametrization.parameters.levels.properties.matcher"));

        if (levelDataProvider.getItems().stream().anyMatch(dto -> "text/like".equals(dto.matcher))) {
            addComponentColumn(dto -> createReadOnlyCheckBox(level -> isInLevel(level.levelType),
                    dto, dto.reverseMatcher))
                    .setCaption(getCaption("parametrization.parameters.levels.properties.reverse"))
                    .setStyleGenerator(dto -> CENTER_STYLE).setWidth(85);
        }

        addComponentColumn(dto -> createReadOnlyCheckBox(level -> isInLevel(level.levelType),
                dto, dto.union))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.union"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(75);

        addComponentColumn(dto -> createReadOnlyCheckBox(level -> isOutLevel(level.levelType),
                dto, dto.external))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.blob"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);

        addComponentColumn(dto -> createReadOnlyCheckBox(level -> isOutLevel(level.levelType),
                dto, dto.array))
                .setCaption(getCaption("parametrization.parameters.levels.properties.property.tab"))
                .setStyleGenerator(dto -> CENTER_STYLE).setWidth(65);
    }

    /**
     * Compares with the localized input abbreviation; null or any other text counts as an output
     * level.
     */
    private boolean isInLevel(String levelType) {
        return StringUtils.equals(Messages.message("parametrization.parameters.inputLevel_Abbreviation"), levelType);
    }

    private boolean isOutLevel(String levelType) {
        return !isInLevel(levelType);
    }

    /**
     * Returns null when the predicate fails, which renders an empty cell, so e.g. output rows show
     * no union box.
     */
    private Component createLevelCheckBox(Predicate<LevelDto> predicate,
                                          LevelDto levelDto, boolean value) {
        if (predicate.test(levelDto)) {
            CheckBox cb = new CheckBox();
            cb.setValue(value);
            return cb;
        }
        return null;
    }

    /**
     * Disabled so the box shows the snapshot value without letting the user change it.
     */
    private Component createReadOnlyCheckBox(Predicate<LevelDto> predicate,
                                             LevelDto levelDto, boolean value) {
        Component levelCheckBox = createLevelCheckBox(predicate, levelDto, value);
        if (levelCheckBox != null) {
            levelCheckBox.setEnabled(false);
        }
        return levelCheckBox;
    }

    /**
     * A non-zero temporary id marks a new level; this decides whether a slave parameter gets the
     * master-code combo.
     */
    private boolean isNewLevel(LevelDto levelDto) {
        return levelDto.tmpId != 0;
    }

    /**
     * Order: fetch the live level, delete it from the parameter, then convert it based on the
     * row's current kind.
     */
    private LevelDto switchLevel(LevelDto dto) {
        ParameterLevelDto currentLevel = getParameterLevelDto(dto.id, dto.tmpId);
        parameter.deleteLevelBasedOnId(dto.id, dto.tmpId);
        return switchLevel(currentLevel, isInLevel(dto.levelType));
    }

    /**
     * The counts are read after the deletion: with getLevelCount() returning 4 an input level
     * turns into an output at index 3, the end, and with getInputLevelCount() returning 2 an
     * output level becomes an input at index 2, right after the inputs.
     */
    private LevelDto switchLevel(ParameterLevelDto level, boolean inputLevel) {
        return inputLevel ? switchToOutputLevel(level, parameter.getLevelCount() - 1)
                : switchToInputLevel(level, parameter.getInputLevelCount());
    }

    /**
     * The button's listener captures this row's snapshot, so the dialog and the removal use the
     * ids and code as mapped.
     */
    private Button setActionColumn(LevelDto dto) {
        Button removeButton = RedesignedComponentsFactory.removeInTableBtn();
        removeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // A null code shows a placeholder message; any other code is escaped as HTML4 text
            // before going into the confirmation message.
            String removedItemCode = dto.code == null ?
                    Messages.message("parametrization.parameters.levels.deletePopup.notAvailable") :
                    StringEscapeUtils.escapeHtml4(dto.code);
            DialogBox.openConfirm(Messages.message("common.deletePopup.title"),
                    Messages.message("parametrization.parameters.levels.deletePopup.confirmationMessage",
                            removedItemCode),
                    (DialogBox.MessageBoxResultHandler) result -> {
                        // Removal order mirrors creation: the parameter, then the holder, then the
                        // row found by value; resizing and refresh follow.
                        if (result) {
                            parameter.deleteLevelBasedOnId(dto.id, dto.tmpId);
                            identifierToComponentsMapping.remove(new LevelIdentifier(dto.id, dto.tmpId));
                            levelDataProvider.getItems().remove(dto);
                            setHeightByRows(getVisibleRowsCount());
                            refresh();
                        }
                    });
        });
        return removeButton;
    }

    /**
     * Re-applies the cacheable rule to the matcher, union and external components already created,
     * then re-renders every row; cached components are reused, while the type combo is rebuilt.
     */
    public void refresh() {
        for (EditableComponentsHolder<ParameterLevelDto> holder : identifierToComponentsMapping.values()) {
            if (holder.matcher != null) {
                holder.matcher.setEnabled(parameter.isCacheable());
            }
            if (holder.union != null) {
                holder.union.setEnabled(parameter.isCacheable());
            }
            if (holder.external != null) {
                holder.external.setEnabled(parameter.isCacheable());
            }
        }
        getDataProvider().refreshAll();
    }

    /**
     * Replaces any holder already stored under the same id pair, discarding its binder and
     * components.
     */
    private <T extends ParameterLevelDto> void createHolder(T dto) {
        identifierToComponentsMapping
                .put(new LevelIdentifier(dto.getId(), dto.getNewTmpId()),
                        new EditableComponentsHolder<>(dto));
    }

    /**
     * Loops over every holder without stopping at the first failure, so validate() runs on each
     * binder; the result is false if any binder reports an error.
     */
    boolean isValid() {
        boolean valid = true;
        for (EditableComponentsHolder<ParameterLevelDto> holder : identifierToComponentsMapping.values()) {
            if (!holder.binder.validate().isOk()) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Row snapshot. equals and hashCode cover every field, so provider removal and select match
     * any row with equal values; two rows with identical values would not be told apart.
     */
    class LevelDto {
        private String levelType;
        private String code;
        private String label;
        private String valueType;
        private String source;
        private String matcher;
        private boolean reverseMatcher;
        private boolean union;
        private boolean external;
        private boolean array;
        private int id;
        private int tmpId;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                LevelDto levelDto = (LevelDto) o;
                return union == levelDto.union && reverseMatcher == levelDto.reverseMatcher
                        && external == levelDto.external && array == levelDto.array && id == levelDto.id
                        && tmpId == levelDto.tmpId && Objects.equals(levelType, levelDto.levelType)
                        && Objects.equals(code, levelDto.code) && Objects.equals(label, levelDto.label)
                        && Objects.equals(valueType, levelDto.valueType) && Objects.equals(source, levelDto.source)
                        && Objects.equals(matcher, levelDto.matcher);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(levelType, code, label, valueType, source, matcher, reverseMatcher, union, external,
                    array, id, tmpId);
        }
    }

    /**
     * Per-level state: setBean makes the binder write each valid field change straight into the
     * level object, and the component fields stay null until the matching column getter builds
     * them.
     */
    private class EditableComponentsHolder<T extends ParameterLevelDto> {
        ComboBox<String> type;
        AbstractComponent code;
        TextField label;
        ComboBox<String> valueType;
        ComboBox<String> source;
        ComboBox<String> matcher;
        CheckBox reverseMatcher;
        CheckBox union;
        CheckBox external;
        CheckBox array;
        Binder<T> binder = new Binder<>();

        EditableComponentsHolder(T levelDto) {
            binder.setBean(levelDto);
        }
    }

    /**
     * Rejects null, empty and whitespace-only codes; the message key depends on the level kind,
     * and the message names the captured label.
     */
    private class CodeValidator implements Validator<String> {
        private boolean inputLevel;
        private String label;

        CodeValidator(boolean inputLevel, String label) {
            this.inputLevel = inputLevel;
            this.label = label;
        }

        @Override
        public ValidationResult apply(String value, ValueContext valueContext) {
            if (StringUtils.isBlank(value)) {
                return ValidationResult.error(Messages
                        .message(inputLevel ? "parametrization.parameters.validation.levels.in.emptyUniqueCodeFor"
                                : "parametrization.parameters.validation.levels.out.emptyUniqueCodeFor", label));
            }
            return ValidationResult.ok();
        }
    }

    /**
     * Same blank check for the column name; its message takes no label argument.
     */
    private class LabelValidator implements Validator<String> {
        private boolean inputLevel;

        LabelValidator(boolean inputLevel) {
            this.inputLevel = inputLevel;
        }

        @Override
        public ValidationResult apply(String value, ValueContext valueContext) {
            if (StringUtils.isBlank(value)) {
                return ValidationResult.error(Messages
                        .message(inputLevel ? "parametrization.parameters.validation.levels.in.columnName"
                                : "parametrization.parameters.validation.levels.out.columnName"));
            }
            return ValidationResult.ok();
        }
    }

    /**
     * Same blank check for the value type, naming the captured label.
     */
    private class ValueTypeValidator implements Validator<String> {
        private boolean inputLevel;
        private String label;

        ValueTypeValidator(boolean inputLevel, String label) {
            this.inputLevel = inputLevel;
            this.label = label;
        }

        @Override
        public ValidationResult apply(String value, ValueContext context) {
            if (StringUtils.isBlank(value)) {
                return ValidationResult.error(Messages
                        .message(inputLevel ? "parametrization.parameters.validation.levels.in.emptyTypeFor"
                                : "parametrization.parameters.validation.levels.out.emptyTypeFor", label));
            }
            return ValidationResult.ok();
        }
    }

    /**
     * Map key combining both ids; equality and hash need both to match, so (5, 0) and (0, 5) are
     * different keys.
     */
    private class LevelIdentifier {
        int id;
        int tmpId;

        LevelIdentifier(int id, int tmpId) {
            this.id = id;
            this.tmpId = tmpId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                LevelIdentifier that = (LevelIdentifier) o;
                return id == that.id && tmpId == that.tmpId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, tmpId);
        }
    }

    // marks the first output level row so the input/output boundary is visible
    private final class LevelStyleGenerator implements StyleGenerator<LevelDto> {

        private static final long serialVersionUID = -6626340576303084294L;

        /**
         * Set on the first matching row; from then on apply returns null for every row this
         * generator styles.
         */
        boolean wasOut = false;

        @Override
        public String apply(LevelDto levelDto) {
            // Matches kind text whose lower-cased form starts with o; only the first such row gets
            // the parameter-level-out style.
            if (levelDto.levelType.toLowerCase().startsWith("o") && !wasOut) {
                wasOut = true;
                return "parameter-level-out";
            }
            return null;
        }
    }
}
