/*
 * Converts domain elements between entities and DTOs at three levels of detail: a basic DTO, a
 * complete DTO with optional attributes, extra attributes and references, and a cached DTO built
 * from a Hyperon runtime domain object. setMainData fills the fields shared by the basic and
 * complete DTOs, and the two attribute converters held in fields handle the nested lists.
 * Converting back to an entity keeps only the profile, id, name and code.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.model.HyperonAttributeDefinition;
import pl.dormezo.hyperon.runtime.model.HyperonAttributeDefinitionImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.hyperon.runtime.model.MpDomainAttributeDto;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCachedDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;

/**
 * Converter between DomainElement and DomainElementDto classes.
 */
public class DomainElementConverter extends AbstractModelConverter<DomainElement, DomainElementBasicDto> {

    /**
     * Helpers that keep no state of their own, reused for every element's attribute and
     * extra-attribute lists in toCompleteDto.
     */
    private final DomainElementAttributeConverter deaConverter = new DomainElementAttributeConverter();
    private final DomainElementExtraAttributeConverter deeaConverter = new DomainElementExtraAttributeConverter();

    /**
     * {@inheritDoc}
     */
    @Override
    public DomainElementBasicDto toDto(DomainElement model) {
        DomainElementBasicDto dto = new DomainElementBasicDto(model.getCode());
        setMainData(model, dto);
        return dto;
    }

