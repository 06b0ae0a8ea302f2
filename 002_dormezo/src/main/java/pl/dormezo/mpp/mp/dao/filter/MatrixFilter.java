/*
 * Holds per-level text filters for a matrix lookup. The constructor splits its arguments into at
 * most seven normal level filters and any further vararg filters, which callers read through the
 * getters, the joined vararg string and the like-search flag. Trailing blank entries are dropped
 * from the normal filters, while the vararg filters keep their length and have nulls turned into
 * empty strings. equals and hashCode compare the two arrays, so trailing blanks make no
 * difference: ("a", "") equals ("a").
 */
package pl.dormezo.mpp.mp.dao.filter;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class MatrixFilter {

    private String[] normalFilters;
    private String[] varargFilters;
    private boolean likeSearch = true;

    public MatrixFilter(String... levelFilters) {
        // the first 7 levels are normal filters, any further ones are vararg filters
        if (levelFilters.length >= 8) {
            this.normalFilters = trimRight(Arrays.copyOfRange(levelFilters, 0, 7));
            this.varargFilters = notnull(Arrays.copyOfRange(levelFilters, 7, levelFilters.length));
        } else {
            this.normalFilters = trimRight(levelFilters);
            this.varargFilters = EMPTY_ARRAY;
        }
    }

    public MatrixFilter withLikeSearch(boolean likeSearch) {
        this.likeSearch = likeSearch;
        return this;
    }

    public String[] getNormalFilters() {
        return normalFilters;
    }

    public String[] getVarargFilters() {
        return varargFilters;
    }

    public boolean isLikeSearch() {
        return likeSearch;
    }

    public void setLikeSearch(boolean likeSearch) {
        this.likeSearch = likeSearch;
    }

    public boolean hasNormalFilters() {
        return normalFilters.length > 0;
    }

    public boolean hasVarargFilters() {
        return varargFilters.length > 0;
    }

    public boolean isEmptyFilter() {
        return !hasNormalFilters() && !hasVarargFilters();
    }

    /**
     * Also true when there are no vararg filters at all.
     */
    public boolean isAllVarargBlank() {
        for (String f : varargFilters) {
            if (!StringUtils.isBlank(f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops trailing blank or null entries, copying only when something was dropped; otherwise it
     * keeps the argument array itself. Example: {"a", null, " "} becomes {"a"}, and a blank in the
     * middle is kept. A null array becomes empty.
     */
    private String[] trimRight(String[] array) {
        if (array == null) {
            return EMPTY_ARRAY;
        }
        int len = array.length;
        while (len > 0 && StringUtils.isBlank(array[len - 1])) {
            len--;
        }
        return len < array.length ? Arrays.copyOf(array, len) : array;
    }

    /**
     * Works on a copy so the caller's array is not altered, and replaces each null with "", which
     * lets equals compare vararg entries with String.equals.
     */
    private String[] notnull(String[] array) {
        if (array == null) {
            return EMPTY_ARRAY;
        }
        String result[] = new String[array.length];
        System.arraycopy(array, 0, result, 0, array.length);

        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = "";
            }
        }
        return result;
    }

    public String getVarargsFilterJoinedValues() {
        // Returns null when every vararg filter is blank or there are none; otherwise joins them,
        // so {"x", "y"} gives "x%;%y".
        if (!isAllVarargBlank()) {
            return StringUtils.join(varargFilters, "%;%");
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("MatrixFilter[");
        if (hasNormalFilters()) {
            appendFilters(sb, 0, normalFilters);
        }
        if (hasVarargFilters()) {
            // Vararg labels continue from L8, matching their positions among the constructor
            // arguments.
            appendFilters(sb, 7, varargFilters);
        }
        sb.append(']');
        return sb.toString();
    }

    private void appendFilters(StringBuilder sb, int base, String[] filters) {
        for (int i = 0; i < filters.length; i++) {
            sb.append("L").append(base + i + 1).append('=').append(filters[i]).append(' ');
        }
    }

    private static final String[] EMPTY_ARRAY = new String[0];

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MatrixFilter) {
            MatrixFilter matrixIn = (MatrixFilter) obj;
            if (matrixIn.normalFilters.length == this.normalFilters.length
                    && matrixIn.varargFilters.length == this.varargFilters.length) {
                for (int i = 0; i < this.normalFilters.length; i++) {
                    if (!StringUtils.equals(matrixIn.normalFilters[i], this.normalFilters[i])) {
                        return false;
                    }
                }
                for (int i = 0; i < this.varargFilters.length; i++) {
                    if (!matrixIn.varargFilters[i].equals(this.varargFilters[i])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Arrays.hashCode(this.normalFilters);
        if (varargFilters.length > 0) {
            result = 31 * result + Arrays.hashCode(this.varargFilters);
        }
        return result;
    }
}
