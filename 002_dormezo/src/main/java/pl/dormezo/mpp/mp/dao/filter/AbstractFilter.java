/*
 * Shared state and helpers for filters that match parameters and functions: category, region
 * version, operator and code lists in plus and minus forms, a last-update interval, and case
 * folding and token matching. Every list setter except setPlusCodes stores a lowercased copy, so
 * subclasses compare against lowercased text with contains or equals. Subclasses turn a search
 * line into a Token array with getTokens, test it with acceptTokens, and use the append helpers in
 * their toString.
 */
package pl.dormezo.mpp.mp.dao.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.util.EngineUtil;

import pl.dormezo.mpp.utils.DateUtil;

public abstract class AbstractFilter {

    /**
     * Taken once when the class loads; all case folding in these filters uses this locale.
     */
    protected static final Locale DEFAULT_LOCALE = Locale.getDefault();

    protected List<String> plusCategories;
    protected List<String> minusCategories;
    /**
     * If true then only accepts object which have category name
     * equal to one specified in filter. Otherwise (false)
     * accepts object which have category name containing
     * one specified in filter
     */
    boolean strictCategoryNameMode;
    protected List<String> plusRegionVersions;
    protected List<String> minusRegionVersions;
    protected List<String> plusOperator;
    protected List<String> minusOperator;

    protected Date lastUpdateFrom;
    protected Date lastUpdateTo;
    /**
     * Stored as given and not lowercased, unlike the other lists.
     */
    protected List<String> plusCodes;

    public void setPlusCategories(List<String> plusCategories) {
        this.plusCategories = lowercase(plusCategories);
    }

    public void setMinusCategories(List<String> minusCategories) {
        this.minusCategories = lowercase(minusCategories);
    }

    public void setPlusRegionVersions(List<String> plusRegionVersions) {
        this.plusRegionVersions = lowercase(plusRegionVersions);
    }

    public void setMinusRegionVersions(List<String> minusRegionVersions) {
        this.minusRegionVersions = lowercase(minusRegionVersions);
    }

    public void setPlusOperator(List<String> plusOperator) {
        this.plusOperator = lowercase(plusOperator);
    }

    public void setMinusOperator(List<String> minusOperator) {
        this.minusOperator = lowercase(minusOperator);
    }

    public void setLastUpdateFrom(Date lastUpdateFrom) {
        this.lastUpdateFrom = lastUpdateFrom;
    }

    public List<String> getMinusOperator() {
        return minusOperator;
    }

    public List<String> getPlusOperator() {
        return plusOperator;
    }

    public void setLastUpdateTo(Date lastUpdateTo) {
        this.lastUpdateTo = lastUpdateTo;
    }

    public Date getLastUpdateFrom() {
        return lastUpdateFrom;
    }

    public Date getLastUpdateTo() {
        return lastUpdateTo;
    }

    public boolean isDateControlled() {
        return lastUpdateFrom != null || lastUpdateTo != null;
    }

    private boolean isUserControlled() {
        return notEmpty(plusOperator) || notEmpty(minusOperator);
    }

    private boolean notEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /**
     * True when a date interval is set or an operator list has entries; an empty operator list
     * counts as unset.
     */
    public boolean isSessionControlled() {
        return isDateControlled() || isUserControlled();
    }

    public boolean isStrictCategoryNameMode() {
        return strictCategoryNameMode;
    }

    public void setStrictCategoryNameMode(boolean strictCategoryNameMode) {
        this.strictCategoryNameMode = strictCategoryNameMode;
    }

    protected String lowercase(String str) {
        return str != null ? str.toLowerCase(DEFAULT_LOCALE) : null;
    }

    /**
     * Returns a new list with each element lowercased; null elements stay null, and a null list
     * gives null.
     */
    protected List<String> lowercase(List<String> list) {
        if (list == null) {
            return null;
        }
        return list.stream().map(this::lowercase).collect(Collectors.toList());
    }

    /**
     * Splits a search line on spaces into tokens; a word that starts with '-' and is longer than
     * one character becomes a negative token without the dash. Example: "Rate -Old" gives +rate
     * and -old, while a lone "-" stays a positive token. A null or blank line gives null, which
     * callers treat as no code filter.
     */
    protected Token[] getTokens(String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }

        String text = lowercase(line.trim());
        List<Token> result = new ArrayList<>(2);
        for (String e : EngineUtil.split(text, ' ')) {
            if (StringUtils.isNotBlank(e)) {
                if (e.startsWith("-") && e.length() > 1) {
                    result.add(Token.createNegativeToken(e));
                } else {
                    result.add(Token.createPositiveToken(e));
                }
            }
        }
        return result.toArray(new Token[result.size()]);
    }

    /**
     * Accepts only if the text contains every positive value and none of the negative values; an
     * empty array accepts anything. The text must already be lowercased to match the lowercased
     * token values.
     */
    protected boolean acceptTokens(String text, Token[] tokens) {
        for (Token token : tokens) {
            if (token.positive) {
                if (!text.contains(token.value)) {
                    return false;
                }
            } else {
                if (text.contains(token.value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends " name=[a, b]" only for a non-empty collection, so unset lists leave no trace in the
     * output.
     */
    protected void appendIfNotEmpty(StringBuilder sb, String name, Collection<?> coll) {
        if (coll != null && !coll.isEmpty()) {
            sb.append(' ').append(name).append('=').append(coll);
        }
    }

    protected void appendPublicationInterval(StringBuilder sb) {
        if (lastUpdateFrom != null) {
            sb.append(" pub.from=").append(DateUtil.printTimestamp(lastUpdateFrom));
        }
        if (lastUpdateTo != null) {
            sb.append(" pub.to=").append(DateUtil.printTimestamp(lastUpdateTo));
        }
    }

    public void setPlusCodes(List<java.lang.String> plusCodes) {
        this.plusCodes = plusCodes;
    }

    /**
     * One search word with its sign; toString prints it as "+value" or "-value".
     */
    protected static class Token {
        final String value;
        final boolean positive;

        private Token(String value, boolean positive) {
            this.value = value;
            this.positive = positive;
        }

        static Token createPositiveToken(String text) {
            return new Token(text, true);
        }

        static Token createNegativeToken(String text) {
            return new Token(text.substring(1), false);
        }

        @Override
        public String toString() {
            return (positive ? "+" : "-") + value;
        }
    }
}
