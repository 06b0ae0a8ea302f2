/*
 * Supplies code completion for the function editor. It cuts out the word being typed before the
 * cursor, asks the SuggestionProvider for matches, and wraps each match in a Suggestion that
 * remembers that word. When a suggestion is chosen, the text is rebuilt by inserting at the
 * cursor, inserting with quotes, or replacing the typed word, according to the suggestion's mode.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import java.util.LinkedList;
import java.util.List;

import org.vaadin.aceeditor.Suggester;
import org.vaadin.aceeditor.Suggestion;

import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.SuggestionMode;

class FunctionEditorSuggester implements Suggester {

	private static final String NEW_LINE = "\n";
	private static final String END_LINE = ";";
	private static final String SPACE = " ";
	private static final String EMPTY_STRING = "";

	private SuggestionProvider presenter;

	/**
	 * Keeps the provider's suggestion for its mode and decorators, and keeps the typed word so
	 * that applySuggestion knows how many characters to replace.
	 */
	private static class MySuggestion extends Suggestion {
		private RhinoSuggestion suggestion;
		private String wordToSuggest;

		MySuggestion(RhinoSuggestion suggestion, String wordToSuggest) {
			super(suggestion.getDisplay(), suggestion.getDescription(), suggestion.getValue());
			this.suggestion = suggestion;
			this.wordToSuggest = wordToSuggest;
		}
	}

	FunctionEditorSuggester(SuggestionProvider presenter) {
		this.presenter = presenter;
	}

	@Override
	public List<Suggestion> getSuggestions(String text, int cursor) {
		final String wordToSuggest = getWordToSuggest(text, cursor);
		final List<RhinoSuggestion> suggestions = getSuggestionsToWord(wordToSuggest, text);
		final LinkedList<Suggestion> suggs = new LinkedList<>();
		// A null result from the provider yields an empty list.
		if (suggestions != null) {
			for (RhinoSuggestion sugg : suggestions) {
				final MySuggestion mySuggestion = new MySuggestion(sugg, wordToSuggest);
				suggs.add(mySuggestion);
			}
		}
		return suggs;
	}

	@Override
	public String applySuggestion(Suggestion sugg, String text, int cursor) {
		// Expects a suggestion created by getSuggestions; any other Suggestion type fails the
		// cast.
		final RhinoSuggestion ins = ((MySuggestion) sugg).suggestion;

		final SuggestionMode mode = ins.getMode();
		if (mode == SuggestionMode.APPEND) {
			return text.substring(0, cursor) + ins.getValue() + text.substring(cursor);
		}

		if (mode == SuggestionMode.QUOTATION) {
			return text.substring(0, cursor) + ins.getLeftDecorator() + ins.getValue()
					+ ins.getRightDecorator() + text.substring(cursor);
		}

		// The default mode replaces the typed word: with text "ab", cursor 2, word "ab" and value
		// "abc", the result is "abc".
		return text.substring(0, cursor - ((MySuggestion) sugg).wordToSuggest.length()) + ins
				.getValue() + text.substring(cursor);
	}

	/**
	 * Only text before the cursor counts, and text ending in a newline, a space or ';' means no
	 * word is being typed. A token containing '=' yields only what follows its last '=', so
	 * "x=foo" gives "foo".
	 */
	private String getWordToSuggest(String text, int cursor) {
		text = text.substring(0, cursor);
		if (isEndWithNewLine(text)) {
			return EMPTY_STRING;
		}
		String[] lines = text.split(NEW_LINE);
		text = lines[lines.length - 1];
		if (isEndWithSpace(text)) {
			return EMPTY_STRING;
		}
		String[] parts = text.split("\\s");
		final String lastWord = parts[parts.length - 1];
		if (isEndWithEndLine(lastWord)) {
			return EMPTY_STRING;
		}
		if (!isPotentialCall(lastWord)) {
			return lastWord;
		}

		// The limit of -1 keeps the trailing empty part, so "x=" gives an empty word rather than
		// "x".
		parts = text.split("=", -1);
		final String lastWordSplitByEquals = parts[parts.length - 1];
		if (isEndWithEndLine(lastWordSplitByEquals)) {
			return EMPTY_STRING;
		}
		return lastWordSplitByEquals;
	}

	private boolean isPotentialCall(String lastWord) {
		return lastWord.contains("=");
	}

	private List<RhinoSuggestion> getSuggestionsToWord(String word, String code) {
		return presenter.getSuggestions(word, "", code);
	}

	private boolean isEndWithEndLine(String word) {
		return word.endsWith(END_LINE);
	}

	private boolean isEndWithSpace(String word) {
		return word.endsWith(SPACE);
	}

	private boolean isEndWithNewLine(String word) {
		return word.endsWith(NEW_LINE);
	}
}
