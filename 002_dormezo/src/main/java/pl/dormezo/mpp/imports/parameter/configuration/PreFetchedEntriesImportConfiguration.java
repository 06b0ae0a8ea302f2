/*
 * Carries the rows to import and a progress listener together with the parameter definition, for
 * the executor that imports rows already held in memory. Lombok's @Value gives getters and keeps
 * the fields final, and the class cannot be subclassed.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Import of a parameter whose entries were read beforehand: one String[] per matrix row, its level
 * values in the parameter's level order.
 */
@Value
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public final class PreFetchedEntriesImportConfiguration extends ImportConfiguration {
	/**
	 * Each array holds one row, read as given; the executor later pads or cuts it to the level
	 * count.
	 */
	private final Collection<String[]> entries;
	private final IntegerProgressListener progressListener;

	public PreFetchedEntriesImportConfiguration(@NotNull Collection<String[]> entries,
												@NotNull IntegerProgressListener progressListener,
												@NotNull ParameterDto parameter) {
		// The shorter constructor leaves validateMasterBeforeAlias false.
		this(entries, progressListener, parameter, false);
	}

	public PreFetchedEntriesImportConfiguration(@NotNull Collection<String[]> entries,
												@NotNull IntegerProgressListener progressListener,
												@NotNull ParameterDto parameter, boolean validateMasterBeforeAlias) {
		// Like the executor-based configuration, the parameter is always validated.
		super(parameter, true, validateMasterBeforeAlias);
		this.entries = entries;
		this.progressListener = progressListener;
	}
}
