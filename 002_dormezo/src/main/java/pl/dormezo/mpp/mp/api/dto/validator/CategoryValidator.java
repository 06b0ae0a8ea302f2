/*
 * Checks that a category belongs to the list given at construction and records each missing one as
 * a field error coded with its name. getMessage then turns the collected errors into a
 * comma-separated list of those codes.
 */
package pl.dormezo.mpp.mp.api.dto.validator;

import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

public class CategoryValidator implements Validator {
    private List<CategoryDto> existingCategories;

    public CategoryValidator(List<CategoryDto> allExistingCategories) {
        this.existingCategories = allExistingCategories;
    }

    @Override
    public boolean supports(Class<?> aClass) {
        return CategoryDto.class.equals(aClass);
    }

    @Override
    public void validate(Object o, Errors errors) {
        CategoryDto category = (CategoryDto) o;

        // Membership uses CategoryDto.equals; the target is cast without consulting supports.
        if (!existingCategories.contains(category)) {
            errors.rejectValue("categories", category.getName());
        }
    }

    public String getMessage(Errors errors) {
        StringBuilder message = new StringBuilder();

        for (FieldError error : errors.getFieldErrors()) {
            if (message.length() > 0) {
                message.append(",");
            }
            // Codes are kept in order, duplicates included.
            message.append(error.getCode());
        }

        return message.toString();
    }
}
