/*
 * Stand-in for the PopupButton add-on (see PopupButton): the server half of the browser watcher
 * popup-button.js, which places the open popup under its button, keeps it inside the page, and reports
 * a click outside the popup and the button.
 */
package org.vaadin.hene.popupbutton;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.ui.Window;

@JavaScript("popup-button.js")
class PopupButtonExtension extends AbstractJavaScriptExtension {

    private static final long serialVersionUID = 1L;

    PopupButtonExtension(PopupButton button) {
        addFunction("closePopup", arguments -> button.closePopup());
        addFunction("placePopup", arguments -> button.placePopup((int) arguments.getNumber(0), (int) arguments.getNumber(1)));
        extend(button);
    }

    void popupOpened(Window popup) {
        callFunction("popupOpened", popup.getConnectorId());
    }

    void popupClosed() {
        callFunction("popupClosed");
    }
}
