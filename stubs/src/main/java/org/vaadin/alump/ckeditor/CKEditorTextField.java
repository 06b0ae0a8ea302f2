/*
 * Stand-in for the CKEditor wrapper add-on, which no registry here serves: own code written from the
 * calls the UI makes. A rich text field on the core (v7 compatibility) RichTextArea, so the browser
 * renders it with the default connectors: it edits and returns its HTML value. The initial value goes
 * through setValue, so subclasses see it. With the enter mode "BR" the value it returns marks new
 * lines with "<br />" instead of paragraph blocks. Viewing without the editor shows the value read-only.
 */
package org.vaadin.alump.ckeditor;

import com.vaadin.v7.ui.RichTextArea;

public class CKEditorTextField extends RichTextArea {

    private static final long serialVersionUID = 1L;

    private final CKEditorConfig config;

    public CKEditorTextField(CKEditorConfig config, String initialValue) {
        this.config = config;
        setValue(initialValue);
    }

    public void setViewWithoutEditor(boolean viewWithoutEditor) {
        setReadOnly(viewWithoutEditor);
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        return value != null && config.isEnterModeBr() ? toLineBreaks(value) : value;
    }

    /**
     * Browsers start a new line in an editable area with a div or p block. Each block after the first
     * line becomes one line break, an empty block ("<div><br></div>") a single one.
     */
    static String toLineBreaks(String html) {
        return html.replaceAll("(?i)<br\\s*/?>", "<br />")
                .replaceAll("(?i)<(div|p)(\\s[^>]*)?>\\s*<br />\\s*</(div|p)>", "<br />")
                .replaceAll("(?i)^\\s*<(div|p)(\\s[^>]*)?>", "")
                .replaceAll("(?i)<(div|p)(\\s[^>]*)?>", "<br />")
                .replaceAll("(?i)</(div|p)>", "");
    }
}
