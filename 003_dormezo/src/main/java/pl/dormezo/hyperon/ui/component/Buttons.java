/*
 * Static factory for styled Vaadin buttons. Each builder starts from a plain button and adds style
 * names, icons, captions or listeners on top. Panel buttons carry both the basic and the panel
 * style, and link buttons carry only the link style.
 */
package pl.dormezo.hyperon.ui.component;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;

import pl.dormezo.mpp.ui.Messages;

public class Buttons {

    /**
     * Throws so that the class is used only through its static builders and never instantiated.
     */
    public Buttons() {
        throw new UnsupportedOperationException();
    }


    public static Button toDashboardPanelBtn(String tooltip, Button.ClickListener clickListener) {
        Button button = panelButton(Messages.message("common.link"), VaadinIcons.PIN);
        button.addClickListener(clickListener);
        // The caller's text is passed as an argument to the localized tooltip message rather than
        // shown as is.
        button.setDescription(Messages.message("common.dashboard.add.tooltip", tooltip));
        return button;
    }

    public static Button panelButton(String caption, VaadinIcons icon) {
        Button button = basicButton(caption);
        button.addStyleName("panel-button");
        // A null icon leaves the button without an icon instead of failing.
        if (icon != null) {
            button.setIcon(icon);
        }
        return button;
    }

    public static Button basicButton(String caption) {
        Button button = new Button(caption);
        // setStyleName replaces any earlier style names, so it must run before addStyleName in
        // panelButton or the panel style would be lost.
        button.setStyleName("mpp-button");
        return button;
    }
    public static Button inTableBtn(VaadinIcons icon){
        Button button = linkButton();
        button.setIcon(icon);

        return button;
    }

    public static Button linkButton(String caption) {
        Button button = linkButton();
        button.setCaption(caption);

        return button;
    }

    public static Button linkButton() {
        Button button = new Button();
        button.addStyleName("link");
        return button;
    }

}
