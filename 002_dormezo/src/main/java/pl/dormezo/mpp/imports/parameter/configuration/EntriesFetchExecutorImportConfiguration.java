/*
 * Import configuration that also carries an ImportParameterEntriesExecutor. Both constructors
 * always turn parameter validation on. The two-argument form leaves master-before-alias validation
 * off. Lombok adds a getter for the executor and includes the inherited fields in equals, hashCode
 * and toString.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;

@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class EntriesFetchExecutorImportConfiguration extends ImportConfiguration {
	private final ImportParameterEntriesExecutor entriesExecutor;

	public EntriesFetchExecutorImportConfiguration(@NotNull ImportParameterEntriesExecutor entriesExecutor,
													@NotNull ParameterDto parameter) {
		this(entriesExecutor, parameter, false);
	}

	public EntriesFetchExecutorImportConfiguration(@NotNull ImportParameterEntriesExecutor entriesExecutor,
													@NotNull ParameterDto parameter, boolean validateMasterBeforeAlias) {
		super(parameter, true, validateMasterBeforeAlias);
		this.entriesExecutor = entriesExecutor;
	}
}