    /**
     * Parent and region version are optional and are copied only when present, but the collection
     * is dereferenced unconditionally, so an element without a collection fails with
     * NullPointerException.
     */
    private void setMainData(DomainElement model, DomainElementBasicDto dto) {
        dto.setId(model.getId());
        dto.setName(model.getName());
        dto.setHead(model.isHead());
        if (model.getParent() != null) {
            dto.setParentId(model.getParent().getId());
        }
        if (model.getRegionVersion() != null) {
            dto.setRegionVersionId(model.getRegionVersion().getId());
        }
        dto.setCollectionId(model.getCollection().getId());
        dto.setCollectionCode(model.getCollection().getCode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DomainElement toModel(DomainElementBasicDto dto) {
        // The profile is a new object that carries only its code, not a loaded entity.
        DomainElement model = new DomainElement();
        DomainProfile profile = new DomainProfile();
        profile.setCode(getProfileCode(dto));
        model.setProfile(profile);
        // A new DTO leaves the id unset so the entity is treated as new; the code is trimmed and
        // must be non-null.
        if (!dto.isNew()) {
            model.setId(dto.getId());
        }
        model.setName(dto.getName());
        model.setCode(dto.getCode().trim());
        return model;
    }

    /**
     * A DomainElementDto with a non-blank profile code keeps that code; a basic DTO, or one with a
     * blank code, falls back to the profile of the logged-in user.
     */
    private String getProfileCode(DomainElementBasicDto dto) {
        if (dto instanceof DomainElementDto) {
            String profileCode = ((DomainElementDto) dto).getProfileCode();
            if (StringUtils.isNotBlank(profileCode)) {
                return profileCode;
            }
        }
        return LoginHelper.getCurrentProfileCode();
    }

    /**
     * Converts a model to complete DTO.
     *
     * @param model the model
     * @return the mapped dto
     */
    public DomainElementDto toCompleteDto(DomainElement model) {
        // Attributes are skipped here; the two-argument form includes them.
        return toCompleteDto(model, false);
    }

    /**
     * Converts DomainElement to DomainElementDto.
     *
     * @param model           the model
     * @param fetchAttributes if true, then attributes are converted too
     * @return the mapped dto
     */
    public DomainElementDto toCompleteDto(DomainElement model, boolean fetchAttributes) {
        DomainElementDto dto = new DomainElementDto(model.getCode());
        setMainData(model, dto);
        // The region label joins region code and version number with a slash, so code R1 and
        // number 4 give "R1/4". With no region version, the edition-disable flag and the region
        // number stay unset.
        if (model.getRegionVersion() != null) {
            dto.setEditionDisable(model.getRegionVersion().isEditionDisable());
            dto.setRegionNumber(model.getRegionVersion().getRegionCode() + "/" + model.getRegionVersion().getNumber());
        }
        dto.setTypeNature(model.getCollection().getCollectionType().getTypeNature());
        dto.setCollectionTypeCode(model.getCollection().getCollectionType().getCode());
        dto.setMutliCollection(model.getCollection().isMultiple());
        if (fetchAttributes) {
            dto.setAttributes(deaConverter.toDto(model.getAttributes()));
            dto.setExtraAttributes(deeaConverter.toDto(model.getExtraAttributes()));
        }
        return dto;
    }

    /**
     * Converts DomainElement to DomainElementDto with Attributes and References.
     *
     * @param model           the model
     * @param fetchAttributes if true then attributes are converted too
     * @param fetchReferences if true then references are converted too
     * @return the mapped dto
     */
    public DomainElementDto toCompleteDto(DomainElement model, boolean fetchAttributes, boolean fetchReferences) {
        // References are added on top of the two-argument result, so attributes and references can
        // be requested independently.
        DomainElementDto dto = toCompleteDto(model, fetchAttributes);
        if (fetchReferences) {
            dto.setReferences(MappersProvider.DOMAIN_REFERENCE_MAPPER.toDto(model.getReferences()));
        }
        return dto;
    }

    /**
     * Converts a cached Hyperon domain object to DTO, including its attributes and dynamic attributes.
     */
    public DomainElementCachedDto toCompleteDto(HyperonDomainObjectImpl model) {
        // The region version id passed to the constructor may be null, and the region label is
        // built only when it is not.
        DomainElementCachedDto result = new DomainElementCachedDto(model.getId(), model.getCode(), model.getName(), model.isHead(), model.getRegion().getVersionId());
        result.setParentId(model.getParentId());
        result.setSessionId(model.getSessionId());
        if (model.getRegion().getVersionId() != null) {
            result.setRegionNumber(model.getRegion().getRegionCode() + "/" + model.getRegion().getVersionNumber());
        }
        if (StringUtils.isNotBlank(model.getTypeNature())) {
            // valueOf throws IllegalArgumentException when the stored nature text does not name a
            // TypeNature constant; blank text leaves the nature unset.
            result.setTypeNature(TypeNature.valueOf(model.getTypeNature()));
        }
        result.setCollectionTypeCode(model.getCollectionType());
        // The collection is cast to HyperonDomainObjectTypeImpl to read its multiple flag and id,
        // so any other implementation would throw ClassCastException.
        result.setMutliCollection(((HyperonDomainObjectTypeImpl) model.getCollection()).isMultiple());
        result.setCollectionId(((HyperonDomainObjectTypeImpl) model.getCollection()).getId());
        result.setCollectionCode(model.getCollection().getCode());
        // Both helpers append to the lists the result DTO already holds.
        processDynamicAttributes(model, result);
        processAttributes(model, result);
        result.setPath(getPathFrom(model));
        return result;
    }

    private String getPathFrom(HyperonDomainObjectImpl model) {
        // A path ending in "]" is returned unchanged; any other path is replaced by the full path.
        if (model.getPath().endsWith("]")) {
            return model.getPath();
        } else {
            return model.getFullPath();
        }
    }

    private void processDynamicAttributes(HyperonDomainObjectImpl model, DomainElementCachedDto result) {
        for (HyperonDomainAttribute attr : model.getDynamicAttributes()) {
            // The raw type is mapped to DomainObjectTypeAttributeValueType by constant name, so
            // both enums must share names.
            result.getExtraAttributes().add(new DomainElementExtraAttrDto(attr.getId(), attr.getCode(), attr.getName(), attr.getType(), DomainObjectTypeAttributeValueType.valueOf(attr.getRawType().toString()), attr.getRawValue()));
        }
    }

    private void processAttributes(HyperonDomainObjectImpl model, DomainElementCachedDto result) {
        // One DTO is added for each attribute definition of the type collection, in definition
        // order, even when the element holds no value for it.
        for (HyperonAttributeDefinition attr : model.getTypeCollection().getAttributeDefinitions()) {
            HyperonAttributeDefinitionImpl attrImpl = (HyperonAttributeDefinitionImpl) attr;
            DomainObjectTypeAttributeValueType refType = null;
            String refName = null;
            // A default reference is set only when both its type and a non-blank value exist;
            // otherwise both stay null.
            if (attr.getDefaultType() != null && StringUtils.isNotBlank(attr.getDefaultValue())) {
                refType = DomainObjectTypeAttributeValueType.valueOf(attr.getDefaultType().name());
                refName = attr.getDefaultValue();
            }
            DomainElementAttributeDto dto = new DomainElementAttributeDto(attrImpl.getId(), attr.getGroupName(), attr.getCode(), attr.getName(), refType, refName, attrImpl.getOrder());
            dto.setGroupOrder(attrImpl.getGroupOrder());
            // Every value is scanned for a matching code, so when several values share a code the
            // last one wins, and a definition with no match keeps no value.
            for (HyperonDomainAttribute attrValue : model.getAttributes()) {
                if (attrValue.getCode().equals(attr.getCode())) {
                    // Literal values are copied as they are; other raw types go through
                    // DomainTypeValueDto, mapped by constant name, and that object's value is
                    // taken.
                    if (attrValue.getRawType() == MpDomainAttributeDto.RawType.LITERAL) {
                        dto.setValue(attrValue.getRawValue());
                    } else {
                        DomainTypeValueDto value = new DomainTypeValueDto(DomainObjectTypeAttributeValueType.valueOf(attrValue.getRawType().name()), attrValue.getRawValue());
                        dto.setValue(value.getValue());
                    }
                }
            }
            result.getAttributes().add(dto);
        }
    }
}
