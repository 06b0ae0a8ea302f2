/*
 * Stand-in for the jsclipboard ClipboardButton add-on, which no registry here serves: own code written
 * from the calls the UI makes. A core Button: a click runs a script in the browser that copies the text
 * of the element with the target id to the clipboard (the Clipboard API, or a selected hidden text area
 * and the copy command where that API is not offered), and once it is copied, calls back a JavaScript
 * function registered for this button, which calls the success listeners.
 */
package com.vaadin.jsclipboard;

import com.vaadin.shared.Registration;
import com.vaadin.ui.Button;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import elemental.json.Json;

public class ClipboardButton extends Button {

    private static final long serialVersionUID = 1L;

    /** Called after the browser has copied the text. */
    @FunctionalInterface
    public interface SuccessListener extends Serializable {
        void onSuccess();
    }

    private final String targetId;
    private final List<SuccessListener> successListeners = new ArrayList<>();

    public ClipboardButton(String targetId) {
        this.targetId = targetId;
        addClickListener(event -> copy());
    }

    public void setClipboardButtonCaption(String caption) {
        setCaption(caption);
    }

    public Registration addSuccessListener(SuccessListener listener) {
        successListeners.add(listener);
        return () -> successListeners.remove(listener);
    }

    @Override
    public void attach() {
        super.attach();
        getUI().getPage().getJavaScript().addFunction(callbackName(),
                arguments -> new ArrayList<>(successListeners).forEach(SuccessListener::onSuccess));
    }

    @Override
    public void detach() {
        getUI().getPage().getJavaScript().removeFunction(callbackName());
        super.detach();
    }

    private String callbackName() {
        return "jsclipboardCopied_" + getConnectorId();
    }

    private void copy() {
        getUI().getPage().getJavaScript().execute("(function() {"
                + "var source = document.getElementById(" + Json.create(targetId).toJson() + ");"
                + "if (!source) { return; }"
                + "var text = source.textContent;"
                + "var done = function() { window." + callbackName() + "(); };"
                + "var fallback = function() {"
                + "  var area = document.createElement('textarea');"
                + "  area.value = text; area.setAttribute('readonly', '');"
                + "  area.style.position = 'fixed'; area.style.left = '-9999px';"
                + "  document.body.appendChild(area); area.select();"
                + "  var copied = false;"
                + "  try { copied = document.execCommand('copy'); } catch (e) { copied = false; }"
                + "  document.body.removeChild(area);"
                + "  if (copied) { done(); }"
                + "};"
                + "if (navigator.clipboard && window.isSecureContext) {"
                + "  navigator.clipboard.writeText(text).then(done, fallback);"
                + "} else { fallback(); }"
                + "})();");
    }
}
