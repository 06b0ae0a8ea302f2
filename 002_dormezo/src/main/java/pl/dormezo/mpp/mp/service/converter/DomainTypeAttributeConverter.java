/*
 * Converts domain type attribute definitions between entity and DTO as a Spring component. The
 * entity-to-DTO direction copies fields by hand and can optionally add the owning type's code,
 * name and id. The DTO-to-entity direction goes through the injected DomainTypeAttributeMapper.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mapper.DomainTypeAttributeMapper;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;

/**
 * Converter between DomainTypeAttribute and DomainTypeAttributeDto classes.
 */
@Component
public class DomainTypeAttributeConverter extends AbstractModelConverter<DomainTypeAttribute, DomainTypeAttributeDto> {

    private final DomainTypeAttributeMapper attributeMapper;

    @Autowired
    public DomainTypeAttributeConverter(DomainTypeAttributeMapper attributeMapper) {
        this.attributeMapper = attributeMapper;
    }

    /**
     * Converts DomainTypeAttribute to DomainTypeAttributeDto with only data from class.
     */
    @Override
    public DomainTypeAttributeDto toDto(DomainTypeAttribute model) {
        DomainTypeAttributeDto dto = new DomainTypeAttributeDto(model.getCode());
        dto.setId(model.getId());
        dto.setName(model.getName());
        dto.setAttrOrder(model.getAttrOrder());
        dto.setAttributeNature(model.getAttrtype());
        // The default reference type and name are wrapped together into one default value object.
        dto.setDefaultValue(new DomainTypeValueDto(model.getDefaultRefType(), model.getDefaultRefName()));
        dto.setGroupName(model.getGroupName());
        dto.setGroupOrder(model.getGroupOrder());
        dto.setCreatedBy(model.getCreatedBy());
        dto.setCreatedDate(model.getCreatedDate());
        return dto;
    }

    /**
     * Converts DomainTypeAttribute to DomainTypeAttributeDto with additional data from DomainType.
     */
    public DomainTypeAttributeDto toDtoWithTypeData(DomainTypeAttribute model) {
        // The plain DTO is built first and the owning type's fields are then added, so the
        // attribute must have a non-null type.
        DomainTypeAttributeDto dto = toDto(model);
        dto.setTypeCode(model.getType().getCode());
        dto.setTypeName(model.getType().getName());
        dto.setTypeId(model.getType().getId());
        return dto;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DomainTypeAttribute toModel(DomainTypeAttributeDto dto) {
        DomainTypeAttribute model = attributeMapper.toEntity(dto);
        // The id is set after mapping and only for DTOs that are not new, so a new DTO keeps
        // whatever id the mapper set, while an existing one always carries its own id.
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }
        return model;
    }
}
