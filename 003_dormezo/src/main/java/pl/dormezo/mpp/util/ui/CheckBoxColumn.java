/*
 * Hooks the selection logic inherited from AbstractCheckBoxColumn to a Vaadin 7 Table. It adds a
 * generated checkbox column, and its header is a checkbox drawn as HTML that reflects allSelected.
 * A click on that header calls the inherited selectAll and setButtonVisibility.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.util.List;

public class CheckBoxColumn extends AbstractCheckBoxColumn implements Serializable {

    private static final long serialVersionUID = 33403484685813447L;
    private Table table;

    public CheckBoxColumn(Container lazyEntityContainer, Table table, List<Button> buttons) {
        super(lazyEntityContainer, buttons);
        this.table = table;
    }

    @Override
    public void addCheckBoxColumn() {
        table.addGeneratedColumn("checkBoxColumnId", new Table.ColumnGenerator() {

            private static final long serialVersionUID = -4324695917877016740L;

            @Override
            public Component generateCell(Table source, Object itemId, Object columnId) {
                // Item ids must be Integer; any other id type makes cell generation throw
                // ClassCastException.
                Integer key = (Integer) itemId;
                return initCheckbox(key);
            }
        });

        table.addHeaderClickListener(new Table.HeaderClickListener() {

            private static final long serialVersionUID = 2410699120777917997L;

            public void headerClick(Table.HeaderClickEvent event) {
                // Clicks on other column headers are ignored.
                if ("checkBoxColumnId".equals(event.getPropertyId())) {
                    selectAll();
                    setButtonVisibility();

                }
            }
        });
        // Sets the initial header after the column exists, so it matches the current allSelected
        // value.
        setColumnHeader();
    }

    @Override
    public void setColumnHeader() {
        // The header is rebuilt as a checked or unchecked checkbox from the inherited allSelected
        // flag.
        if (allSelected) {
            table.setColumnHeader("checkBoxColumnId", "<input type='checkbox' style =\"margin:0px; \" checked/>");

        } else {
            table.setColumnHeader("checkBoxColumnId", "<input type='checkbox' style =\"margin:0px \"/>");
        }
        // Width is set again on every header refresh.
        table.setColumnWidth("checkBoxColumnId", 35);
    }

    public Table getTable() {
        return table;
    }

}
