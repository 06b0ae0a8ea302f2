/*
 * Imports a single category through CategoryManagementService, matching an existing category by
 * name without regard to case. A match is updated when overriding is allowed and skipped when it
 * is not; a category with no match is added as new. Every outcome, including an exception from the
 * lookup or the save, is returned as a CategoryImportResult rather than thrown. The incoming name
 * is used as the category code.
 */
package pl.dormezo.mpp.imports.category;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class CategoryImportFacadeImpl implements CategoryImportFacade {
    private final static Logger log = LoggerFactory.getLogger(CategoryImportFacadeImpl.class);

    private CategoryManagementService categoryService;

    public CategoryImportFacadeImpl(CategoryManagementService categoryService) {
        this.categoryService = categoryService;
    }

    @Override
    public CategoryImportResult importCategory(CategoryDto category, boolean overrideIfExists) {
        log.debug("importing category:{}", category);
        // Any Exception becomes an ERROR result that carries the exception's message; the stack
        // trace only goes to the log.
        try {
            // Because the lookup ignores case, "Shoes" and "shoes" are treated as the same
            // category.
            CategoryDto existingCategory = categoryService.getByNameIgnoreCase(category.getName());
            if (existingCategory != null) {
                return updateCategory(category, existingCategory, overrideIfExists);
            } else {
                return importNewCategory(category);
            }
        } catch (Exception e) {
            log.error("", e);
            return CategoryImportResult.builder().importStatus(GeneralImportStatus.ERROR)
                    .categoryCode(category.getName())
                    .message(e.getMessage()).build();
        }
    }

    private CategoryImportResult updateCategory(CategoryDto category, CategoryDto existingCategory, boolean overrideIfExists) {
        String categoryCode = category.getName();
        if (overrideIfExists) {
            log.debug("category:{} already exists, updating instead", category);
            // The stored id is converted to int and written onto the incoming DTO, so modify
            // updates the existing category rather than adding another.
            updateCategory(category, existingCategory.getId().intValue());
            log.debug("category:{} updated", categoryCode);
            return CategoryImportResult.builder().importStatus(GeneralImportStatus.OK)
                    .action(CategoryImportResult.Action.UPDATED).categoryCode(categoryCode).build();
        } else {
            log.debug("category:{} exists and updating is forbidden", categoryCode);
            // The SKIP result carries a localized message built from "import.category.exists",
            // with the category name as its argument.
            return CategoryImportResult.builder().importStatus(GeneralImportStatus.SKIP).categoryCode(categoryCode)
                    .message(Messages.message("import.category.exists", categoryCode)).build();
        }
    }

    /**
     * This changes the caller's DTO in place, so after an update the object passed to
     * importCategory holds the stored id.
     */
    private void updateCategory(CategoryDto category, int existingCategoryId) {
        category.setId(existingCategoryId);
        categoryService.modify(category);
    }

    private CategoryImportResult importNewCategory(CategoryDto category) {
        log.debug("importing category:{}", category);
        saveCategory(category);
        log.debug("category:{} imported", category.getName());
        // CREATED is reported once add returns without throwing; an exception from add is handled
        // by importCategory.
        return CategoryImportResult.builder().importStatus(GeneralImportStatus.OK)
                .action(CategoryImportResult.Action.CREATED).categoryCode(category.getName()).build();
    }

    private void saveCategory(CategoryDto category) {
        categoryService.add(category);
    }
}
