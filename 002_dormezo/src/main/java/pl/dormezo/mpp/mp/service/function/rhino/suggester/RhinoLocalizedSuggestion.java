/*
 * A suggestion whose description is a message key, resolved through SuggestionProvider each time
 * getDescription is called instead of being stored as text. The key is also passed up as the plain
 * description, so toString, which reads the field directly, prints the key rather than the
 * resolved message.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

public class RhinoLocalizedSuggestion extends RhinoSuggestion {

    private String descriptionKey;

    public RhinoLocalizedSuggestion(String display, String value, String descriptionKey, SuggestionMode mode, String left, String right) {
        super(display, value, descriptionKey, mode, left, right);
        this.descriptionKey = descriptionKey;
    }

    public RhinoLocalizedSuggestion(String display, String value, String descriptionKey, SuggestionMode mode) {
        this(display, value, descriptionKey, mode, null, null);
    }

    public RhinoLocalizedSuggestion(String display, String value, String descriptionKey) {
        this(display, value, descriptionKey, SuggestionMode.APPEND);
    }

    /**
     * Resolved on every call with no caching, so the text follows whatever SuggestionProvider
     * currently returns for the key.
     */
    @Override
    public String getDescription() {
        return SuggestionProvider.suggestionMessage(descriptionKey);
    }

}
