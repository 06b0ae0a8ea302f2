/*
 * A link-styled question-mark button that registers a help message for another component with the
 * UI's shared context help, placed to its right, and shows that help when clicked.
 */
package pl.dormezo.mpp.util.ui.button;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.io.Serializable;

import org.vaadin.jonatan.contexthelp.ContextHelp;
import org.vaadin.jonatan.contexthelp.widgetset.client.ui.Placement;

import pl.dormezo.mpp.ui.UIViewImpl;

public class ContextHelpButton extends Button {
    public ContextHelpButton(Component componentForContextHelp, String helpMessage) {
        super("");
        setStyleName("link");
        setIcon(VaadinIcons.QUESTION_CIRCLE_O);
        addStyleName("context-help");
        final ContextHelp contextHelp = UIViewImpl.getContexHelp();

        // The intersection cast makes the lambda Serializable.
        addClickListener((Button.ClickListener & Serializable) clickEvent -> contextHelp.showHelpFor(componentForContextHelp));

        contextHelp.addHelpForComponent(componentForContextHelp, helpMessage, Placement.RIGHT);
    }
}
