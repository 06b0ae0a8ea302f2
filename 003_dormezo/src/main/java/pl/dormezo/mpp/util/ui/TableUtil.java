/*
 * Table helpers for the Vaadin 7 compatibility Table: a column generator that puts a remove button
 * into each row's "actions" cell, and two comparators that sort values without regard to letter
 * case.
 */
package pl.dormezo.mpp.util.ui;

import com.google.common.base.Functions;
import com.google.common.collect.Ordering;
import com.vaadin.ui.Button;
import com.vaadin.v7.data.util.DefaultItemSorter;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;

import java.util.Comparator;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;

public class TableUtil {

    /**
     * Register it on the same table passed to the constructor, because the button removes rows
     * from that stored table rather than from the generator's source.
     */
    public static class RemoveButtonColumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        private final Table table;

        public RemoveButtonColumnGenerator(Table table) {
            this.table = table;
        }

        @Override
        public Object generateCell(final Table source, final Object itemId, Object columnId) {
            // Only the "actions" column gets a cell; any other column id gets null.
            if ("actions".equals(columnId)) {
                HorizontalLayout container = new HorizontalLayout();
                container.addComponent(UIToolKit.newButton().withIconOnly(UITheme.ICON_DELETE).withToolTip(Messages.message("common.remove")).withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        table.removeItem(itemId);
                    }
                }).build());

                return container;
            } else {
                return null;
            }
        }
    }

    /**
     * Nulls sort before everything else, and other values are compared by their toString text,
     * ignoring case, so null, "apple", "Banana" stays in that order.
     */
    public static final Ordering<Object> TO_STRING_IGNORE_CASE_ORDER = Ordering.from(String.CASE_INSENSITIVE_ORDER).onResultOf(Functions.toStringFunction()).nullsFirst();

    public static final Comparator<Object>  IGNORE_CASE_IF_STRING_ORDER   = new DefaultItemSorter.DefaultPropertyValueComparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // Only String values are lowercased; other types reach the default property comparator
            // unchanged, so "b" against "A" compares as "b" against "a" and gives a positive
            // result.
            if (o1 instanceof String) {
                o1 = ((String) o1).toLowerCase();
            }
            if (o2 instanceof String) {
                o2 = ((String) o2).toLowerCase();
            }
            return super.compare(o1, o2);
        }
    };
}
