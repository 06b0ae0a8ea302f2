/*
 * Getter-only record of one global-search result or job signal, created only through the Lombok
 * builder. A search job fills in category, element and the matched object, plus a MATCHES_COUNT.
 * The two static factories instead build per-category end and error markers that leave element and
 * entry null, which the two is…JobEntry checks recognise. Equality and hash code cover every
 * field.
 */
package pl.dormezo.mpp.mp.search.global.entry;

import java.util.EnumMap;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public class GlobalSearchEntry {
    private int globalSearchJobId;
    private GlobalSearchCategory category;
    private GlobalSearchElement element;
    private Object entry;
    @Singular("additionalInfo")
    private Map<AdditionalInfoKey, Object> additionalInfo = new EnumMap<>(AdditionalInfoKey.class);
    private String searchValue;

    public Object getAdditionalInfo(AdditionalInfoKey key) {
        return additionalInfo.get(key);
    }

    public boolean containsAdditionalInfo(AdditionalInfoKey key) {
        return additionalInfo.containsKey(key);
    }

    /**
     * True only for the shape getEndJobEntry builds: a category, no element or entry, and a
     * FOUND_ENTRIES_COUNT key. For example, getEndJobEntry(7, c, 3) passes, while any found entry
     * fails because its element is set.
     */
    public boolean isCategoryEndJobEntry() {
        return category != null
                && element == null
                && entry == null
                && additionalInfo.containsKey(AdditionalInfoKey.FOUND_ENTRIES_COUNT);
    }

    /**
     * Same shape test as the end marker, but keyed on ERROR instead of FOUND_ENTRIES_COUNT.
     */
    public boolean isCategoryErrorJobEntry() {
        return category != null
                && element == null
                && entry == null
                && additionalInfo.containsKey(AdditionalInfoKey.ERROR);
    }

    /**
     * Closes one category of a job and carries the number of entries found.
     */
    public static GlobalSearchEntry getEndJobEntry(int globalSearchJobId,
                                                   GlobalSearchCategory category,
                                                   int foundEntryCounter) {
        return GlobalSearchEntry
                .builder()
                .globalSearchJobId(globalSearchJobId)
                .category(category)
                .additionalInfo(AdditionalInfoKey.FOUND_ENTRIES_COUNT, foundEntryCounter)
                .build();
    }

    public static GlobalSearchEntry getErrorJobEntry(int globalSearchJobId,
                                                     GlobalSearchCategory category,
                                                     String errorMessage) {
        return GlobalSearchEntry
                .builder()
                .globalSearchJobId(globalSearchJobId)
                .category(category)
                .additionalInfo(AdditionalInfoKey.ERROR, errorMessage)
                .build();
    }

    public enum AdditionalInfoKey {
        PARAMETER_CODE,
        FOUND_ENTRIES_COUNT,
        MATCHES_COUNT,
        ERROR;
    }
}
