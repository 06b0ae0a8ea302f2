package org.vaadin.spinkit.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Widget;

/**
 * Client side widget rendering the spinner as a div with the "sk" primary style.
 */
public class SpinnerWidget extends Widget {

    public SpinnerWidget() {
        Element spinner = DOM.createDiv();
        // The element must be set first, since the primary style name is applied to it.
        setElement(spinner);
        setStylePrimaryName("sk");
    }
}
