/*
 * Copies a domain type's scalar fields between model and dto in both directions, leaving
 * relationships out. Toward the dto both the created and the modified audit fields are carried;
 * toward the model only the created ones are, so modified date and modifier stay unset on a
 * rebuilt model.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;

/**
 * Convert domain type between model &lt;-&gt; dto
 */
@Component
public class DomainTypeConverter extends AbstractModelConverter<DomainType, DomainTypeDto> {
    @Override
    public DomainTypeDto toDto(DomainType model) {
        return toDtoWithoutRelationship(model);
    }

    private DomainTypeDto toDtoWithoutRelationship(DomainType model) {
        DomainTypeDto dto = new DomainTypeDto(model.getCode());
        dto.setId(model.getId());
        dto.setName(model.getName());
        dto.setTypeNature(model.getTypeNature());

        dto.setRootType(model.isRootType());

        dto.setCreatedDate(model.getCreatedDate());
        dto.setCreatedBy(model.getCreatedBy());
        dto.setModifiedDate(model.getModifiedDate());
        dto.setModifiedBy(model.getModifiedBy());

        return dto;
    }

    @Override
    public DomainType toModel(DomainTypeDto dto) {
        // Passing a null profile code leaves the model's profile unset.
        return toModelWithoutRelationship(dto, null);
    }

    public DomainType toModelWithoutRelationship(DomainTypeDto dto, String profileCode) {
        DomainType model = new DomainType();
        model.setId(dto.getId());
        model.setName(dto.getName());
        model.setCode(dto.getCode());
        model.setTypeNature(dto.getTypeNature());
        // With a code, the profile is a new object holding only that code, not a loaded record;
        // every other profile field keeps its default.
        if (profileCode != null) {
            DomainProfile profile = new DomainProfile();
            profile.setCode(profileCode);
            model.setProfile(profile);
        }

        model.setRootType(dto.isRootType());

        model.setCreatedBy(dto.getCreatedBy());
        model.setCreatedDate(dto.getCreatedDate());

        return model;
    }
}
