/*
 * Declares the MapStruct mapping from DomainReference to DomainReferenceDto, singly or as a list,
 * flattening the collection and parent into ids and a code. The element path feeds two targets:
 * path gets it unchanged, and code gets it through getReferenceCodeFrom.
 */
package pl.dormezo.mpp.mapper;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;

import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

@Mapper
public interface DomainReferenceMapper {

  List<DomainReferenceDto> toDto(List<DomainReference> domainReference);

  @Mappings({
      @Mapping(target = "code", source = "elementPath", qualifiedByName = "referenceCode"),
      @Mapping(target = "collectionId", source = "collection.id"),
      @Mapping(target = "collectionCode", source = "collection.code"),
      @Mapping(target = "parentId", source = "parent.id"),
      @Mapping(target = "path", source = "elementPath"),
      @Mapping(target = "id", ignore = true),
      @Mapping(target = "name", ignore = true),
      @Mapping(target = "head", ignore = true),
      @Mapping(target = "regionVersionId", ignore = true),
  })
  DomainReferenceDto toDto(DomainReference domainReference);

  @Named("referenceCode")
  default String getReferenceCodeFrom(String path) {
    var start = path.lastIndexOf('[');
    var end = path.lastIndexOf(']');
    return path.substring(start + 1, end);
  }
}
