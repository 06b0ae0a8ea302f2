/*
 * Declares MapStruct conversion between ParameterDto and ExpParameterDto, the form in which region
 * is a plain code and categories are plain names. toBasicParam takes toExpParam's rules in reverse
 * and ignores the listed targets. As a result, levels, ids, session, digest and the other listed
 * fields do not come back from an ExpParameterDto.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.mp.api.dto.ExpParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;

@Mapper
public interface ExpParameterDtoMapper {

  /**
   * Keeps only each category's name, in list order; the list must be non-null because stream() is
   * called on it directly.
   */
  default List<String> categoryDtoToName(List<CategoryDto> categories) {
    return categories.stream().map(CategoryDto::getName).collect(Collectors.toList());
  }

  /**
   * Rebuilds categories from names, e.g. ["A", "B"] gives two CategoryDto objects with only name
   * set; a null list makes the loop throw a NullPointerException.
   */
  default List<CategoryDto> categoryNamesToCategoryDto(List<String> categoryNames) {
    List<CategoryDto> categoryDtos = new ArrayList<>();
    for (String categoryName: categoryNames) {
      CategoryDto category = new CategoryDto();
      category.setName(categoryName);
      categoryDtos.add(category);
    }
    return categoryDtos;
  }

  /**
   * The region object is flattened to its code string.
   */
  @Mapping(target = "region", source = "region.code")
  ExpParameterDto toExpParam(ParameterDto parameterDto);

  @InheritInverseConfiguration
  @Mappings({
      @Mapping(target = "categories", qualifiedByName = "categoryNamesToCategoryDto"),
      @Mapping(target = "id", ignore = true),
      @Mapping(target = "inputLevels", ignore = true),
      @Mapping(target = "outputLevels", ignore = true),
      @Mapping(target = "readAccessControlCategories", ignore = true),
      @Mapping(target = "writeAccessControlCategories", ignore = true),
      @Mapping(target = "head", ignore = true),
      @Mapping(target = "sessionId", ignore = true),
      @Mapping(target = "regionVersion", ignore = true),
      @Mapping(target = "allLevels", ignore = true),
      @Mapping(target = "uniqueCodesFromAllLevels", ignore = true),
      @Mapping(target = "matchRequired", ignore = true),
      @Mapping(target = "archive", ignore = true),
      @Mapping(target = "lastUpdate", ignore = true),
      @Mapping(target = "digest", ignore = true)
  })
  ParameterDto toBasicParam(ExpParameterDto expParameterDto);

}
