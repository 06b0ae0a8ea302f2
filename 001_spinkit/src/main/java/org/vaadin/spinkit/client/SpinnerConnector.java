/*
 * Client-side connector that keeps the widget's dependent style names in step with the server
 * state. On every state change it reads the type and size from SpinnerState and swaps each one
 * through replaceStyle. The two fields remember the names currently applied, so the next change
 * removes exactly those names before adding the new ones.
 */
package org.vaadin.spinkit.client;

import com.vaadin.client.communication.StateChangeEvent;
import com.vaadin.client.ui.AbstractComponentConnector;
import com.vaadin.shared.ui.Connect;

import org.vaadin.spinkit.Spinner;
import org.vaadin.spinkit.shared.SpinnerState;

/**
 * Joins the server side Spinner to SpinnerWidget. The spinner's type and size are shown as
 * dependent style names of the widget's "sk" element, e.g. "sk-circle" and "sk-small".
 */
@Connect(Spinner.class)
public class SpinnerConnector extends AbstractComponentConnector {

    private static final long serialVersionUID = 1L;

    /** Dependent style names currently applied for the type and the size; null when none. */
    private String typeStyle;
    private String sizeStyle;

    @Override
    public SpinnerWidget getWidget() {
        return (SpinnerWidget) super.getWidget();
    }

    @Override
    public SpinnerState getState() {
        return (SpinnerState) super.getState();
    }

    @Override
    public void onStateChanged(StateChangeEvent stateChangeEvent) {
        super.onStateChanged(stateChangeEvent);
        SpinnerState state = getState();
        // This runs on every state change, not only when the type changed; an unchanged type is
        // removed and added again, and it ends up applied once.
        typeStyle = replaceStyle(typeStyle, state.type == null ? null : state.type.name());
        sizeStyle = replaceStyle(sizeStyle, state.size == null ? null : state.size.name());
    }

    /**
     * Removes the dependent style name applied before and applies the one for the given constant
     * name instead.
     *
     * @return the style name now applied, or null when name is null
     */
    private String replaceStyle(String applied, String name) {
        // A null constant name, e.g. after the server clears the size, gives null. The old style
        // is then removed and nothing is applied in its place.
        String style = name == null ? null : name.toLowerCase();
        // Removal comes before addition so that when the old and new names are equal, e.g. both
        // "small", the style stays applied; the reverse order would add it and then take it away.
        if (applied != null) {
            getWidget().removeStyleDependentName(applied);
        }
        if (style != null) {
            getWidget().addStyleDependentName(style);
        }
        return style;
    }
}
