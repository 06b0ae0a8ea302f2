/*
 * Builds the DTO for a domain element attribute. toModel is not overridden, so it throws
 * UnsupportedOperationException.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;

/**
 * Converter between Domain element attribute and Domain element attribute DTO.
 */
public class DomainElementAttributeConverter extends AbstractModelConverter<DomainElementAttribute, DomainElementAttributeDto> {

    @Override
    public DomainElementAttributeDto toDto(DomainElementAttribute model) {
        // The definition fields (id, group, code, name, default reference and order) come from the
        // type attribute, which must be non-null, while the element's own reference type and name
        // fill the last two slots.
        DomainTypeAttribute typeAttribute = model.getTypeAttribute();
        return new DomainElementAttributeDto(
                typeAttribute.getId(),
                typeAttribute.getGroupName(),
                typeAttribute.getCode(),
                typeAttribute.getName(),
                typeAttribute.getDefaultRefType(),
                typeAttribute.getDefaultRefName(),
                typeAttribute.getAttrOrder(),
                model.getRefType(),
                model.getRefName()
        );
    }
}
