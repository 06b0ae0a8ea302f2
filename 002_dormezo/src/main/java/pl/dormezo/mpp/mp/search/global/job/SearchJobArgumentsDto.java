/*
 * Immutable bundle of the settings each search job copies in its constructor; Lombok's @Value
 * makes the fields private and final and generates getters such as isLikeSearch, plus an
 * all-argument constructor.
 */
package pl.dormezo.mpp.mp.search.global.job;

import java.util.Set;

import lombok.Value;
import pl.dormezo.configuration.BasicConfigurationContainer;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;

@Value
public class SearchJobArgumentsDto {

    int globalSearchJobId;
    CategoryConfiguration categoryConfiguration;
    boolean likeSearch;
    boolean stopOnFirstMatch;
    boolean considerAllPossiblePerspectives;
    Set<String> searchValues;
    BasicConfigurationContainer<GlobalSearchCategory> extraFilters;

}
