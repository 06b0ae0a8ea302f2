/*
 * Converts a ParameterFilter entity into a ParameterFilterDto, following the rules declared on
 * ParameterFilterMapper. entityToDto copies the plain fields and calls two private helpers that
 * walk the owner link. Each helper returns null when the filter or its owner is missing, so an
 * ownerless filter maps to a DTO with null owner and ownerId instead of failing. The DTO's source
 * field is left untouched.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

public class ParameterFilterMapperImpl implements ParameterFilterMapper {

    @Override
    public ParameterFilterDto entityToDto(ParameterFilter parameterFilter) {
        if (parameterFilter == null) {
            return null;
        } else {
            // A null filter returns null above, so from here on a DTO is always built.
            ParameterFilterDto parameterFilterDto = new ParameterFilterDto();
            parameterFilterDto.setOwner(this.entityOwnerLogin(parameterFilter));
            parameterFilterDto.setOwnerId(this.entityOwnerId(parameterFilter));
            parameterFilterDto.setId(parameterFilter.getId());
            parameterFilterDto.setName(parameterFilter.getName());
            // A null description is replaced with an empty string. For example, a filter saved
            // without a description reaches the client as "" and not null.
            if (parameterFilter.getDescription() != null) {
                parameterFilterDto.setDescription(parameterFilter.getDescription());
            } else {
                parameterFilterDto.setDescription("");
            }
            parameterFilterDto.setFilter(parameterFilter.getFilter());
            parameterFilterDto.setGlobal(parameterFilter.isGlobal());
            return parameterFilterDto;
        }
    }

    /**
     * Reads owner.login defensively: a null filter, a missing owner or a null login all give null.
     */
    private String entityOwnerLogin(ParameterFilter parameterFilter) {
        if (parameterFilter == null) {
            return null;
        } else {
            SystemUserJPA owner = parameterFilter.getOwner();
            if (owner == null) {
                return null;
            } else {
                String login = owner.getLogin();
                return login == null ? null : login;
            }
        }
    }

    private Integer entityOwnerId(ParameterFilter parameterFilter) {
        if (parameterFilter == null) {
            return null;
        } else {
            SystemUserJPA owner = parameterFilter.getOwner();
            if (owner == null) {
                return null;
            } else {
                // The id is read into an int and then boxed. Null therefore comes back only when
                // the filter or its owner is missing.
                int id = owner.getId();
                return id;
            }
        }
    }
}
