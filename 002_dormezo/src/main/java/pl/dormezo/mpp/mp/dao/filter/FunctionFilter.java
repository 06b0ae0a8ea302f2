/*
 * Decides whether a FunctionDto matches criteria built with chained with... calls, and supplies
 * the comparator used to order matches. accept runs its checks in a fixed order and stops at the
 * first failure: name tokens, type, categories, region versions, body text, then an exact code
 * list. Criteria that are not set are skipped, and text comparisons use values lowercased by
 * AbstractFilter.
 */
package pl.dormezo.mpp.mp.dao.filter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import pl.dormezo.hyperon.runtime.helper.StrUtil;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

public class FunctionFilter extends AbstractFilter {

    /**
     * Tokens from the constructor's code line; null when the filter is built without one or with a
     * blank line.
     */
    private final Token[] codes;
    private String type;
    private String body;

    /**
     * By default orders by getName in case-sensitive natural String order; setComparator can
     * replace it.
     */
    private Comparator<FunctionDto> comparator = new FunctionByCodeComparator();

    public FunctionFilter() {
        this.codes = null;
    }

    public FunctionFilter(String code) {
        this.codes = getTokens(code);
    }

    public FunctionFilter withType(String type) {
        this.type = lowercase(type);
        return this;
    }

    /**
     * Replaces any earlier operator list rather than adding to it; the same holds for every
     * list-taking with and without method.
     */
    public FunctionFilter withUsers(String... users) {
        setPlusOperator(Arrays.asList(users));
        return this;
    }

    public FunctionFilter withUser(String user) {
        return withUsers(user);
    }

    public FunctionFilter withoutUsers(String... user) {
        setMinusOperator(Arrays.asList(user));
        return this;
    }

    public FunctionFilter withoutUser(String user) {
        return withoutUsers(user);
    }

    public FunctionFilter withCategories(String... catCodes) {
        setPlusCategories(Arrays.asList(catCodes));
        return this;
    }

    public FunctionFilter withoutCategories(String... catCodes) {
        setMinusCategories(Arrays.asList(catCodes));
        return this;
    }

    public FunctionFilter withLastUpdateFrom(Date lastUpdateFrom) {
        setLastUpdateFrom(lastUpdateFrom);
        return this;
    }

    public FunctionFilter withLastUpdateTo(Date lastUpdateTo) {
        setLastUpdateTo(lastUpdateTo);
        return this;
    }

    public FunctionFilter withBody(String body) {
        this.body = lowercase(body);
        return this;
    }

    public FunctionFilter withStrictCategoryNames() {
        setStrictCategoryNameMode(true);
        return this;
    }
    
    public Comparator<FunctionDto> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<FunctionDto> comparator) {
        this.comparator = comparator;
    }

    public boolean accept(FunctionDto f) {
        if (codes != null && !acceptCode(f)) {
            return false;
        }
        if (type != null && !acceptType(f)) {
            return false;
        }
        if (!checkCategories(f)) {
            return false;
        }
        if (!checkRegions(f)) {
            return false;
        }
        if (body != null && !acceptBody(f)) {
            return false;
        }
        // Checked last, and when set it alone decides the result: the function's code must equal
        // an entry exactly, since these codes are not lowercased.
        if (plusCodes != null && !plusCodes.isEmpty()) {
            return plusCodes.contains(f.getCode());
        }
        return true;
    }

    /**
     * Every plus category must be found on the function and no minus category may be; a null list
     * skips its half of the check.
     */
    private boolean checkCategories(FunctionDto f) {
        if (plusCategories != null) {
            for (String catCode : plusCategories) {
                if (!hasCategoryWithCode(f, catCode)) {
                    return false;
                }
            }
        }
        if (minusCategories != null) {
            for (String catCode : minusCategories) {
                if (hasCategoryWithCode(f, catCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Region entries are matched as substrings of the function's single region string, so a null
     * region string fails every plus entry and passes every minus entry.
     */
    private boolean checkRegions(FunctionDto f) {
        if (plusRegionVersions != null) {
            for (String rvCode : plusRegionVersions) {
                if (!hasVersionWithSymbol(f, rvCode)) {
                    return false;
                }
            }
        }
        if (minusRegionVersions != null) {
            for (String rvCode : minusRegionVersions) {
                if (hasVersionWithSymbol(f, rvCode)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean acceptCode(FunctionDto f) {
        return acceptTokens(f.getNameLowercase(), codes);
    }

    private boolean acceptType(FunctionDto f) {
        // Substring match: the type filter "calc" accepts a function of type "Calculation".
        return lowercase(f.getType()).contains(type);
    }

    private boolean hasCategoryWithCode(FunctionDto f, String code) {
        for (CategoryDto cat : f.getCategories()) {
            // In strict mode the lowercased category name must equal the code; otherwise it only
            // has to contain it. Example: the code "rate" matches "Base Rate" only in non-strict
            // mode.
            if (strictCategoryNameMode ? lowercase(cat.getName()).equals(code) : lowercase(cat.getName()).contains(code)) {
                return true;
            }
        }
        return false;
    }

    private boolean acceptBody(FunctionDto f) {
        FunctionImplDto impl = f.getImpl();
        final String functionBody = StrUtil.lowercase(impl.body());
        // A function whose lowercased body is null never matches a body filter.
        return functionBody != null && functionBody.contains(body);
    }

    private boolean hasVersionWithSymbol(FunctionDto f, String code) {
        final String symbol = f.getRegionString();
        return symbol != null && lowercase(symbol).contains(code);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("FunctionFilter[");
        if (codes != null) {
            sb.append("codes=").append(Arrays.toString(codes));
        }
        appendIfNotEmpty(sb, "+category", plusCategories);
        appendIfNotEmpty(sb, "-category", minusCategories);
        appendIfNotEmpty(sb, "+regionVersions", plusRegionVersions);
        appendIfNotEmpty(sb, "-regionVersions", minusRegionVersions);
        appendIfNotEmpty(sb, "+usernames", plusOperator);
        appendIfNotEmpty(sb, "-usernames", minusOperator);
        appendPublicationInterval(sb);
        sb.append(']');
        return sb.toString();
    }

    private final class FunctionByCodeComparator implements Comparator<FunctionDto> {
        @Override
        public int compare(FunctionDto o1, FunctionDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
