/*
 * Extends a Vaadin table with a leading checkbox column for choosing several rows, replacing the
 * table's own row selection, which is turned off. A column generator creates a checkbox for each
 * rendered row and records it in a map keyed by item id; getSelectedIds reads that map, and the
 * header toggle updates it. Clicking the checkbox column's header flips a select-all flag, sets
 * every recorded checkbox of the current items and redraws the header. When the container becomes
 * empty, the flag, the map and the header are all reset.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.v7.data.Container;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.ui.Messages;

/**
 * Custom table with checkbox to select multiply rows.
 *
 */
public class TableWithCheckbox<ID extends Serializable> extends Table {

    private static final long serialVersionUID = 1L;

    /**
     * Column containing checkbox
     */
    public final static String CHECKBOX_COLUMN_ID = "_selected";


    /**
     * Holds the checkbox created for each rendered item id; it is replaced on each re-render, but
     * the earlier value is carried over.
     */
    private Map<ID, CheckBox> selection;

    /**
     * Select-all state, shown in the header and used as the starting value for checkboxes of rows
     * rendered for the first time.
     */
    private boolean allSelected;


    TableWithCheckbox(String caption, Container dataSource) {
        super(caption, dataSource);
        setSizeFull();
        setSelectable(false);
        setFooterVisible(false);
        setColumnReorderingAllowed(false);
        setColumnCollapsingAllowed(false);
        setNullSelectionAllowed(false);
        selection = new HashMap<>();
        // Called with no ids, this empties the visible columns, so columns added through
        // withColumn appear in the order they are added, starting with the checkbox column.
        setVisibleColumns();
        // by default first column contains checkbox
        withColumn(CHECKBOX_COLUMN_ID, 38, new CheckBoxColumnGenerator());

        addHeaderClickListener(new HeaderClickListener() {
            private static final long serialVersionUID = -4726451267362190105L;

            @Override
            public void headerClick(HeaderClickEvent event) {
                if (CHECKBOX_COLUMN_ID.equals(event.getPropertyId())) {
                    // Each click on the checkbox column's header toggles the select-all state and
                    // applies it to the rows.
                    allSelected = !allSelected;
                    selectAll();
                }
            }

        });
    }


    /**
     * Dodaje kolumnę do tabeli.
     *
     * @param id
     * @param width
     * @param generator
     * @return this
     */
    public TableWithCheckbox<?> withColumn(String id, int width, ColumnGenerator generator) {
        // A width of -1 makes the column expand into leftover space; any other value is a fixed
        // width in pixels.
        if (width == -1) {
            setColumnExpandRatio(id, 1);
        } else {
            setColumnWidth(id, width);
        }

        if (CHECKBOX_COLUMN_ID.equals(id)) {
            // The checkbox column's header is a checkbox input reflecting allSelected, not a
            // translated caption.
            setCheckBoxHeader();
        } else {
            // jeżeli kolumna ma swój header ustawiam go
            setColumnHeader(id,
                    Messages.message("table.column." + id).toUpperCase());
        }
        if (generator != null) {
            addGeneratedColumn(id, generator);
        } else {
            // Columns without a generator are appended to the visible columns; the LinkedHashSet
            // keeps the existing order and ignores an id that is already shown.
            Set<Object> columns = new LinkedHashSet<>(
                    Arrays.asList(getVisibleColumns()));
            columns.add(id);
            setVisibleColumns(columns.toArray());
        }
        return this;
    }

    private void setCheckBoxHeader() {
        if (allSelected) {
            setColumnHeader(CHECKBOX_COLUMN_ID,
                    "<input type='checkbox' style =\"margin:0; \" checked/>");
        } else {
            setColumnHeader(CHECKBOX_COLUMN_ID,
                    "<input type='checkbox' style =\"margin:0 \"/>");
        }

    }


    /**
     * Renders checkbox column in table.
     */
    public class CheckBoxColumnGenerator implements ColumnGenerator {


        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            @SuppressWarnings("unchecked")
            ID id = (ID) itemId;

            CheckBox checkBox = new CheckBox();
            CheckBox previous = selection.get(id);
            // A re-rendered row keeps the value of its previous checkbox, while a new row starts
            // with the select-all state.
            checkBox.setValue(previous != null ? previous.getValue() : allSelected);
            checkBox.setStyleName("checkBoxInTable");
            // The new checkbox replaces the previous one in the map, so later reads see the one on
            // screen.
            selection.put(id, checkBox);

            return checkBox;
        }

    }

    @Override
    public void containerItemSetChange(Container.ItemSetChangeEvent event) {
        super.containerItemSetChange(event);

        // Only an empty container resets the state; other item changes keep the recorded
        // checkboxes.
        if (event.getContainer().size() == 0) {
            allSelected = false;
            selection.clear();
            setCheckBoxHeader();
        }
    }

    /**
     * Returns ids of selected checkboxes.
     *
     * @return Set of ids
     */
    public Set<ID> getSelectedIds() {
        Set<ID> ids = new HashSet<>();
        for (Map.Entry<ID, CheckBox> e : selection.entrySet()) {
            // Reads each recorded checkbox's current value, so the result reflects what the user
            // ticked.
            if (e.getValue() != null && e.getValue().getValue()) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }


    public void removeSelected(Integer id) {
        // Forgets the checkbox recorded for this id, so getSelectedIds no longer reports it.
        selection.remove(id);
    }

    private void selectAll() {
        // The header is redrawn after the rows so that it matches the new flag.
        setAllSelection(allSelected);
        setCheckBoxHeader();
    }

    private void setAllSelection(Boolean value) {
        Collection<?> ids = getContainerDataSource().getItemIds();
        for (Object itemId : ids) {
            ID id = (ID) itemId;
            // Items not rendered yet have no checkbox; they pick up allSelected when their cell is
            // generated.
            if (selection.get(id) != null) {
                selection.get(id).setValue(value);
            }
        }
    }

}
