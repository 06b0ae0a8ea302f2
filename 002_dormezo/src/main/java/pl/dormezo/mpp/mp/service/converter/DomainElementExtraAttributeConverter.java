/*
 * Copies an extra attribute entity into its DTO field by field: id, code, name, attribute type,
 * reference type and value. Only the entity-to-DTO direction is overridden, so toModel throws
 * UnsupportedOperationException.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;

/**
 * Converter between {@link DomainElementExtraAttr} and {@link DomainElementExtraAttrDto} classes.
 */
public class DomainElementExtraAttributeConverter extends AbstractModelConverter<DomainElementExtraAttr, DomainElementExtraAttrDto> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DomainElementExtraAttrDto toDto(DomainElementExtraAttr model) {
        return new DomainElementExtraAttrDto(
                model.getId(),
                model.getCode(),
                model.getName(),
                model.getAttrType(),
                model.getRefType(),
                model.getAttrValue());
    }
}
