/*
 * Adds a copy-to-clipboard control to a layout. A hidden label holds the text under a random id,
 * and a button refers to that id. Both go at the end of the layout, label first.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.ui.Layout;
import com.vaadin.v7.ui.Label;

import java.util.UUID;

public class ClipboardUtils {

    private ClipboardUtils() {
        // Throws even when reached by reflection, so the class is never instantiated.
        throw new UnsupportedOperationException();
    }

    public static ClipboardButton addCopyToClipboardButton(Layout layout, String textToCopy, boolean replaceButtonWithIcon) {
        String copyId = getLabelId();

        Label label = RedesignedComponentsFactory.hiddenLabel(textToCopy);
        label.setId(copyId);
        layout.addComponent(label);

        // The button finds its text through the label id, so the label must carry this id before
        // the button is built.
        ClipboardButton button = RedesignedComponentsFactory.clipboardButton(copyId, replaceButtonWithIcon);
        layout.addComponent(button);

        return button;
    }

    private static String getLabelId() {
        // A random UUID suffix, so two buttons on one page do not share the label id.
        return "copyToClipboard_" + UUID.randomUUID();
    }

}
