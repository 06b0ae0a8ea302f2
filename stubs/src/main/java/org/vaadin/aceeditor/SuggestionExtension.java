/*
 * Stand-in for the AceEditor add-on, which no registry here serves: own code written from the calls
 * the UI makes. Offers a Suggester's suggestions in an AceEditor: Ctrl+Space in the browser sends the
 * text and cursor here, the suggester's list goes back to the browser (suggestion-extension.js, a
 * JavaScript extension, so the default widgetset runs it), and the chosen one is applied by the
 * suggester to the text it was offered for; the editor then gets the new text, with the cursor after
 * the inserted part.
 */
package org.vaadin.aceeditor;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

@JavaScript("suggestion-extension.js")
public class SuggestionExtension extends AbstractJavaScriptExtension {

    private static final long serialVersionUID = 1L;

    private final transient Suggester suggester;
    private AceEditor editor;

    /** What the offered suggestions were computed for. */
    private String offeredText;
    private int offeredCursor;
    private List<Suggestion> offered = Collections.emptyList();

    public SuggestionExtension(Suggester suggester) {
        this.suggester = suggester;
        addFunction("suggest", arguments -> suggest(arguments.getString(0), (int) arguments.getNumber(1)));
        addFunction("applySuggestion", arguments -> applySuggestion((int) arguments.getNumber(0)));
    }

    public void extend(AceEditor editor) {
        this.editor = editor;
        super.extend(editor);
    }

    private void suggest(String text, int cursor) {
        if (editor.isReadOnly()) {
            return;
        }
        offeredText = text;
        offeredCursor = Math.max(0, Math.min(cursor, text.length()));
        offered = new ArrayList<>(suggester.getSuggestions(offeredText, offeredCursor));
        JsonArray list = Json.createArray();
        for (Suggestion suggestion : offered) {
            JsonObject item = Json.createObject();
            item.put("display", Objects.toString(suggestion.getDisplayText() != null ? suggestion.getDisplayText() : suggestion.getSuggestionText(), ""));
            item.put("description", Objects.toString(suggestion.getDescriptionText(), ""));
            list.set(list.length(), item);
        }
        callFunction("showSuggestions", list);
    }

    private void applySuggestion(int index) {
        if (index < 0 || index >= offered.size() || editor.isReadOnly()) {
            return;
        }
        String newText = suggester.applySuggestion(offered.get(index), offeredText, offeredCursor);
        offered = Collections.emptyList();
        editor.setValue(newText);
        editor.setCursorPosition(Math.max(0, Math.min(newText.length(), offeredCursor + newText.length() - offeredText.length())));
    }
}
