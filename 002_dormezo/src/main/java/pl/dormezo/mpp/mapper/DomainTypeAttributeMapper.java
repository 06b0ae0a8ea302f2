/*
 * MapStruct builds the implementation of this interface. With the spring component model it is a
 * Spring bean to be injected.
 */
package pl.dormezo.mpp.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

/**
 * Builds a type attribute entity from the DTO. The default reference and the attribute nature are
 * stored under other names; the id, the owning type, the archive flag and the modification stamp
 * are not taken from the DTO.
 */
@Mapper(componentModel = "spring")
public interface DomainTypeAttributeMapper {

    /**
     * Properties not listed here are copied by matching name. The ignored targets are left as the
     * new entity has them, so the caller must set the id, owning type, archive flag and
     * modification stamp.
     */
    @Mappings({
            @Mapping(target = "defaultRefType", source = "refType"),
            @Mapping(target = "defaultRefName", source = "refName"),
            @Mapping(target = "attrtype", source = "attributeNature"),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "type", ignore = true),
            @Mapping(target = "archive", ignore = true),
            @Mapping(target = "modifiedDate", ignore = true),
            @Mapping(target = "modifiedBy", ignore = true)
    })
    DomainTypeAttribute toEntity(DomainTypeAttributeDto dto);
}
