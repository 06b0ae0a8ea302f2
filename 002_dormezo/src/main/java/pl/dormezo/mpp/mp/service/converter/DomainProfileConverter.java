/*
 * Converts domain profiles in both directions, returning null for null input.
 */
package pl.dormezo.mpp.mp.service.converter;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

/**
 * Converter between {@link DomainProfile} and {@link DomainProfileDto}.
 */
public class DomainProfileConverter extends AbstractModelConverter<DomainProfile, DomainProfileDto> {

    @Override
    public DomainProfileDto toDto(DomainProfile model) {
        if (model == null) {
            return null;
        }
        DomainProfileDto dto = new DomainProfileDto();
        dto.setCode(model.getCode());
        dto.setDescription(model.getDescription());
        // A profile is marked used when it has any active domain element, active domain type or
        // active profile region; all three collections must be non-null.
        dto.setUsed(!model.getDomainActiveElements().isEmpty()
                || !model.getActiveDomainTypes().isEmpty()
                || !model.getActiveProfileRegions().isEmpty()
        );
        return dto;
    }

    @Override
    public DomainProfile toModel(DomainProfileDto dto) {
        if (dto == null) {
            return null;
        }
        DomainProfile model = new DomainProfile();
        // Only the code and description are copied back, because the used flag is derived and is
        // not stored.
        model.setCode(dto.getCode());
        model.setDescription(dto.getDescription());
        return model;
    }
}
