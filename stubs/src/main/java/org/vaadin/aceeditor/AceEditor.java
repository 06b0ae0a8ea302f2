/*
 * Stand-in for the AceEditor add-on, which no registry here serves: own code written from the calls
 * the UI makes. A code editor built on the core TextArea, so the browser renders it with the default
 * connector (no syntax highlighting). It holds the text, the syntax mode, the colour theme (shown as
 * style names, dark themes in dark colours, see ace-editor.css), the worker switch, the row
 * annotations and the paths the browser side would load modes, themes and workers from.
 */
package org.vaadin.aceeditor;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.ui.TextArea;

import java.util.HashMap;
import java.util.Map;

@StyleSheet("ace-editor.css")
public class AceEditor extends TextArea {

    private static final long serialVersionUID = 1L;

    private static final String EDITOR_STYLE = "ace-editor";
    private static final String MODE_STYLE_PREFIX = "ace-mode-";
    private static final String THEME_STYLE_PREFIX = "ace-theme-";
    private static final String DARK_STYLE = "ace-dark";

    private AceMode mode;
    private AceTheme theme;
    private boolean useWorker;
    private String themePath;
    private String modePath;
    private String workerPath;
    /** Row (0-based) to annotation message. */
    private final Map<Integer, String> rowAnnotations = new HashMap<>();

    public AceEditor() {
        setWordWrap(false);
        applyEditorStyles();
    }

    public void setMode(AceMode mode) {
        this.mode = mode;
        applyEditorStyles();
    }

    public void setTheme(AceTheme theme) {
        this.theme = theme;
        applyEditorStyles();
    }

    /**
     * This stub only stores the flag and nothing reads it, while in the add-on it switches the
     * browser-side Ace worker that checks syntax.
     */
    public void setUseWorker(boolean useWorker) {
        this.useWorker = useWorker;
    }

    public void setThemePath(String themePath) {
        this.themePath = themePath;
    }

    public void setModePath(String modePath) {
        this.modePath = modePath;
    }

    public void setWorkerPath(String workerPath) {
        this.workerPath = workerPath;
    }

    /** An editor with no text yet (null) shows an empty document. */
    @Override
    public void setValue(String value) {
        super.setValue(value == null ? "" : value);
    }

    /** The document as it stands now, with its row annotations. */
    public AceDoc getDoc() {
        // No method in this stub adds a row annotation, so this document never has any. In the
        // add-on, annotations set on the editor come with its document.
        return new AceDoc(rowAnnotations);
    }

    public void clearRowAnnotations() {
        rowAnnotations.clear();
    }

    /** Replacing the style names keeps the editor's own mode and theme styles. */
    @Override
    public void setStyleName(String style) {
        super.setStyleName(style);
        applyEditorStyles();
    }

    private void applyEditorStyles() {
        for (String style : getStyleName().split(" ")) {
            if (style.startsWith(MODE_STYLE_PREFIX) || style.startsWith(THEME_STYLE_PREFIX)) {
                super.removeStyleName(style);
            }
        }
        super.addStyleName(EDITOR_STYLE);
        if (mode != null) {
            super.addStyleName(MODE_STYLE_PREFIX + mode.name());
        }
        boolean dark = theme != null && theme.isDark();
        if (theme != null) {
            super.addStyleName(THEME_STYLE_PREFIX + theme.name());
        }
        super.setStyleName(DARK_STYLE, dark);
    }
}
