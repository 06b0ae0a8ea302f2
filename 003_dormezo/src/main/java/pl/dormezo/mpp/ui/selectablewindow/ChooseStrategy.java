/*
 * Tracks which components of a selectable window are marked, giving each marked component a
 * highlight style and keeping it in a shared selected collection. layoutClicked compares the
 * clicked component by identity with the last marked one and calls one of two hooks. The
 * single-selection strategy moves the mark to a newly clicked component and ignores repeat clicks.
 * The multiple-selection strategy toggles components, and a second click on the current one
 * unmarks it. Unmarking sets the style name to an empty string, which replaces every style on the
 * component, not only the highlight.
 */
package pl.dormezo.mpp.ui.selectablewindow;

import com.vaadin.ui.AbstractComponent;

import java.util.ArrayList;
import java.util.Collection;

abstract class ChooseStrategy {

    private static final String SELECTED_STYLE = "selectable-window-selected-item";
    private Collection<AbstractComponent> selected = new ArrayList<>();
    /**
     * Last marked component; null before the first mark and after unmarkCurrent.
     */
    private AbstractComponent current;

    void layoutClicked(AbstractComponent clicked) {
        if (current != clicked) {
            clickedOther(clicked);
        } else {
            clickLastClicked(clicked);
        }
    }

    Collection<AbstractComponent> getSelected() {
        return selected;
    }

    protected abstract void clickedOther(AbstractComponent clicked);

    protected abstract void clickLastClicked(AbstractComponent clicked);

    protected void unmarkCurrent() {
        if (current != null) {
            current.setStyleName("");
            selected.remove(current);
            current = null;
        }
    }

    protected void markNew(AbstractComponent clicked) {
        current = clicked;
        current.setStyleName(SELECTED_STYLE);
        selected.add(current);
    }

    static class SingleSelectionStrategy extends ChooseStrategy {

        @Override
        protected void clickedOther(AbstractComponent clicked) {
            unmarkCurrent();
            markNew(clicked);
        }

        @Override
        protected void clickLastClicked(AbstractComponent clicked) {
            /* no op */
        }

    }

    static class MultipleSelectionStrategy extends ChooseStrategy {

        @Override
        protected void clickedOther(AbstractComponent clicked) {
            // A selected component that is not current is only unstyled and dropped, so current
            // still points at the previous mark.
            if (getSelected().contains(clicked)) {
                clicked.setStyleName("");
                getSelected().remove(clicked);
            } else {
                markNew(clicked);
            }
        }

        @Override
        protected void clickLastClicked(AbstractComponent clicked) {
            unmarkCurrent();
        }
    }
}
