/*
 * Holds the parameter being imported and two validation switches. Lombok's @Data generates
 * getters, equals, hashCode and toString, but no setters, because every field is final.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import lombok.Data;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

@Data
public class ImportConfiguration {
	private final ParameterDto parameter;
	private final boolean validateParameter;
	private final boolean validateMasterBeforeAlias;

	/**
	 * Defaults to parameter validation on and master-before-alias validation off; the two-argument
	 * constructor also leaves the latter off.
	 */
	public ImportConfiguration(ParameterDto parameter) {
		this(parameter, true, false);
	}

	public ImportConfiguration(ParameterDto parameter, boolean validateParameter) {
		this(parameter, validateParameter, false);
	}

	public ImportConfiguration(ParameterDto parameter, boolean validateParameter, boolean validateMasterBeforeAlias) {
		this.parameter = parameter;
		this.validateParameter = validateParameter;
		this.validateMasterBeforeAlias = validateMasterBeforeAlias;
	}
}
