/*
 * A native button with an HTML caption pushed below its icon by two line breaks, so the icon and
 * text stack vertically.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.vaadin.server.Resource;
import com.vaadin.ui.NativeButton;

public class VerticalButton extends NativeButton {
    private static final long serialVersionUID = 6133541226365955565L;

    public VerticalButton(String caption, Resource icon) {
        setHtmlContentAllowed(true);
        setCaption("<br><br>" + caption);
        setIcon(icon);
    }
}
