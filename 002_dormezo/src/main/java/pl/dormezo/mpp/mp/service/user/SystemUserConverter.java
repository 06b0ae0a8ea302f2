/*
 * Converts users between the JPA entity and the SystemUser DTO in both directions, handing nested
 * roles to SystemRoleConverter and preferences to SystemUserPreferenceConverter. toDto first
 * builds the flat fields through toDtoSimple and then appends converted roles and preferences,
 * while toDtoSimple on its own leaves both collections out. toModel copies the same flat fields
 * back, password included, and rebuilds both collections from new entity objects.
 */
package pl.dormezo.mpp.mp.service.user;

import java.util.Date;

import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleConverter;
import pl.dormezo.mpp.mp.service.converter.AbstractModelConverter;

public class SystemUserConverter extends AbstractModelConverter<SystemUserJPA, SystemUser> {


    @Override
    public SystemUser toDto(final SystemUserJPA model) {
        final SystemUser dto = toDtoSimple(model);
        for (final SystemRoleJPA role : model.getRoles()) {
            dto.addRole(SystemRoleConverter.toDto(role));
        }
        for (final SystemUserPreferenceJPA preference : model.getPreferences()) {
            dto.addPreference(SystemUserPreferenceConverter.toDto(preference));
        }
        return dto;
    }

    /**
     * Copies only scalar fields, password included; the returned DTO's role and preference lists
     * stay as a new SystemUser starts them.
     */
    public SystemUser toDtoSimple(final SystemUserJPA model) {
        final SystemUser dto = new SystemUser();
        dto.setId(model.getId());
        dto.setLogin(model.getLogin());
        dto.setFirstName(model.getFirstName());
        dto.setLastName(model.getLastName());
        dto.setEmail(model.getEmail());
        // The create date is copied into a new Date, so the DTO does not share the entity's Date
        // instance; a null create date throws NullPointerException here.
        dto.setCreateDate(new Date(model.getCreateDate().getTime()));
        dto.setStatus(model.getStatus());
        dto.setPassword(model.getPassword());
        return dto;
    }

    @Override
    public SystemUserJPA toModel(final SystemUser dto) {
        final SystemUserJPA model = new SystemUserJPA();
        model.setId(dto.getId());
        model.setLogin(dto.getLogin());
        model.setFirstName(dto.getFirstName());
        model.setLastName(dto.getLastName());
        // Unlike toDtoSimple, the DTO's Date object is passed to the entity as is, not copied.
        model.setCreateDate(dto.getCreateDate());
        model.setStatus(dto.getStatus());
        model.setEmail(dto.getEmail());
        model.setPassword(dto.getPassword());
        for (final SystemRole role : dto.getRoles()) {
            model.addRole(SystemRoleConverter.toModel(role));
        }
        for (final SystemUserPreference preference : dto.getPreferences()) {
            model.addPreference(SystemUserPreferenceConverter.toModel(preference));
        }
        return model;
    }
}
