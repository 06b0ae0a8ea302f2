/*
 * Builds the application's Vaadin components through static factories and fluent builders.
 * TableBuilder, ButtonBuilder and GridLayoutBuilder each wrap one component, change it in place on
 * every call, and return that same instance from build(). The class also makes combo boxes filled
 * with free-text suggestions or enum captions, styled labels, notifications and a locked split
 * panel. It also makes a table cell that shows a truncated monospace text with a button that opens
 * the full text in a dialog. The repaint helpers run an action through UI.access on the current or
 * a given UI.
 */
package pl.dormezo.mpp.ui;

import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;
import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;

public class UIToolKit {
    /**
     * Container property id that holds each combo box item's caption; SuggestionField and
     * EnumField both use it.
     */
    private static final String OPTION_LABEL = "_label";
    /**
     * Key in the table's data map under which withEditableColumns stores the list of editable
     * column ids.
     */
    private static final String OPTION_EDITABLE_COLUMNS = "_editableColumns";

    /**
     * Throws so the utility class cannot be instantiated, not even from inside the class.
     */
    private UIToolKit() {
        throw new UnsupportedOperationException();
    }

    public static TableBuilder wrapTable(Table existingTable) {
        // Sets defaults (full size, no selection, footer, reordering, collapsing or null
        // selection) before the builder is handed out, so later builder calls can still override
        // them.
        existingTable.setSizeFull();
        existingTable.setSelectable(false);
        existingTable.setFooterVisible(false);
        existingTable.setColumnReorderingAllowed(false);
        existingTable.setColumnCollapsingAllowed(false);
        existingTable.setNullSelectionAllowed(false);
        return new TableBuilder(existingTable);
    }

    public static TableBuilder newTable() {
        return wrapTable(new Table());
    }

    /**
     * Requires a current UI on the calling thread; UI.access runs the action under that UI's
     * session lock, possibly after this method returns if another thread holds the lock.
     */
    public static void repaint(final Runnable repaintAction) {
        UI.getCurrent().access(repaintAction);
    }

    public static void repaint(final Runnable repaintAction, UI ui) {
        Objects.requireNonNull(ui, "ui must not be null");

        // Makes ui the thread's current UI so the one-argument repaint targets it; ui stays
        // current on this thread after the call returns.
        UI.setCurrent(ui);
        repaint(repaintAction);
    }

    public static Label createTitleLabel(final String text) {
        Label label = new Label(text);
        label.setStyleName("title");
        return label;
    }

    /**
     * Konfiguruje wygląd tabeli i ułatwia tworzenie kolumn
     */
    public static class TableBuilder implements Serializable {
        private static final long serialVersionUID = 1L;

        private Table instance;
        /**
         * Id of the column most recently added through withColumn; withColumnConverter and
         * withColumnAlignment apply to it, so call them right after the column they configure.
         */
        private String createdColumnId;
        /**
         * Read at the moment a column is added, so withSetColumnHeader affects only columns added
         * after it.
         */
        private boolean setColumnHeader = true;

        TableBuilder(final Table instance) {
            this.instance = instance;
            createdColumnId = "";
        }


        /**
         * Sets the width and header before the column exists as a property or generated column;
         * every public withColumn goes through here.
         */
        TableBuilder withColumn(final String columnId, int columnWidth, final String labelKey) {
            createdColumnId = columnId;

            setColumentWidth(columnId, columnWidth);
            setColumnHeader(columnId, labelKey);

            return this;
        }

        public TableBuilder withSetColumnHeader(boolean setColumnHeader) {
            this.setColumnHeader = setColumnHeader;
            return this;
        }

        public TableBuilder withColumn(final String columnId, int columnWidth, final Table.ColumnGenerator generator) {
            return withColumn(columnId, columnWidth, generator, null);
        }

        @SuppressWarnings("unchecked")
        public TableBuilder withColumn(final String columnId, int columnWidth, final Table.ColumnGenerator generator,
                                       final String keyLabel) {
            // Records the id as the current column before the column is generated or made visible.
            withColumn(columnId, columnWidth, keyLabel);
            if (generator != null) {
                instance.addGeneratedColumn(columnId, generator);
            } else {
                //only visible columns should be set
                @SuppressWarnings("rawtypes")
                Set<Object> columns = new LinkedHashSet(Arrays.asList(instance.getVisibleColumns()));
                // Without a generator the id must already be a container property; it is appended
                // at the end of the visible columns unless already present, and LinkedHashSet
                // keeps the existing order.
                if (!columns.contains(columnId)) {
                    columns.add(columnId);
                    instance.setVisibleColumns(columns.toArray());
                }
            }
            return this;
        }

