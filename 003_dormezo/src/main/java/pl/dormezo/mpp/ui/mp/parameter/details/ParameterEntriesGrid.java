/*
 * Shows a parameter's entries as a lazily loaded grid. It has a row-number column, one column per
 * parameter level and, in edit mode, a column with remove and copy buttons. Rows and the row count
 * come from the owning view, passed the per-level filters held in levelToFilterMapping, and every
 * filter change refreshes the data provider so the view is queried again. In edit mode each level
 * cell is a validated text field whose text goes back to the view on blur or on popup confirm.
 * Otherwise the cell is a label that either truncates long text behind a preview popup or
 * navigates to a cascade target. The number of level columns sets both the truncation threshold
 * and how much width the popup button gets.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.vaadin.data.Binder;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializableSupplier;
import com.vaadin.server.Setter;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.DescriptionGenerator;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.Notification;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.v8.TrimTextField;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parameter.filter.LevelValue;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.parameter.slave.ParameterLevelsUtil;
import pl.dormezo.mpp.utils.ParameterEntryValidator;

class ParameterEntriesGrid extends FilterGrid<EntryListingDto> implements ListingFilterable {
    private static final int VISIBLE_ROWS_LIMIT = 10;
    /**
     * Level columns at index 0 to 3 get the short maximum length and later columns get the long
     * one; it only applies to levels with string length validation.
     */
    private static final int LEVEL_LENGTH_SHORT = 500;
    private static final int LEVEL_LENGTH_LONG = 2000;
    private static final String ADDITIONAL_ACTION = "$remove$";
    private static final String LP_COLUMN_KEY = "$lp$";
    private static final String REMOVE_COLUMN_CAPTION = "X";
    private static final String LP_COLUMN_CAPTION = "LP";
    /**
     * Tooltip text is shown only for values of 10 to 200 characters inclusive.
     */
    private static final int TOOLTIP_START_WIDTH = 10;
    private static final int TOOLTIP_END_WIDTH = 200;
    private static final String TOOLTIP_PROPERTY_TYPE = "string";

    /**
     * Threshold above which cell text counts as too long; calculateLengthLimit replaces this
     * default once the level columns are counted.
     */
    private int lengthLimit = 50;
    private transient ParameterDetailsView view;
    private transient ParameterEntryValidator validator;
    private String firstOutProperty;
    /**
     * Counts parameter levels only, not the row-number or action column.
     */
    private int howManyColumns = 0;
    /**
     * Next row number to hand out; it starts at 1 and is never reset, so numbers follow the order
     * in which entities are first rendered.
     */
    private int counter = 1;
    private transient Map<String, PropertyFilterable<?>> levelToFilterMapping = new HashMap<>();
    /**
     * Keeps a row number stable for an entity across refreshes and repeated cell rendering.
     */
    private transient Map<Integer, Integer> entityIdToRowIdMapping = new HashMap<>();

    ParameterEntriesGrid(ParameterDetailsView view) {
        setSizeFull();
        ParameterDto parameter = view.getParameter();
        // The field must be set before addColumns, which reads this.view to decide whether the
        // action column exists.
        this.view = view;
        this.validator = new ParameterEntryValidator(parameter);
        setHeightByRows(15D);
        addStyleName("entry-grid");
        addColumns(parameter);
        // Must run after addColumns, because in edit mode it looks up the row-number and action
        // columns by their ids.
        setEditionModeSettings(view);
        addEntryFilters(parameter.getAllLevels());
        // The fetch callback ignores the requested sort orders. The count callback also resizes
        // the grid to fit the new row count.
        setDataProvider(
                (Grid.FetchItemsCallback & Serializable) (sortOrders, offset, limit) -> view.fetchEntries(offset, limit,
                        levelToFilterMapping.values()), (SerializableSupplier & Serializable) () -> {
                    int entriesCount = view.countAllEntries(levelToFilterMapping.values());
                    setHeightByRows(getVisibleEntriesCount(entriesCount));
                    return entriesCount;
                });
    }

    /**
     * Maps a row count to a display height: 0 entries gives 4 rows, 3 entries gives 3, and 25
     * entries is capped at 10.
     */
    private int getVisibleEntriesCount(int entriesCount) {
        if (entriesCount == 0) {
            return VISIBLE_ROWS_LIMIT - 6;
        }
        return entriesCount > VISIBLE_ROWS_LIMIT ? VISIBLE_ROWS_LIMIT : entriesCount;
    }

    private void addColumns(ParameterDto parameter) {
        this.firstOutProperty = null;
        List<ParameterLevelDto> levels = parameter.getAllLevels();
        howManyColumns = levels.size();
        // row number column: each entity keeps the number assigned on its first display
        addColumn((ValueProvider & Serializable) row -> {
            EntryListingDto dto = (EntryListingDto) row;
            if (entityIdToRowIdMapping.containsKey(dto.getEntityId())) {
                return entityIdToRowIdMapping.get(dto.getEntityId());
            }
            entityIdToRowIdMapping.put(dto.getEntityId(), counter++);
            return entityIdToRowIdMapping.get(dto.getEntityId());
        }).setStyleGenerator((StyleGenerator & Serializable) row -> "lp-matrix")
                .setCaption(LP_COLUMN_CAPTION)
                .setMinimumWidthFromContent(true).setId(LP_COLUMN_KEY);
        for (int i = 0; i < levels.size(); i++) {
            ParameterLevelDto level = levels.get(i);
            // The unique code tells input and output levels with the same code apart. It serves as
            // both the column id and the filter column id in addEntryFilters.
            String uniqueCode = ParameterLevelsUtil.getUniqueLevelCode(level.getCode(), level instanceof InputLevelDto);
            // Only the first output level in level order is remembered; its cells get the "out"
            // style.
            if (level instanceof OutputLevelDto && this.firstOutProperty == null) {
                this.firstOutProperty = level.getCode();
            }
            // Copied into an effectively final local so each column's lambdas capture their own
            // level position.
            int index = i;
            addComponentColumn(
                    (ValueProvider & Serializable) row -> createLevelComponent((EntryListingDto) row, index,
                            (index < 4 ? LEVEL_LENGTH_SHORT : LEVEL_LENGTH_LONG),
                            level.isStringLenghtValidation())
            ).setDescriptionGenerator(
                    (DescriptionGenerator & Serializable) row -> {
                        EntryListingDto dto = (EntryListingDto) row;
                        // Only string-typed levels get tooltips, and the value is HTML-escaped
                        // before being returned as the description.
                        if (StringUtils.equalsIgnoreCase(TOOLTIP_PROPERTY_TYPE, level.getType()) &&
                                canValueBeShownInTooltip(dto.getLevelValue(index))) {
                            return StringEscapeUtils.escapeHtml4(dto.getLevelValue(index));
                        }
                        return null;
                    })
                    .setStyleGenerator(
                            (StyleGenerator & Serializable) row -> {
                                EntryListingDto dto = (EntryListingDto) row;
                                String style = null;
                                if (StringUtils.equals(this.firstOutProperty, level.getCode())) {
                                    style = "entry-grid-level-cell-out";
                                }
                                // Styles combine: a cascade value in the first output column
                                // yields "entry-grid-level-cell-out-cascade-cell"; a cascade value
                                // elsewhere yields just "cascade-cell".
                                if (isCascade(dto.getLevelValue(index))) {
                                    style = (style == null ? "" : style + "-") + "cascade-cell";
                                }
                                return style;
                            })
                    .setCaption(level.getLabel().toUpperCase()).setExpandRatio(1).setId(uniqueCode);
        }
        if (view.areEntriesEdited()) {
            addComponentColumn((ValueProvider & Serializable) row -> {
                EntryListingDto dto = (EntryListingDto) row;
                HorizontalLayout actionLayout = new HorizontalLayout();
                actionLayout.setSizeFull();
                Button removeButton = RedesignedComponentsFactory.removeInTableBtn();
                removeButton.addClickListener(
                        (Button.ClickListener & Serializable) event -> {
                            // The entry is removed through the view and the grid is then refreshed
                            // so the row disappears and the count is recomputed.
                            view.removeParameterEntry(dto.getEntityId());
                            getDataProvider().refreshAll();
                        });
                actionLayout.addComponent(removeButton);
                Button copy = RedesignedComponentsFactory.inTableBtn(FontAwesome.COPY);
                copy.addClickListener((Button.ClickListener & Serializable) event -> {
                    // The view returns the new row's id, which is selected together with the
                    // copied values after the refresh.
                    int newRow = view.copyRow(dto.getValues());
                    getDataProvider().refreshAll();
                    selectRow(newRow, dto.getValues());
                });
                actionLayout.addComponent(copy);
                return actionLayout;
            }).setCaption(REMOVE_COLUMN_CAPTION).setId(ADDITIONAL_ACTION);
        }
        // Runs once all level columns are counted; cell components read lengthLimit when they are
        // built.
        calculateLengthLimit();
    }

    private boolean canValueBeShownInTooltip(String value) {
        return value != null && value.length() >= TOOLTIP_START_WIDTH && value.length() <= TOOLTIP_END_WIDTH;
    }

    private AbstractComponent createLevelComponent(EntryListingDto dto, int index, int maxLength,
                                                   boolean withLengthValidation) {
        return view.areEntriesEdited() ? createLevelTextField(dto, index, maxLength, withLengthValidation)
                : createLevelLabel(dto, index);
    }

    /**
     * The popup button is added only when the value at render time exceeds lengthLimit. Confirming
     * the dialog writes the edited text into the field and sends it to the view, with the level
     * position shifted by one as on blur.
     */
    private HorizontalLayout createLevelTextField(EntryListingDto dto, int index, int maxLength,
                                                  boolean withLengthValidation) {
        HorizontalLayout columnLayout = new HorizontalLayout();
        columnLayout.setSizeFull();
        TrimTextField valueField = createTextField(dto, index, maxLength, withLengthValidation);
        columnLayout.addComponent(valueField);
        if (lengthToBig(dto.getLevelValue(index))) {
            NativeButton popup = new NativeButton();
            popup.setIcon(FontAwesome.ELLIPSIS_H);
            popup.addStyleName("mpp-button");
            popup.addStyleName("matrix-button");
            popup.setWidth(15, Sizeable.Unit.PIXELS);
            popup.setHeight(15, Sizeable.Unit.PIXELS);
            popup.addClickListener((Button.ClickListener & Serializable) event -> {
                VerticalLayout layout = new VerticalLayout();
                layout.addComponent(new Label(Messages.message("parametrization.parameters.entries.valuePopup.newValue")));
                TextArea editedValue = new TextArea();
                editedValue.setHeight(260, Sizeable.Unit.PIXELS);
                editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
                editedValue.setValue(valueField.getValue());
                layout.addComponent(editedValue);
                DialogBox.openConfirm(Messages.message("parametrization.parameters.entries.valuePopup.title"), layout, result -> {
                    if (result) {
                        valueField.setValue(editedValue.getValue());
                        view.updateCell(dto.getEntityId(), index + 1, valueField.getValue());
                    }
                });
            });
            columnLayout.addComponent(popup);
            columnLayout.setComponentAlignment(popup, Alignment.MIDDLE_CENTER);
            calculateRatio(columnLayout, valueField, popup);
        }
        return columnLayout;
    }

    private TrimTextField createTextField(EntryListingDto dto, int index, int maxLength,
                                          boolean withLengthValidation) {
        TrimTextField field = new TrimTextField();
        field.setSizeFull();
        // The binder's bean is the cell string itself; reading and writing actually go through the
        // dto via the bound getter and setter below.
        Binder<String> binder = new Binder<>();
        binder.setBean(dto.getLevelValue(index));
        Binder.BindingBuilder<String, String> textFieldBindingBuilder = binder.forField(field);
        if (withLengthValidation) {
            textFieldBindingBuilder = textFieldBindingBuilder
                    .withValidator((Validator<String> & Serializable) (value, valueContext) -> {
                        String text = value;
                        // Uses >=, so with maxLength 500 a 500-character value already fails.
                        // Failing also pops up an error notification besides marking the field.
                        if (text.length() >= maxLength) {
                            String errorMessage = Messages.message("parametrization.parameters.entries.tooLongStringError",
                                    maxLength);
                            Notification.show(errorMessage,
                                    Notification.Type.ERROR_MESSAGE);
                            return ValidationResult.error(errorMessage);
                        }
                        return ValidationResult.ok();
                    });
        }
        textFieldBindingBuilder
                .withValidator((Validator<String> & Serializable) (value, valueContext) -> validator.isValidType(value, index) ?
                        ValidationResult.ok() :
                        ValidationResult.error(Messages.message("parametrization.parameters.import.error.incorrectEntryType",
                                view.getParameter().getAllLevels().get(index).getCode())))
                .bind((ValueProvider & Serializable) s -> dto.getLevelValue(index),
                        (Setter & Serializable) (s, s2) -> dto.setLevelValue(index, (String) s));
        // The view is sent the field's text on blur or popup confirm, not on each keystroke. The level
        // position is passed shifted by one, so index 0 is sent as 1.
        field.addBlurListener((FieldEvents.BlurListener & Serializable) event -> view
                .updateCell(dto.getEntityId(), index + 1, field.getValue()));
        return field;
    }

    private boolean lengthToBig(String value) {
        // Strictly greater: with limit 50, a 50-character value is not too long and a 51-character
        // one is.
        return value != null && value.length() > lengthLimit;
    }

    /**
     * The popup takes 6 of 100 parts of the cell below 5 level columns, 1.1 of 10 for 5 to 7
     * columns, and 1.6 of 10 for 8 or more.
     */
    private void calculateRatio(HorizontalLayout columnLayout, TextField valueField,
                                NativeButton popup) {
        if (howManyColumns < 5) {
            columnLayout.setExpandRatio(popup, 6f);
            columnLayout.setExpandRatio(valueField, 94f);
        } else if (howManyColumns < 8) {
            columnLayout.setExpandRatio(popup, 1.1f);
            columnLayout.setExpandRatio(valueField, 8.9f);
        } else {
            columnLayout.setExpandRatio(popup, 1.6f);
            columnLayout.setExpandRatio(valueField, 8.4f);
        }
    }

    private HorizontalLayout createLevelLabel(EntryListingDto dto, int index) {
        HorizontalLayout columnLayout = new HorizontalLayout();
        columnLayout.setSpacing(true);
        String value = dto.getLevelValue(index);
        Label field = new Label(value);
        columnLayout.addComponent(field);
        // A cascade value makes the whole cell clickable and skips truncation, however long the
        // value is.
        if (isCascade(value)) {
            columnLayout.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> view.navigateToCascade(value));
            return columnLayout;
        }
        if (lengthToBig(value)) {
            // Shows lengthLimit minus one characters: with limit 50, the label holds the first 49
            // characters.
            field.setValue(value.substring(0, lengthLimit - 1));
            NativeButton fullValuePopup = new NativeButton();
            fullValuePopup.setIcon(FontAwesome.ELLIPSIS_H);
            fullValuePopup.setHeight(15, Sizeable.Unit.PIXELS);
            fullValuePopup.setWidth(15, Sizeable.Unit.PIXELS);
            fullValuePopup.addStyleName("mpp-button");
            fullValuePopup.addStyleName("matrix-button");
            // The full value is shown read-only in an info dialog; its close callback does
            // nothing.
            fullValuePopup.addClickListener((Button.ClickListener & Serializable) event -> {
                VerticalLayout layout = new VerticalLayout();
                layout.addComponent(new Label(Messages.message("parametrization.parameters.entries.wholeValue")));
                TextArea editedValue = new TextArea();
                editedValue.setHeight(260, Sizeable.Unit.PIXELS);
                editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
                editedValue.setValue(value);
                editedValue.setReadOnly(true);
                layout.addComponent(editedValue);
                InfoDialogBox.openInfo(Messages.message("parametrization.parameters.entries.valuePreview"), layout, () -> {
                });
            });
            columnLayout.addComponent(fullValuePopup);
        }
        return columnLayout;
    }

    private boolean isCascade(String value) {
        // Values starting with "$p" or "$f" count as cascade references; null never does.
        return value != null && (value.startsWith("$p") || value.startsWith("$f"));
    }

    /**
     * Below 5 level columns the limit is 100, from 8 upward it is 25, and 5 to 7 keep the default
     * 50.
     */
    private void calculateLengthLimit() {
        if (this.howManyColumns < 5) {
            this.lengthLimit = 100;
        } else if (this.howManyColumns >= 8) {
            this.lengthLimit = 25;
        }
    }

    private void setEditionModeSettings(ParameterDetailsView view) {
        addStyleName("param-entries");
        if (view.areEntriesEdited()) {
            alignRowButtons();
            addStyleName("edit-mode");
        }
    }

    /**
     * Only called in edit mode, which is the only mode where the action column with this id
     * exists.
     */
    private void alignRowButtons() {
        getColumn(LP_COLUMN_KEY).setStyleGenerator(
                (StyleGenerator & Serializable) row -> "v-align-center");
        getColumn(ADDITIONAL_ACTION).setStyleGenerator(
                (StyleGenerator & Serializable) row -> "v-align-center");
    }

    /**
     * Adds one filter per level, keyed by the same unique code used as that level's column id.
     */
    private void addEntryFilters(Collection<ParameterLevelDto> levels) {
        levels.forEach(level -> {
            String uniqueCode = ParameterLevelsUtil.getUniqueLevelCode(level.getCode(), level instanceof InputLevelDto);
            addFilter(new FilterConfiguration.Builder().columnId(uniqueCode).create());
        });
    }

    /**
     * Refreshes first so the new entry is loaded, selects it by id with no values, then scrolls to
     * the last row.
     */
    void selectNewRow(int newEntryId) {
        getDataProvider().refreshAll();
        selectRow(newEntryId, new String[]{});
        scrollToEnd();
    }

    private void selectRow(int entryId, String[] row) {
        getSelectionModel().select(new EntryListingDto(entryId, row));
    }

    Map<String, PropertyFilterable<?>> getLevelFilters() {
        // Returns the live map, so changes made by callers affect the filters the next fetch uses.
        return levelToFilterMapping;
    }

    void updateFilters(Collection<LevelValue> filters) {
        // Each value is routed to the filter of the column whose id matches the level's unique
        // code.
        filters.forEach(filter -> updateFilter(filter.getLevelInfo().getUniqueLevelCode(),
                filter.getValue()));
    }

    @Override
    public void filterUpdated(String property, PropertyFilterable<?> filter) {
        // Replaces any earlier filter for the same property; the refresh makes fetch and count run
        // again with the new filter set.
        levelToFilterMapping.put(property, filter);
        getDataProvider().refreshAll();
    }

    @Override
    public void filterRemoved(String property) {
        // Removing a property with no filter still triggers a refresh.
        levelToFilterMapping.remove(property);
        getDataProvider().refreshAll();
    }
}
