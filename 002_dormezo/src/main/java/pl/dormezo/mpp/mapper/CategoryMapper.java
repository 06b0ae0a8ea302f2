/*
 * Declares a MapStruct mapping that turns a Category domain object into a CategoryDto.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

@Mapper
public interface CategoryMapper {

  CategoryDto toDto(Category domain);

}
