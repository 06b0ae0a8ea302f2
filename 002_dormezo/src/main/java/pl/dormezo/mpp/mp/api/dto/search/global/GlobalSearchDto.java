/*
 * Holds a global search request: the phrase, a like-search flag, and a map from each checked
 * category to its configuration. Instances are created only through the nested self-typed builder.
 * Its build step validates the fields before calling the protected constructor. Subclasses extend
 * both the DTO and the builder. Equality and hashing cover all three fields.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;

@Getter
@ToString
public class GlobalSearchDto {
    private String searchPhrase;
    private boolean likeSearch;
    private Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping;

    /**
     * Assigns the builder's references directly, so the category map is shared with whoever handed
     * it to the builder, and later changes to that map show through this DTO.
     */
    protected GlobalSearchDto(Builder<?> builder){
        searchPhrase = builder.searchPhrase;
        likeSearch = builder.likeSearch;
        checkedCategoryToConfigurationMapping = builder.checkedCategoryToConfigurationMapping;
    }

    /**
     * Returns the configured search elements for the category. A category absent from the map
     * yields an empty list instead of null, so callers can iterate over any category.
     */
    public Collection<GlobalSearchElement> getCheckedElements(GlobalSearchCategory category){
        return checkedCategoryToConfigurationMapping.containsKey(category) ?
                checkedCategoryToConfigurationMapping.get(category).getSearchElements() :
                Collections.emptyList();
    }

    @Override
    public boolean equals(Object object){
        // Compares exact classes rather than using instanceof, so a HistoricGlobalSearchDto never
        // equals a plain GlobalSearchDto even when the base fields match. The phrase and the map
        // are dereferenced without null checks because build rejects null for both.
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        GlobalSearchDto that = (GlobalSearchDto) object;
        if (likeSearch != that.likeSearch)
            return false;
        if (!searchPhrase.equals(that.searchPhrase))
            return false;
        return checkedCategoryToConfigurationMapping.equals(that.checkedCategoryToConfigurationMapping);
    }

    @Override
    public int hashCode(){
        // Uses the usual 31-multiplier combination: for example, a true likeSearch adds 1 to 31
        // times the phrase hash before the map hash is folded in.
        int result = searchPhrase.hashCode();
        result = 31 * result + (likeSearch ? 1 : 0);
        result = 31 * result + checkedCategoryToConfigurationMapping.hashCode();
        return result;
    }

    /**
     * The self-type parameter lets each setter return the subclass builder, so a subclass chain
     * such as searchPhrase(..).searchDate(..) compiles. The (T) casts are unchecked and hold only
     * when a subclass passes its own type as T.
     */
    public static class Builder<T extends Builder<T>>{
        private String searchPhrase;
        private boolean likeSearch;
        private Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping;

        public T searchPhrase(String searchPhrase){
            this.searchPhrase = searchPhrase;
            return (T) this;
        }

        public T likeSearch(boolean likeSearch){
            this.likeSearch = likeSearch;
            return (T) this;
        }

        public T categoriesConfiguration(Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping){
            this.checkedCategoryToConfigurationMapping = checkedCategoryToConfigurationMapping;
            return (T) this;
        }



        public String getSearchPhrase() {
            return searchPhrase;
        }

        public GlobalSearchDto build(){
            validate();
            return new GlobalSearchDto(this);
        }

        /**
         * Rejects only nulls, so an empty phrase or an empty category map still passes. Subclass
         * builders override this, call it first, then add their own checks.
         */
        protected void validate(){
            if (searchPhrase == null)
                throw new IllegalStateException("search phrase cannot be null");
            if (checkedCategoryToConfigurationMapping == null)
                throw new IllegalStateException("mapped with checked categories and its configuration cannot be null");
        }
    }


}
