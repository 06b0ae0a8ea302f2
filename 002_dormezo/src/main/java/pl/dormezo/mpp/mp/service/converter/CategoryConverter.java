package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

/**
 * Converter between {@link Category} and {@link CategoryDto}.
 */
public class CategoryConverter extends AbstractModelConverter<Category, CategoryDto> {

    /**
     * {@inheritDoc}
     */
    @Override
    public CategoryDto toDto(Category model) {
        // toModel is not overridden, so generic model conversion throws. Editor data goes through
        // toSimpleModel instead.
        return MappersProvider.CATEGORY_MAPPER.toDto(model);
    }

    /**
     * Converts category DTO object to model including only data set by
     * editor form.
     *
     * @param dto the dto to convert from
     * @return the mapped category
     */
    Category toSimpleModel(CategoryDto dto) {
        // A null id becomes 0. The id is narrowed with intValue(). Only fields from the editor
        // form are copied.
        Category cat = new Category(dto.getId() == null ? 0 : dto.getId().intValue());
        cat.setName(dto.getName());
        cat.setDescription(dto.getDescription());
        cat.setActive(dto.isActive());
        cat.setAccessControl(dto.isAccessControl());
        return cat;
    }

}
