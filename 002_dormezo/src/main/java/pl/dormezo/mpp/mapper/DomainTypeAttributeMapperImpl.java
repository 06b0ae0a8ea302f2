/*
 * Builds a DomainTypeAttribute from a DomainTypeAttributeDto as a Spring component, copying ten
 * fields. Three of them are renamed on the way: refType to defaultRefType, refName to
 * defaultRefName and attributeNature to attrtype. Null input gives null.
 */
package pl.dormezo.mpp.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

@Component
public class DomainTypeAttributeMapperImpl implements DomainTypeAttributeMapper {

    public DomainTypeAttribute toEntity(DomainTypeAttributeDto dto) {
        if ( dto == null ) {
            return null;
        }

        // Any DomainTypeAttribute field not set below stays at its constructor default, so the
        // result carries only what the DTO supplies.
        DomainTypeAttribute domainTypeAttribute = new DomainTypeAttribute();

        domainTypeAttribute.setDefaultRefType( dto.getRefType() );
        domainTypeAttribute.setDefaultRefName( dto.getRefName() );
        domainTypeAttribute.setAttrtype( dto.getAttributeNature() );
        domainTypeAttribute.setCreatedDate( dto.getCreatedDate() );
        domainTypeAttribute.setCreatedBy( dto.getCreatedBy() );
        domainTypeAttribute.setCode( dto.getCode() );
        domainTypeAttribute.setName( dto.getName() );
        domainTypeAttribute.setAttrOrder( dto.getAttrOrder() );
        domainTypeAttribute.setGroupName( dto.getGroupName() );
        domainTypeAttribute.setGroupOrder( dto.getGroupOrder() );

        return domainTypeAttribute;
    }
}
