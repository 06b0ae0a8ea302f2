package pl.dormezo.mpp.mp.service.function.rhino.suggester;

/**
 * SuggesterImpl uses QUOTATION when no quote has been typed yet and APPEND after one has.
 */
public enum SuggestionMode {
    /**
     * Suggestion append to text
     */
    APPEND,
    /**
     * Suggestion overwrite text
     */
    OVERWRITE,
    /**
     * Suggestion append optional ''
     */
    QUOTATION;

}
