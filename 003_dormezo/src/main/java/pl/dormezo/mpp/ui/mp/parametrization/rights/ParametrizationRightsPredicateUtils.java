/*
 * Builds a predicate that decides which categories a set of write rights allows. A category
 * without access control needs the PAR_W right. An access-controlled category needs a right named
 * PAR_W_CAT_ followed by its upper-cased name.
 */
package pl.dormezo.mpp.ui.mp.parametrization.rights;

import java.util.Set;
import java.util.function.Predicate;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

/**
 * Utility class created for filtering categories basing on user rights
 */
class ParametrizationRightsPredicateUtils {

	private ParametrizationRightsPredicateUtils() {
	}

	static Predicate<CategoryDto> filterCategoriesByUserRights(Set<String> rights) {
		if(rights == null) {
			// A null rights set rejects every category.
			return categoryDto -> false;
		} else {
			return categoryDto -> hasRightToBasicCategories(rights, categoryDto) || hasRightToSpecificAccessCategories(rights, categoryDto);
		}
	}

	private static boolean hasRightToBasicCategories(Set<String> rights, CategoryDto categoryDto) {
		return rights.contains(SystemRights.PAR_W.name()) && !categoryDto.isAccessControl();
	}

	private static boolean hasRightToSpecificAccessCategories(Set<String> rights, CategoryDto categoryDto) {
		// Example: an access-controlled category named fuel requires the right PAR_W_CAT_FUEL.
		return categoryDto.isAccessControl() && rights.contains(SystemRights.PAR_W_CAT_.name() + categoryDto.getName().toUpperCase());
	}
}
