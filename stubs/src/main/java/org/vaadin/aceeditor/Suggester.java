/*
 * Stand-in for the AceEditor add-on, which no registry here serves: own code written from the calls
 * the UI makes. Supplies the completions that SuggestionExtension offers and builds the text that
 * results from applying one.
 */
package org.vaadin.aceeditor;

import java.util.List;

public interface Suggester {

    /** Suggestions for the editor text with the cursor at the given offset. */
    List<Suggestion> getSuggestions(String text, int cursor);

    /** The whole new editor text once the chosen suggestion is applied at the cursor. */
    String applySuggestion(Suggestion suggestion, String text, int cursor);
}
