/*
 * Server-side spinner component. The constructor and small() write the animation type and size
 * into the shared SpinnerState, and the framework sends that state to the client, where
 * SpinnerConnector turns each value into a style name. Both getState overrides only narrow the
 * return type to SpinnerState.
 */
package org.vaadin.spinkit;

import com.vaadin.ui.AbstractComponent;

import org.vaadin.spinkit.shared.SpinnerSize;
import org.vaadin.spinkit.shared.SpinnerState;
import org.vaadin.spinkit.shared.SpinnerType;

/**
 * Server side of the spinner: an animated busy indicator. Type and size travel in SpinnerState
 * to the client connector, which shows them as style names.
 */
public class Spinner extends AbstractComponent {

    private static final long serialVersionUID = 1L;

    public Spinner(SpinnerType type) {
        // The type may be null, in which case the connector applies no type style.
        getState().type = type;
    }

    /**
     * Switches the spinner to the small size.
     *
     * @return this spinner, for chaining after the constructor
     */
    public Spinner small() {
        getState().size = SpinnerSize.SMALL;
        return this;
    }

    @Override
    protected SpinnerState getState() {
        return (SpinnerState) super.getState();
    }

    @Override
    protected SpinnerState getState(boolean markAsDirty) {
        return (SpinnerState) super.getState(markAsDirty);
    }
}
