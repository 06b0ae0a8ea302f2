package pl.dormezo.mpp.ui.category.export;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

/**
 * Looks up one category DTO by its integer id.
 */
@FunctionalInterface
public interface CategoryExporter {
    CategoryDto getCategoryById(Integer categoryId);
}
