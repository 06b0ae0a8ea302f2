/*
 * Imports one category, optionally overwriting an existing category with the same name.
 */
package pl.dormezo.mpp.imports.category;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

@FunctionalInterface
public interface CategoryImportFacade {

    CategoryImportResult importCategory(CategoryDto category, boolean overrideIfExists);

}
