/*
 * Maps a user preference field by field between entity and DTO, copying id, key and value in both
 * directions. toModel leaves the entity's owning user unset, and callers attach the result to a
 * user entity.
 */
package pl.dormezo.mpp.mp.service.user;

import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;

public class SystemUserPreferenceConverter {

    public static SystemUserPreference toDto(final SystemUserPreferenceJPA model) {
        final SystemUserPreference dto = new SystemUserPreference();
        dto.setId(model.getId());
        dto.setKey(model.getKey());
        dto.setValue(model.getValue());
        return dto;
    }

    public static SystemUserPreferenceJPA toModel(final SystemUserPreference dto) {
        final SystemUserPreferenceJPA model = new SystemUserPreferenceJPA();
        model.setId(dto.getId());
        model.setKey(dto.getKey());
        model.setValue(dto.getValue());
        return model;
    }
}
