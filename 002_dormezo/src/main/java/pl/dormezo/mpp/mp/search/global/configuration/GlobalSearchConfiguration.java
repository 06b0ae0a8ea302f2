/*
 * Describes one global search: the values to look for, three matching switches, the elements
 * enabled per category and optional extra filters per category. A category counts as included once
 * it has a CategoryConfiguration, which the add methods create when needed. Extra filters are kept
 * in a separate map and do not include a category on their own. Callers fill the configuration
 * step by step and read it back through isIncludedInSearch, getCategoryConfiguration and
 * getExtraFilters.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.configuration.BasicConfigurationContainer;

@ToString
public class GlobalSearchConfiguration {
    @Getter
    private Set<String> searchValues;
    @Getter
    @Setter
    private boolean likeSearch;
    @Getter
    @Setter
    private boolean breakOnFirstMatch;
    @Getter
    @Setter
    private boolean considerAllPossiblePerspectives;
    private Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping;
    private Map<GlobalSearchCategory, BasicConfigurationContainer<GlobalSearchCategory>> extraFilters;

    /**
     * Wraps the one value in an immutable set; Guava's ImmutableSet.of throws on a null value.
     */
    public GlobalSearchConfiguration(String searchValue) {
        this.searchValues = ImmutableSet.of(searchValue);
        this.categoryToConfigurationMapping = new EnumMap<GlobalSearchCategory, CategoryConfiguration>(GlobalSearchCategory.class);
        this.extraFilters = new EnumMap<GlobalSearchCategory, BasicConfigurationContainer<GlobalSearchCategory>>(GlobalSearchCategory.class);
    }

    /**
     * The set is kept as given, not copied.
     */
    public GlobalSearchConfiguration(Set<String> searchValues) {
        this.searchValues = searchValues;
        this.categoryToConfigurationMapping = new EnumMap<GlobalSearchCategory, CategoryConfiguration>(GlobalSearchCategory.class);
        this.extraFilters = new EnumMap<GlobalSearchCategory, BasicConfigurationContainer<GlobalSearchCategory>>(GlobalSearchCategory.class);
    }

    /**
     * Replaces any configuration already held for the category, which drops its elements and extra
     * values.
     */
    public void addCategoryConfiguration(GlobalSearchCategory category, CategoryConfiguration configuration) {
        this.categoryToConfigurationMapping.put(category, configuration);
    }

    public void addExtraFilterToConfiguration(GlobalSearchCategory category, BasicConfigurationContainer<GlobalSearchCategory> filters) {
        this.extraFilters.put(category, filters);
    }

    /**
     * Each element goes through addSearchElement, so an empty collection adds nothing and leaves
     * the category excluded.
     */
    public void addSearchElements(GlobalSearchCategory category, Collection<GlobalSearchElement> searchElements) {
        for (GlobalSearchElement searchElement : searchElements) {
            addSearchElement(category, searchElement);
        }
    }

    /**
     * The element is not checked against category.getSearchElements(), so any element can be
     * placed under any category.
     */
    public void addSearchElement(GlobalSearchCategory category, GlobalSearchElement element) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }

        categoryToConfigurationMapping.get(category).addSearchElement(element);
    }

    /**
     * The category configuration is created before the loop, so even an empty map makes the
     * category included with no elements.
     */
    public void addAdditionalConfig(GlobalSearchCategory category, GlobalSearchElement element, Map<CategoryConfiguration.AdditionalConfigKey, Object> keyToInfoMapping) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }

        for (Map.Entry<CategoryConfiguration.AdditionalConfigKey, Object> entry : keyToInfoMapping.entrySet()) {
            addAdditionalConfig(category, element, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only records a value and does not enable the element, yet it still includes the category in
     * the search.
     */
    public void addAdditionalConfig(GlobalSearchCategory category, GlobalSearchElement element, CategoryConfiguration.AdditionalConfigKey key, Object info) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }

        categoryToConfigurationMapping.get(category).addAdditionalConfig(element, key, info);
    }

    /**
     * Also true for a category with no elements, as long as some add method has touched it.
     */
    public boolean isIncludedInSearch(GlobalSearchCategory category) {
        return this.categoryToConfigurationMapping.containsKey(category);
    }

    /**
     * Returns null when the category is not included.
     */
    public CategoryConfiguration getCategoryConfiguration(GlobalSearchCategory category) {
        return this.categoryToConfigurationMapping.get(category);
    }

    /**
     * Returns null when no filters were set for the category.
     */
    public BasicConfigurationContainer<GlobalSearchCategory> getExtraFilters(GlobalSearchCategory category) {
        return this.extraFilters.get(category);
    }
}