        public TableBuilder withColumn(final String columnId, int width, Class<?> type, Object defaultValue) {
            // The String cast selects the label-key overload with a null key, so the header comes
            // from "table.column.<id>".
            withColumn(columnId, width, (String) null);
            instance.addContainerProperty(columnId, type, defaultValue);
            return this;
        }

        public TableBuilder withColumnConverter(Converter<String, ?> converter) {
            instance.setConverter(createdColumnId, converter);
            return this;
        }

        public TableBuilder withColumnAlignment(Table.Align align) {
            instance.setColumnAlignment(createdColumnId, align);
            return this;
        }

        public TableBuilder withContainer(Container newDataSource, String... containerVisibleColumns) {
            instance.setContainerDataSource(newDataSource);
            // A null array becomes empty, which hides every column; the given ids must be
            // properties of the new container.
            instance.setVisibleColumns(containerVisibleColumns == null ? new String[0] : containerVisibleColumns);
            return this;
        }

        @SuppressWarnings("unchecked")
        public TableBuilder withEditableColumns(String... editableColumns) {
            // Editing is switched on only when at least one column id is given; an empty call
            // switches it off but still stores an empty list.
            instance.setEditable(ArrayUtils.isNotEmpty(editableColumns));
            // Reuses the table's existing data map so its other entries survive; the table's data
            // must be null or a HashMap for this cast.
            Map<String, Object> data = (HashMap<String, Object>) instance.getData();
            if (data == null) {
                data = new HashMap<>();
            }
            data.put(OPTION_EDITABLE_COLUMNS, Arrays.asList(editableColumns));
            instance.setData(data);
            return this;
        }

        public Table build() {
            return instance;
        }

        private void setColumnHeader(String columnId, String labelKey) {
            if (setColumnHeader) {
                // Uses the key "table.column.<columnId>" when no key is given, e.g. columnId
                // "name" gives the translation of "table.column.name", upper-cased.
                instance.setColumnHeader(columnId, message(labelKey == null ? "table.column" + "." + columnId : labelKey).toUpperCase());
            }
        }

        private void setColumentWidth(String columnId, int columnWidth) {
            // A width of -1 means "expand": ratio 1 shares the leftover width, while any other
            // value is a pixel width.
            if (columnWidth == -1) {
                instance.setColumnExpandRatio(columnId, 1);
            } else {
                instance.setColumnWidth(columnId, columnWidth);
            }
        }
    }

    public static ButtonBuilder newButton() {
        // Starts from a basic button with an empty caption; newNativeButton starts from a plain
        // NativeButton instead.
        return new ButtonBuilder(Buttons.basicButton(""));
    }

    public static ButtonBuilder newNativeButton() {
        return new ButtonBuilder(new NativeButton());
    }

    /**
     * Konfiguruje wygląd buttona i ułatwia tworzenie
     */
    public static class ButtonBuilder implements Serializable {
        private static final long serialVersionUID = 1L;

        private ButtonBuilder(Button instance) {
            this.instance = instance;
        }

        private Button instance;

        public ButtonBuilder withIconOnly(ThemeResource icon) {
            // setStyleName replaces any style names set before, unlike withStyleName, which adds
            // one; the caption is cleared so only the icon shows, with the width fitted to it.
            instance.setStyleName("iconButton");
            return withFixedWidth().withCaption(null).withIcon(icon);
        }

        public ButtonBuilder withRemoveIcon() {
            return withIconOnly(UITheme.ICON_DELETE);
        }


        public ButtonBuilder withIcon(ThemeResource icon) {
            instance.setIcon(icon);
            return this;
        }

        public ButtonBuilder withIcon(Resource icon) {
            instance.setIcon(icon);
            return this;
        }

        public ButtonBuilder withDefaultWidth() {
            return withWidth("100px");
        }

        public ButtonBuilder withWidth(String width) {
            instance.setWidth(width);
            return this;
        }

        public ButtonBuilder withFixedWidth() {
            instance.setSizeUndefined();
            return this;
        }

        public ButtonBuilder withCaption(String caption) {
            // A null or blank caption becomes "", so a caption set earlier is cleared rather than
            // kept.
            if (isNotBlank(caption)) {
                instance.setCaption(caption);
            } else {
                instance.setCaption("");
            }

            return this;
        }

