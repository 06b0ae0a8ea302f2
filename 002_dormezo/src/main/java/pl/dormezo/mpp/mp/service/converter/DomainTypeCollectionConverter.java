/*
 * Converts the collection definitions of a domain type between entity and DTO as a Spring
 * component, copying fields by hand in both directions. The variant with type data adds details of
 * the related types on top of the plain DTO.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

/**
 * Converter between DomainTypeCollection and DomainTypeCollectionDto.
 */
@Component
public class DomainTypeCollectionConverter extends AbstractModelConverter<DomainTypeCollection, DomainTypeCollectionDto> {

    /**
     * Converts DomainTypeCollection to DomainTypeCollectionDto - only with the data from given entity.
     */
    @Override
    public DomainTypeCollectionDto toDto(DomainTypeCollection model) {
        DomainTypeCollectionDto dto = new DomainTypeCollectionDto(model.getCode());
        dto.setId(model.getId());
        dto.setName(model.getName());
        dto.setCollOrder(model.getCollOrder());
        dto.setMultiple(model.isMultiple());
        dto.setVisible(model.isVisible());
        dto.setCreatedBy(model.getCreatedBy());
        dto.setCreatedDate(model.getCreatedDate());
        return dto;
    }

    /**
     * Converts DomainTypeCollection to DomainTypeCollectionDto with additional info from DomainType.
     */
    public DomainTypeCollectionDto toDtoWithTypeData(DomainTypeCollection model) {
        DomainTypeCollectionDto dto = toDto(model);
        // The code, name and collection type id come from the collection type, while the type id
        // comes from the owning type, so both must be non-null.
        dto.setTypeCode(model.getCollectionType().getCode());
        dto.setTypeName(model.getCollectionType().getName());
        dto.setCollectionTypeId(model.getCollectionType().getId());
        dto.setTypeId(model.getType().getId());
        return dto;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DomainTypeCollection toModel(DomainTypeCollectionDto dto) {
        DomainTypeCollection model = new DomainTypeCollection();
        // Only DTOs that are not new carry their id over, and the created-by and created-date
        // fields are copied from the DTO as sent.
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setCollOrder(dto.getCollOrder());
        model.setMultiple(dto.isMultiple());
        model.setVisible(dto.isVisible());
        model.setCreatedBy(dto.getCreatedBy());
        // The model gets no type or collection-type link here.
        model.setCreatedDate(dto.getCreatedDate());
        return model;
    }
}
