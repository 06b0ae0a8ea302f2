/*
 * Stand-in for the CKEditor wrapper add-on, which no registry here serves: own code written from the
 * calls the UI makes. The editor settings the UI asks for. The stand-in field (a core rich text area)
 * applies the enter mode; its own toolbar, spell checking and sizing are those of the rich text area,
 * so the other settings are only kept.
 */
package org.vaadin.alump.ckeditor;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CKEditorConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean spellChecker = true;
    private boolean elementsPath = true;
    private boolean resizeEditor = true;
    private String enterMode;
    private final Map<String, String> extraConfig = new LinkedHashMap<>();

    public void disableSpellChecker() {
        spellChecker = false;
    }

    public void disableElementsPath() {
        elementsPath = false;
    }

    public void disableResizeEditor() {
        resizeEditor = false;
    }

    /** "BR" makes a new line a line break rather than a new paragraph. */
    public void setEnterMode(String enterMode) {
        this.enterMode = enterMode;
    }

    public void addExtraConfig(String name, String value) {
        extraConfig.put(name, value);
    }

    boolean isEnterModeBr() {
        return "BR".equalsIgnoreCase(enterMode);
    }
}
