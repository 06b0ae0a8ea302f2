/*
 * Describes one search hit: the category and element it came from, a display-name wrapper, a match
 * count and the matched value. Lombok generates the getters, equality and an all-fields
 * constructor whose parameters follow the field order.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class GlobalSearchEntryDto {
    private GlobalSearchCategory category;
    private GlobalSearchElement element;
    private EntryNameWrapper nameWrapper;
    private Integer matchesCount;
    private String value;


    @Data
    public static class EntryNameWrapper {
        private String name;
        private Object additionalInfo;
        private GlobalSearchElement searchElement;

        public EntryNameWrapper(String name, GlobalSearchElement searchElement) {
            this.name = name;
            this.searchElement = searchElement;
        }

        public EntryNameWrapper(String name, Object additionalInfo, GlobalSearchElement searchElement) {
            this.name = name;
            this.additionalInfo = additionalInfo;
            this.searchElement = searchElement;
        }
    }
}
