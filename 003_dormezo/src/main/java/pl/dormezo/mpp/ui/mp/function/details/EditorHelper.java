/*
 * Builds Ace editors for function bodies, choosing the syntax mode from the function type and
 * loading themes, modes and workers from the application's static/ace directory.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.server.VaadinServlet;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.aceeditor.AceTheme;

import pl.dormezo.hyperon.runtime.function.FunctionType;

class EditorHelper {
    /**
     * Evaluated once when the class loads, from the servlet current at that moment. A context path
     * of /app gives /app/static/ace.
     */
    private static final String PATH = VaadinServlet.getCurrent().getServletContext().getContextPath() + "/static/ace";

    static final AceTheme DEFAULT_ACE_THEME = AceTheme.tomorrow_night_eighties;

    static AceEditor constructEditor(FunctionType functionType) {
        AceEditor component = new AceEditor();
        // Passing a function type other than GROOVY or RHINO makes getMode throw, so no editor is
        // created.
        component.setMode(getMode(functionType));
        component.setTheme(DEFAULT_ACE_THEME);
        component.setUseWorker(true);
        component.setThemePath(PATH);
        component.setModePath(PATH);
        component.setWorkerPath(PATH);
        return component;
    }

    /**
     * Only GROOVY, which maps to groovy, and RHINO, which maps to javascript, have a mode; any
     * other type, including null, raises IllegalArgumentException.
     */
    static AceMode getMode(FunctionType functionType) {
        if (FunctionType.GROOVY.equals(functionType)) {
            return AceMode.groovy;
        } else if (FunctionType.RHINO.equals(functionType)) {
            return AceMode.javascript;
        } else {
            throw new IllegalArgumentException("No editor mode for function type: " + functionType);
        }
    }
}