        public ButtonBuilder withToolTip(String tooltip) {
            if (isNotBlank(tooltip)) {
                instance.setDescription(tooltip);
            } else {
                instance.setDescription("");
            }
            return this;
        }
        
        public ButtonBuilder withClickListener(Button.ClickListener listener) {
            if (listener != null) {
                instance.addClickListener(listener);
            }
            return this;
        }

        /**
         * Registers a keyboard shortcut that clicks the button; the ints are Vaadin key and
         * modifier codes.
         */
        public ButtonBuilder withKeyShortcut(int keyCode, int... modifiers) {
            instance.setClickShortcut(keyCode, modifiers);
            return this;
        }

        public ButtonBuilder withStyleName(String styleName) {
            if (isNotBlank(styleName)) {
                instance.addStyleName(styleName);
            }
            return this;
        }


        public ButtonBuilder requireParReadRights() {
            // Sets the enabled state outright, overriding any earlier setEnabled; a disabled
            // button gets a tooltip explaining that a right is needed.
            boolean enabled = UserRoleChecker.hasAnyParamReadRight();
            instance.setEnabled(enabled);
            if (!enabled) {
                withToolTip(message("common.systemRightRequired"));
            }

            return this;
        }

        public ButtonBuilder requireRight(String systemRightCode) {
            boolean enabled = UserRoleChecker.hasRight(systemRightCode);
            instance.setEnabled(enabled);
            if (!enabled) {
                // The missing right's code is passed to the message as an argument.
                withToolTip(message("common.systemRightRequired", systemRightCode));
            }

            return this;
        }

        public ButtonBuilder requireRight(SystemRights systemRight) {
            return requireRight(systemRight.toString());
        }

        public Button build() {
            return instance;
        }
    }

    public static ComboBox createSuggestionField(Collection<String> suggestions, String value) {
        return new SuggestionField(value, suggestions);
    }

    public static class SuggestionField extends ComboBox {
        private static final long serialVersionUID = 1L;

        SuggestionField(final String value, final Collection<String> suggestions) {
            initialize(value, suggestions);
        }

        protected void initialize(final String value, final Collection<String> suggestions) {
            // Typed text that matches no suggestion is accepted as a new item, and the filter
            // matches substrings.
            setNewItemsAllowed(true);
            setFilteringMode(FilteringMode.CONTAINS);
            // Resets the data source before the caption property is added to it and items are
            // filled in.
            setContainerDataSource(null);

            addContainerProperty(OPTION_LABEL, String.class, null);
            setItemCaptionPropertyId(OPTION_LABEL);

            for (final String sugesstion : suggestions) {
                // Each suggestion is both the item id and its caption, so the selected value is
                // the plain string.
                addItem(sugesstion).getItemProperty(OPTION_LABEL).setValue(sugesstion);
            }
            // Adds the current value as an item when it is missing from the suggestions, so it can
            // still be displayed; a null or empty value is skipped.
            if (isNotEmpty(value) && getItem(value) == null) {
                addItem(value).getItemProperty(OPTION_LABEL).setValue(value);
            }
        }
    }

    public static <E extends Enum<E>> EnumField<E> createEnumField(Class<E> enumType) {
        return new EnumField<>(enumType);
    }

    public static class EnumField<E extends Enum<E>> extends ComboBox {
        private static final long serialVersionUID = 1L;

        EnumField(Class<E> enumType) {
            initialize(enumType);
        }

