/*
 * Immutable value object for one drop-down entry: the display text, a paired value, a description,
 * a SuggestionMode and two decorator strings. The shorter constructors fill in defaults, with null
 * decorators and then APPEND as the mode. SuggesterImpl passes a single quote as both decorators
 * for parameter, function and attribute-path entries.
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester;

/**
 * Data object displayed on suggestions drop down list
 *
 */
public class RhinoSuggestion {

    private final String display;
    private final String value;
    private final String description;
    private final SuggestionMode mode;
    /**
     * Strings placed on either side of the value; null when built through the shorter
     * constructors.
     */
    private final String leftDecorator;
    private final String rightDecorator;

    public RhinoSuggestion(String display, String value, String description, SuggestionMode mode, String left, String right) {
        this.display = display;
        this.value = value;
        this.description = description;
        this.mode = mode;
        this.leftDecorator = left;
        this.rightDecorator = right;
    }

    public RhinoSuggestion(String display, String value, String description, SuggestionMode mode) {
        this(display, value, description, mode, null, null);
    }

    /**
     * Defaults to APPEND mode with no decorators.
     */
    public RhinoSuggestion(String display, String value, String description) {
        this(display, value, description, SuggestionMode.APPEND);
    }

    public String getDisplay() {
        return display;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public SuggestionMode getMode() {
        return mode;
    }

    public String getLeftDecorator() {
        return leftDecorator;
    }

    public String getRightDecorator() {
        return rightDecorator;
    }

    /**
     * Formats as "display : value // description"; for example "ctx : ctx // suggester.root.ctx"
     * for a localized root entry.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(display).append(" : ").append(value).append(" // ").append(description);
        return sb.toString();
    }

}
