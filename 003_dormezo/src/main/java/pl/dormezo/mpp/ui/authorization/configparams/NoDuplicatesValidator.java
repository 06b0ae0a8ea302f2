/*
 * Finds duplicate config parameters by using each parameter itself as its comparison key.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.util.ui.duplicates.DuplicatesFinderImpl;

public class NoDuplicatesValidator extends DuplicatesFinderImpl<ConfigParamsDto, ConfigParamsDto> {

	public NoDuplicatesValidator(List<ConfigParamsDto> configParams) {
		super(configParams, given -> given);
	}

}
