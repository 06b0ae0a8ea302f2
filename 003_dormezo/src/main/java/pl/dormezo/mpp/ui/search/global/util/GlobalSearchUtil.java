/*
 * Static helpers for the global search UI. The first builds the default category-to-configuration
 * map, in which each category searches all of its own elements. The second cuts a fixed-width
 * snippet of text centred on the first case-insensitive match of the search phrase.
 */
package pl.dormezo.mpp.ui.search.global.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;

public class GlobalSearchUtil {
    /**
     * Returns a new HashMap on each call, so a caller may change it freely. Each of the four
     * categories gets a CategoryConfiguration listing every element from its getSearchElements().
     */
    public static Map<GlobalSearchCategory, CategoryConfiguration> getBasicGlobalSearchConfiguration() {
        Map<GlobalSearchCategory, CategoryConfiguration> basicConfigurationMapping = new HashMap<>();
        basicConfigurationMapping.put(GlobalSearchCategory.PARAMETER, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.PARAMETER.getSearchElements())));
        basicConfigurationMapping.put(GlobalSearchCategory.FUNCTION, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.FUNCTION.getSearchElements())));
        basicConfigurationMapping.put(GlobalSearchCategory.DOMAIN, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.DOMAIN.getSearchElements())));
        basicConfigurationMapping.put(GlobalSearchCategory.CONTEXT, new CategoryConfiguration(Arrays.asList(GlobalSearchCategory.CONTEXT.getSearchElements())));
        return basicConfigurationMapping;
    }

    /**
     * Newlines become spaces so the snippet stays on one line. Example: content "abcdefghij",
     * phrase "de", maxLength 6 gives a match at 3..5 and padding 4, widening to 1..7, so the
     * result is "[...] bcdefg [...]". With no match, the window starts at 0 and is up to maxLength
     * long.
     */
    public static String cutMatchedPart(String content, String searchPhrase, int maxLength) {
        String value = content.replace('\n', ' ');
        String valueLowercase = value.toLowerCase();
        String searchLowercase = searchPhrase.toLowerCase();
        int vlen = valueLowercase.length();
        int slen = searchLowercase.length();
        int ixBeg = valueLowercase.indexOf(searchLowercase);
        int ixEnd = ixBeg + slen;
        if (ixBeg < 0) {
            ixEnd = Math.min(maxLength, vlen);
        }
        // The first pass spreads the free width evenly on both sides, clamped to the text bounds.
        int padding = maxLength - (ixEnd - ixBeg);
        ixBeg = Math.max(ixBeg - padding / 2, 0);
        ixEnd = Math.min(ixEnd + padding / 2, vlen);
        // The second pass gives any width lost to clamping to the other side. For example, with a
        // match at the very start, the window grows only to the right.
        padding = maxLength - (ixEnd - ixBeg);
        if (ixBeg > 0) {
            ixBeg = Math.max(ixBeg - padding, 0);
        } else {
            if (ixEnd < vlen) {
                ixEnd = Math.min(ixEnd + padding, vlen);
            }
        }
        // Markers are added only on sides where text was actually cut off.
        String prefix = ixBeg == 0 ? "" : "[...] ";
        String suffix = ixEnd == vlen ? "" : " [...]";
        return prefix + value.substring(ixBeg, ixEnd) + suffix;
    }
}