        protected void initialize(Class<E> enumType) {
            setFilteringMode(FilteringMode.CONTAINS);
            setContainerDataSource(null);

            // Captions default to "" and are then set per constant from enumMessage.
            addContainerProperty(OPTION_LABEL, String.class, "");
            setItemCaptionPropertyId(OPTION_LABEL);

            for (E e : enumType.getEnumConstants()) {
                // Item ids are the enum constants themselves, in declaration order.
                addItem(e).getItemProperty(OPTION_LABEL).setValue(enumMessage(e));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public E getValue() {
            // Returns the selected constant, or null when nothing is selected.
            return (E) super.getValue();
        }
    }

    public static Label createSectionLabel(final String text) {
        Label label = new Label(text);
        label.setStyleName("boldLabel");
        return label;
    }

    public static void showWarning(String title, String msg) {
        Notification.show(title, msg, Type.WARNING_MESSAGE);
    }

    public static void showError(String title, String msg) {
        Notification.show(title, msg, Type.ERROR_MESSAGE);
    }

    public static void showInfo(String title, String msg) {
        Notification.show(title, msg, Type.HUMANIZED_MESSAGE);
    }

    public static GridLayoutBuilder newGridLayout() {
        // The grid starts as 1x1 with no rows filled, so the first addRow fills row 0 instead of
        // inserting a new row.
        boolean emptyAtStart = true;
        return new GridLayoutBuilder(new GridLayout(1, 1), emptyAtStart);
    }

    public static class GridLayoutBuilder {
        private final GridLayout instance;
        private boolean empty;

        GridLayoutBuilder(GridLayout instance, boolean emptyAtStart) {
            this.instance = instance;
            this.empty = emptyAtStart;
        }

        public GridLayoutBuilder addRow(List<Component> row) {
            // The column count grows to the widest row and never shrinks; shorter rows leave their
            // trailing cells empty.
            if (row.size() > instance.getColumns()) {
                instance.setColumns(row.size());
            }

            // Appends at the end: after rows of 2 and then 3 components, the grid has 2 rows and 3
            // columns, and cell (2,0) stays empty.
            int newRowIndex = empty ? 0 : instance.getRows();
            if (!empty) {
                instance.insertRow(newRowIndex);
            }
            empty = false;

            for (int i = 0; i < row.size(); i++) {
                instance.addComponent(row.get(i), i, newRowIndex);
            }

            return this;
        }

        public GridLayoutBuilder withDefaultComponentAlignment(Alignment alignment) {
            instance.setDefaultComponentAlignment(alignment);
            return this;
        }

        public GridLayoutBuilder withSpacing() {
            instance.setSpacing(true);
            return this;
        }

        public GridLayout build() {
            return instance;
        }
    }

    public static VerticalSplitPanel newLockedSplitPanel(int firstPanelHeight) {
        VerticalSplitPanel ret = new VerticalSplitPanel();
        // The top area gets a fixed pixel height, and locking stops the user from dragging the
        // divider.
        ret.setSplitPosition(firstPanelHeight, Sizeable.Unit.PIXELS);
        ret.setStyleName("split-niewidzialny");
        ret.setLocked(true);
        return ret;
    }

    public static AbstractComponent createCellWithPopup(final String stringValue, final String popupTitle,
                                                        final int maxCharsInColumn) {
        HorizontalLayout hl = new HorizontalLayout();

        // Truncates the raw text before escaping so an entity is never cut, then turns spaces into
        // &nbsp; so they are not collapsed; e.g. "a b<c" with max 4 gives "a&nbsp;b&lt;".
        // stringValue must not be null.
        String skrotString = StringEscapeUtils.escapeHtml4(
                        stringValue.substring(0, Math.min(stringValue.length(), maxCharsInColumn)))
                .replaceAll(" ", "&nbsp;");
        Label skrotLabel = new Label(skrotString);
        skrotLabel.setSizeUndefined();
        skrotLabel.setStyleName("font-monospace");
        // HTML mode is needed so the entities render as characters, not as literal text.
        skrotLabel.setContentMode(ContentMode.HTML);
        hl.addComponent(skrotLabel);

        Button fullValuePopupButton = createFullValuePopupButton(stringValue, popupTitle);
        hl.addComponent(fullValuePopupButton);
        // The button takes all the remaining width while the label keeps its natural width.
        hl.setExpandRatio(fullValuePopupButton, 1.0f);

        return hl;
    }

    private static Button createFullValuePopupButton(String stringValue, final String levelName) {
        Button ret = Buttons.inTableBtn(VaadinIcons.SEARCH);
        // The intersection cast makes the lambda Serializable, so the button stays serializable
        // together with its listener.
        ret.addClickListener((Button.ClickListener & Serializable) event -> createUsersPanel(stringValue, levelName));
        return ret;
    }

    private static void createUsersPanel(final String stringValue, final String levelName) {
        // Shows the full escaped value as a heading in a dialog whose title is the popup title.
        Label usersLabel = new Label("<h3>" + StringEscapeUtils.escapeHtml4(stringValue) + "</h3>");
        usersLabel.setContentMode(ContentMode.HTML);
        Panel infoBodyComponent = new Panel(usersLabel);
        infoBodyComponent.setSizeFull();
        InfoDialogBox.openInfo(levelName, infoBodyComponent, null);
    }
}
