/*
 * Dialog body that lays out one button per item from getSelectableList in a fixed-size grid,
 * letting subclasses supply the grid size, button creation and click handling.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Panel;

import java.util.List;

public abstract class SelectableButtonGridDialogBox<T> extends DialogBox {

    private static final long serialVersionUID = 7236930465073598478L;
    /**
     * Null until initBodyComponent has run.
     */
    private GridLayout layout;

    public GridLayout getLayout() {
        return layout;
    }

    @Override
    protected Component initBodyComponent() {
        Panel panel = new Panel();
        panel.setSizeFull();

        List<T> items = getSelectableList();

        layout = new GridLayout(getColumns(), getRows());
        for (int j = 0; j < layout.getRows(); j++) {
            for (int i = 0; i < layout.getColumns(); i++) {
                // Row-major index: with 3 columns, 2 rows and 4 items, row 0 holds items 0–2, row
                // 1 holds item 3 in column 0, and items past rows × columns are never shown.
                if (j * layout.getColumns() + i < items.size()) {
                    Button b = createButton(items.get(j * layout.getColumns() + i));
                    addClickEvent(b, items.get(j * layout.getColumns() + i));
                    layout.addComponent(b, i, j);
                }
            }
        }
        panel.setContent(layout);
        return panel;
    }

    protected abstract int getRows();
    protected abstract int getColumns();
    protected abstract List<T> getSelectableList();
    protected abstract Button createButton(T item);
    protected abstract void addClickEvent(Button button, T item);
}
