package org.vaadin.spinkit.shared;

import com.vaadin.shared.AbstractComponentState;

/**
 * Shared state class for Spinner using states to pass data to the client-side counterpart.
 */
public class SpinnerState extends AbstractComponentState {

    /**
     * Public fields are sent to the client; both stay null until set.
     */
    public SpinnerType type;
    public SpinnerSize size;
}
