/*
 * Stand-in for the PopupButton add-on, which no registry here serves: own code written from the calls
 * the UI makes. A core Button whose click opens its content in a popup (a core Window without header,
 * placed under the button) and, when open, closes it; a click outside the popup or Escape closes it too.
 * Placing and the outside click are watched in the browser by PopupButtonExtension (a JavaScript
 * extension), so the default widgetset renders all of it.
 */
package org.vaadin.hene.popupbutton;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

@StyleSheet("popup-button.css")
public class PopupButton extends Button {

    private static final long serialVersionUID = 1L;

    /** Where the popup first opens below the button's top edge, until the browser has placed it. */
    private static final int FIRST_OFFSET_BELOW_TOP = 38;

    private final Window popup = new Window();
    private final PopupButtonExtension extension;
    private Component content;

    public PopupButton() {
        popup.setResizable(false);
        popup.setDraggable(false);
        popup.addStyleName("popup-button-popup");
        extension = new PopupButtonExtension(this);
        popup.addCloseListener(event -> extension.popupClosed());
        addClickListener(event -> {
            if (popup.isAttached()) {
                closePopup();
            } else {
                openPopup(event.getClientX() - event.getRelativeX(),
                        event.getClientY() - event.getRelativeY() + FIRST_OFFSET_BELOW_TOP);
            }
        });
    }

    public void setContent(Component content) {
        this.content = content;
        popup.setContent(content);
    }

    public Component getContent() {
        return content;
    }

    private void openPopup(int x, int y) {
        UI ui = getUI();
        popup.setPosition(Math.max(0, x), Math.max(0, y));
        ui.addWindow(popup);
        extension.popupOpened(popup);
    }

    void closePopup() {
        popup.close();
    }

    /** The popup belongs to its button: it goes when the button leaves the screen (not the closing UI). */
    @Override
    public void detach() {
        if (popup.isAttached() && !getUI().isClosing()) {
            closePopup();
        }
        super.detach();
    }

    void placePopup(int x, int y) {
        if (popup.isAttached()) {
            popup.setPosition(x, y);
        }
    }
}
