/*
 * Contract for saving, listing and deleting saved parameter filters, and for renaming a name
 * across the filters that carry it.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

public interface ParameterFilterService {

	Integer save(ParameterFilterDto dto);

	Collection<ParameterFilterDto> getAllFilters();

	void delete(ParameterFilterDto dto);

    void updateParametrizationPinName(@NotNull String name, @NotNull String newName);
}
