/*
 * Maps a category entity to a new DTO by hand, one property at a time.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

/**
 * Copies the properties that category and DTO share by name. A null category maps to null.
 */
public class CategoryMapperImpl implements CategoryMapper {

    @Override
    public CategoryDto toDto(Category domain) {
        if ( domain == null ) {
            return null;
        }

        // Only these five properties are copied; any other DTO property keeps its default.
        CategoryDto categoryDto = new CategoryDto();

        categoryDto.setId( domain.getId() );
        categoryDto.setName( domain.getName() );
        categoryDto.setDescription( domain.getDescription() );
        categoryDto.setActive( domain.isActive() );
        categoryDto.setAccessControl( domain.isAccessControl() );

        return categoryDto;
    }
}
