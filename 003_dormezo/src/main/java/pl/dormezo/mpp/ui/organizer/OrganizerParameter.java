/*
 * Pairs a saved filter with the service that handles it, holding both as final references set once
 * in the constructor and returned by plain getters.
 */
package pl.dormezo.mpp.ui.organizer;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;

public class OrganizerParameter {

    private final ParameterFilterDto dto;

    private final ParameterFilterService service;

    public OrganizerParameter(final ParameterFilterDto dto, final ParameterFilterService service) {
        this.dto = dto;
        this.service = service;
    }

    public ParameterFilterDto getDto() {
        return dto;
    }

    public ParameterFilterService getService() {
        return service;
    }

}
