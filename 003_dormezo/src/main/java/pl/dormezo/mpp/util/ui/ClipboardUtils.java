package pl.dormezo.mpp.util.ui;

import com.vaadin.jsclipboard.ClipboardButton;
import com.vaadin.ui.Layout;
import com.vaadin.v7.ui.Label;

import org.apache.commons.lang.math.RandomUtils;

public class ClipboardUtils {

    private ClipboardUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * The hidden label holds the text, and the button copies it by the label's id. Both are
     * appended to the end of the layout.
     */
    public static ClipboardButton addCopyToClipboardButton(Layout layout, String textToCopy, boolean replaceButtonWithIcon) {
        String copyId = getLabelId();

        Label label = RedesignedComponentsFactory.hiddenLabel(textToCopy);
        label.setId(copyId);
        layout.addComponent(label);

        ClipboardButton button = RedesignedComponentsFactory.clipboardButton(copyId, replaceButtonWithIcon);
        layout.addComponent(button);

        return button;
    }

    private static String getLabelId() {
        // The suffix is random in 0–999, so two buttons on one page can get the same id.
        return "copyToClipboard_" + RandomUtils.nextInt(1000);
    }

}
