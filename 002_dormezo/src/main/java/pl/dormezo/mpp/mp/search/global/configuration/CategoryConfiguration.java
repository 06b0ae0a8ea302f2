/*
 * Holds the settings for one search category: which search elements are enabled, plus a small
 * keyed set of extra values for each element. Elements go into one collection. Extra values sit in
 * an enum-keyed map of holders, and a holder is created the first time a value is stored for an
 * element. The two are independent, so an element can carry extra values without being enabled.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CategoryConfiguration {
    /**
     * Returns the live collection rather than a copy, so changes made through it change this
     * configuration.
     */
    @Getter
    private final Collection<GlobalSearchElement> searchElements;
    private final Map<GlobalSearchElement, AdditionalConfigHolder> elementToAdditionalConfigMapping;

    /**
     * Uses an insertion-ordered set, so elements keep the order they were added in and duplicates
     * are dropped.
     */
    public CategoryConfiguration() {
        this(new LinkedHashSet<GlobalSearchElement>());
    }

    /**
     * The collection is kept as given, and addSearchElement writes into it, so it must accept
     * additions; a list would also keep duplicates.
     */
    public CategoryConfiguration(Collection<GlobalSearchElement> elements) {
        this.searchElements = elements;
        this.elementToAdditionalConfigMapping = new EnumMap<GlobalSearchElement, AdditionalConfigHolder>(GlobalSearchElement.class);
    }

    public void addSearchElement(GlobalSearchElement element) {
        this.searchElements.add(element);
    }

    public boolean containsSearchElement(GlobalSearchElement element) {
        return this.searchElements.contains(element);
    }

    /**
     * A second value for the same element and key replaces the first one.
     */
    public void addAdditionalConfig(GlobalSearchElement element, AdditionalConfigKey key, Object info) {
        if (!this.elementToAdditionalConfigMapping.containsKey(element)) {
            this.elementToAdditionalConfigMapping.put(element, new AdditionalConfigHolder());
        }

        elementToAdditionalConfigMapping.get(element).addInfo(key, info);
    }

    /**
     * Returns null both when nothing was stored for the key and when null itself was stored.
     */
    public Object getAdditionalConfig(GlobalSearchElement element, AdditionalConfigKey key) {
        return this.elementToAdditionalConfigMapping.containsKey(element) ? this.elementToAdditionalConfigMapping.get(element).getInfo(key) : null;
    }

    /**
     * Builds a fresh map on each call, empty when the element has no values, so edits to the
     * result never reach this configuration.
     */
    public Map<AdditionalConfigKey, Object> getAdditionalConfigAsMap(GlobalSearchElement element) {
        Map<AdditionalConfigKey, Object> additionalConfigMapping = new EnumMap<AdditionalConfigKey, Object>(AdditionalConfigKey.class);
        AdditionalConfigHolder additionalConfigHolder = this.elementToAdditionalConfigMapping.get(element);
        if (additionalConfigHolder != null) {
            additionalConfigMapping.putAll(additionalConfigHolder.keyToConfigObjectMapping);
        }

        return additionalConfigMapping;
    }

    public boolean containsAdditionalConfig(GlobalSearchElement element) {
        return this.elementToAdditionalConfigMapping.containsKey(element);
    }

    @EqualsAndHashCode
    private class AdditionalConfigHolder {
        private Map<AdditionalConfigKey, Object> keyToConfigObjectMapping = new EnumMap<AdditionalConfigKey, Object>(AdditionalConfigKey.class);

        private void addInfo(AdditionalConfigKey key, Object o) {
            keyToConfigObjectMapping.put(key, o);
        }

        private Object getInfo(AdditionalConfigKey key) {
            return keyToConfigObjectMapping.get(key);
        }
    }

    public enum AdditionalConfigKey {
        PARAMETER_CODE,
        WORKSESSION_ID,
        PARAMETER_MATRIX_SEARCH_MODE
    }
}
