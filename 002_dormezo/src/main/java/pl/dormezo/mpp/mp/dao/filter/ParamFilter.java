/*
 * Decides whether a ParameterDto matches criteria built with chained with... calls, and supplies
 * the comparator used to order results. accept applies its checks in order: name tokens against
 * the lowercased code, input level codes, categories, region versions and finally an exact code
 * list. It returns false at the first failed check. Each plus list requires every entry to match
 * and each minus list forbids any match; a null list is skipped.
 */
package pl.dormezo.mpp.mp.dao.filter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public class ParamFilter extends AbstractFilter {

    /**
     * Tokens from the constructor's code line, matched against getCodeLowercase; null when no line
     * or a blank one was given.
     */
    private final Token[] codes;

    private List<String> plusLevelCodes;
    private List<String> minusLevelCodes;

    /**
     * Orders by getName in case-sensitive natural String order; setComparator replaces it.
     */
    private Comparator<ParameterDto> comparator = new ParameterByCodeComparator();

    public ParamFilter() {
        this.codes = null;
    }

    public ParamFilter(String code) {
        this.codes = getTokens(code);
    }

    /**
     * Replaces any earlier level list; setPlusLevelCodes lowercases the entries.
     */
    public ParamFilter withLevelCodes(String... levelCodes) {
        setPlusLevelCodes(Arrays.asList(levelCodes));
        return this;
    }

    public ParamFilter withoutLevelCodes(String... levelCodes) {
        setMinusLevelCodes(Arrays.asList(levelCodes));
        return this;
    }

    public ParamFilter withCategories(String... catCodes) {
        setPlusCategories(Arrays.asList(catCodes));
        return this;
    }

    public ParamFilter withoutCategories(String... catCodes) {
        setMinusCategories(Arrays.asList(catCodes));
        return this;
    }

    public ParamFilter withLastUpdateFrom(Date lastUpdateFrom) {
        setLastUpdateFrom(lastUpdateFrom);
        return this;
    }

    public ParamFilter withLastUpdateTo(Date lastUpdateTo) {
        setLastUpdateTo(lastUpdateTo);
        return this;
    }

    public ParamFilter withUsers(String... users) {
        setPlusOperator(Arrays.asList(users));
        return this;
    }

    public ParamFilter withUser(String user) {
        return withUsers(user);
    }

    public ParamFilter withoutUsers(String... user) {
        setMinusOperator(Arrays.asList(user));
        return this;
    }

    public ParamFilter withoutUser(String user) {
        return withoutUsers(user);
    }

    public ParamFilter withStrictCategoryNames() {
        setStrictCategoryNameMode(true);
        return this;
    }

    public Comparator<ParameterDto> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<ParameterDto> comparator) {
        this.comparator = comparator;
    }

    public boolean accept(ParameterDto p) {
        // With the tokens from "rate -old", a parameter with code "Base_Rate" passes and one with
        // code "old_rate" fails.
        if (codes != null && !acceptCode(p)) {
            return false;
        }

        // An empty plus list also passes, because the loop has nothing to check.
        if (plusLevelCodes != null) {
            for (String levelCode : plusLevelCodes) {
                if (!hasLevelWithCode(p, levelCode)) {
                    return false;
                }
            }
        }
        if (minusLevelCodes != null) {
            for (String levelCode : minusLevelCodes) {
                if (hasLevelWithCode(p, levelCode)) {
                    return false;
                }
            }
        }

        if (plusCategories != null) {
            for (String catCode : plusCategories) {
                if (!hasCategoryWithCode(p, catCode)) {
                    return false;
                }
            }
        }
        if (minusCategories != null) {
            for (String catCode : minusCategories) {
                if (hasCategoryWithCode(p, catCode)) {
                    return false;
                }
            }
        }

        if (plusRegionVersions != null) {
            for (String rvCode : plusRegionVersions) {
                if (!hasVersionWithSymbol(p, rvCode)) {
                    return false;
                }
            }
        }
        if (minusRegionVersions != null) {
            for (String rvCode : minusRegionVersions) {
                if (hasVersionWithSymbol(p, rvCode)) {
                    return false;
                }
            }
        }

        // When non-empty, this alone decides the result: the parameter's code must equal an entry
        // exactly, case included.
        if (plusCodes != null && !plusCodes.isEmpty()) {
            return plusCodes.contains(p.getCode());
        }

        return true;
    }

    /**
     * A level matches if its code, source or label contains the fragment, ignoring case; null
     * fields are skipped. Example: the fragment "age" matches a level labelled "Insured Age".
     */
    private boolean hasLevelWithCode(ParameterDto p, String code) {
        for (InputLevelDto level : p.getInputLevels()) {
            if (contains(level.getCode(), code) || contains(level.getSource(), code) || contains(level.getLabel(), code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases str with the filter's locale before the substring test; the fragment must already
     * be lowercased.
     */
    private boolean contains(String str, String fragment) {
        return str != null && lowercase(str).contains(fragment);
    }

    private boolean hasCategoryWithCode(ParameterDto p, String code) {
        for (CategoryDto cat : p.getCategories()) {
            // Strict mode compares whole lowercased names; otherwise a substring is enough, so
            // "rate" matches "Base Rate" only when not strict.
            if (strictCategoryNameMode ? lowercase(cat.getName()).equals(code) : lowercase(cat.getName()).contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasVersionWithSymbol(ParameterDto p, String code) {
        // A null region string fails every plus entry and passes every minus entry.
        final String symbol = p.getRegionString();
        return symbol != null && lowercase(symbol).contains(code);
    }

    private boolean acceptCode(ParameterDto p) {
        return acceptTokens(p.getCodeLowercase(), codes);
    }

    /**
     * Stores a lowercased copy, so passing a null list turns off the plus level check.
     */
    public void setPlusLevelCodes(List<String> plusLevelCodes) {
        this.plusLevelCodes = lowercase(plusLevelCodes);
    }

    public void setMinusLevelCodes(List<String> minusLevelCodes) {
        this.minusLevelCodes = lowercase(minusLevelCodes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("ParamFilter[");
        if (codes != null) {
            sb.append("codes=").append(Arrays.toString(codes));
        }
        appendIfNotEmpty(sb, "+levels", plusLevelCodes);
        appendIfNotEmpty(sb, "-levels", minusLevelCodes);
        appendIfNotEmpty(sb, "+regionVersions", plusRegionVersions);
        appendIfNotEmpty(sb, "-regionVersions", minusRegionVersions);
        appendIfNotEmpty(sb, "+category", plusCategories);
        appendIfNotEmpty(sb, "-category", minusCategories);
        appendIfNotEmpty(sb, "+usernames", plusOperator);
        appendIfNotEmpty(sb, "-usernames", minusOperator);
        appendIfNotEmpty(sb, "+codes", plusCodes);
        appendPublicationInterval(sb);
        sb.append(']');
        return sb.toString();
    }

    private final class ParameterByCodeComparator implements Comparator<ParameterDto> {
        @Override
        public int compare(ParameterDto o1, ParameterDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
