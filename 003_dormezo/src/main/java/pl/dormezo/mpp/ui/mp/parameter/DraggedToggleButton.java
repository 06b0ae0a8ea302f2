/*
 * Wraps a ToggleButton in a drag-and-drop wrapper and keeps the button so code handling the
 * wrapper can get it back through getLevelButton.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.ui.DragAndDropWrapper;

import pl.dormezo.mpp.util.ui.ToggleButton;

public class DraggedToggleButton extends DragAndDropWrapper {

    private static final long serialVersionUID = -2555584937478115048L;
    private ToggleButton root;

    public DraggedToggleButton(ToggleButton root) {
        super(root);
        this.root = root;
    }

    public ToggleButton getLevelButton() {
        return root;
    }
}
