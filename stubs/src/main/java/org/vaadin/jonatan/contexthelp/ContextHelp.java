/*
 * Stand-in for the ContextHelp add-on, which no registry here serves: own code written from the calls
 * the UI makes. Extends the UI; help texts are registered per component, and showHelpFor shows the
 * component's text in a bubble beside it (context-help.js, a JavaScript extension, so the default
 * widgetset runs it). A click outside the bubble or Escape closes it.
 */
package org.vaadin.jonatan.contexthelp;

import com.vaadin.annotations.JavaScript;
import com.vaadin.annotations.StyleSheet;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.util.Map;
import java.util.WeakHashMap;

import org.vaadin.jonatan.contexthelp.widgetset.client.ui.Placement;

@JavaScript("context-help.js")
@StyleSheet("context-help.css")
public class ContextHelp extends AbstractJavaScriptExtension {

    private static final long serialVersionUID = 1L;

    /** Weak keys, so that help for components that are gone does not keep them for the UI's life. */
    private transient Map<Component, Help> helpByComponent;

    public void extend(UI ui) {
        super.extend(ui);
    }

    public void addHelpForComponent(Component component, String helpText, Placement placement) {
        helps().put(component, new Help(helpText, placement));
    }

    public void showHelpFor(Component component) {
        Help help = helps().get(component);
        if (help != null && component.isAttached()) {
            callFunction("showHelp", component.getConnectorId(), help.text, help.placement.name());
        }
    }

    private Map<Component, Help> helps() {
        if (helpByComponent == null) {
            helpByComponent = new WeakHashMap<>();
        }
        return helpByComponent;
    }

    private static final class Help implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String text;
        private final Placement placement;

        private Help(String text, Placement placement) {
            this.text = text;
            this.placement = placement;
        }
    }
}
