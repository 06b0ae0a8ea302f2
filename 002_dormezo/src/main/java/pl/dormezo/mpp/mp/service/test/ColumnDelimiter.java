package pl.dormezo.mpp.mp.service.test;

/**
 * List of possible delimiter for test case result values in form of enum in order to enable delimiters validation at:
 * <ol>
 *     <li>
 *         type level
 *     </li>
 *     <li>
 *         UI level
 *     </li>
 * </ol>
 *
 */
public enum ColumnDelimiter {

    COMMA(','),
    /**
     * The bar is a regex metacharacter, so splitting uses the escaped pattern while writing values
     * uses the plain char.
     */
    VERTICAL_BAR('|', "\\|");

    private final char delimiter;

    private final String regexPattern;

    ColumnDelimiter(final char delimiter) {
        this(delimiter, String.valueOf(delimiter));
    }

    ColumnDelimiter(final char delimiter, final String regexPattern) {
        this.delimiter = delimiter;
        this.regexPattern = regexPattern;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public String getRegexPattern() {
        return regexPattern;
    }

    /**
     * Comma is also the separator inside array cells, whatever delimiter a row uses.
     */
    public static ColumnDelimiter getDefaultDelimiter() {
        return COMMA;
    }
}
