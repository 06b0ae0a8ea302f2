/*
 * Turns the per-element results of a snapshot import into flat GridImportResultDto rows for
 * display, each holding a status, a slash-separated path and a message. Region results pass
 * through the shared SnapshotImportStatusChecker. Each region then expands into one row for
 * itself, followed by one row per invalid version schedule and per invalid region version. Domain
 * rows come from validation error messages rather than from an import status. The caller supplies
 * the checker, so the job-level converter and this class apply the same invalid test.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.category.CategoryImportResult;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionVersionImportResult;
import pl.dormezo.mpp.imports.profile.region.VersionScheduleImportResult;
import pl.dormezo.mpp.ui.Messages;

public class GridImportResultConverter {

	private static final String SEPARATOR = "/";
	private static final String REGIONS = "regions";
	private static final String VERSIONS = "versions";
	/**
	 * Decides which results become rows, and every collection method here filters through it.
	 */
	private SnapshotImportStatusChecker checker;

	public GridImportResultConverter(final SnapshotImportStatusChecker checker) {
		this.checker = checker;
	}

	/**
	 * Each region that passes the filter is flattened into its own row, followed by its schedule
	 * and version rows, and that order is kept in the returned list.
	 */
	Collection<GridImportResultDto> convertInvalidRegionResults(
			@NotNull final Collection<RegionImportResult> regionImportResults) {
		return regionImportResults.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.flatMap(this::convertInvalidRegionResult)
				.collect(Collectors.toList());
	}

	GridImportResultDto convertCategoryResult(final CategoryImportResult result) {
		return createResult(result.getImportStatus(), result.getCategoryCode(), result.getMessage());
	}

	GridImportResultDto convertProfileResult(final ProfileImportResult result) {
		return createResult(result.getImportStatus(), result.getProfileCode(), result.getMessage());
	}

	/**
	 * Each validation error message becomes an ERROR row, with the message level in the path
	 * column. A result without a validation result gives an empty list.
	 */
	public Collection<GridImportResultDto> convertInvalidDomainImportResult(final DomainImportResult result) {
		return processValidationResults(result);
	}

	private Collection<GridImportResultDto> processValidationResults(final DomainImportResult result) {
		if (result.getValidationResult() == null) {
			return Collections.emptyList();
		} else {
			return result.getValidationResult()
					.getValidationErrorMessages()
					.stream()
					.map(v -> createResult(GeneralImportStatus.ERROR, v.getLevel(), v.getMessage()))
					.collect(Collectors.toList());
		}
	}

	GridImportResultDto convertFunctionResult(final FunctionImportResult result) {
		return createResult(result.getImportStatus(), result.getPath(), result.getMessage());
	}

	/**
	 * A context result has no path of its own, so the path is the profile code followed by the
	 * localized context label, e.g. "P1/" plus that label.
	 */
	GridImportResultDto convertContextResult(final ContextImportResult result) {
		return createResult(result.getImportStatus(), prepareImportPath(result.getProfileCode(),
				Messages.message("snapshot.element.context")), result.getMessage());
	}

	/**
	 * Several error messages are joined with the platform line separator into one message cell.
	 */
	GridImportResultDto convertParameterResult(final ParameterImportResult result) {
		return createResult(result.getImportStatus(), result.getPath(),
				result.getErrorMessages(System.lineSeparator()));
	}

	private GridImportResultDto createResult(final GeneralImportStatus status, final String importPath,
			final String message) {
		return new GridImportResultDto(status, importPath, message);
	}

	private Stream<GridImportResultDto> convertInvalidRegionResult(final RegionImportResult regionImportResult) {
		Collection<GridImportResultDto> regionResults = new ArrayList<>();
		// Repeats the filter of convertInvalidRegionResults, so a direct call on a region the
		// checker rejects gives an empty stream.
		if (checker.isNonNullInvalidImportResult(regionImportResult)) {
			// The region row path is profile/regions/region, e.g. "P1/regions/R1".
			regionResults.add(createResult(regionImportResult.getImportStatus(),
					prepareImportPath(regionImportResult.getProfileCode(), REGIONS,
							regionImportResult.getRegionCode()), regionImportResult.getMessage()));
			// Schedule rows are added before version rows, so they come first under their region.
			regionResults.addAll(
					convertInvalidVersionScheduleResults(regionImportResult.getVersionScheduleImportResults()));
			regionResults.addAll(convertInvalidVersionResults(regionImportResult.getRegionVersionImportResults()));
		}
		return regionResults.stream();
	}

	private Collection<GridImportResultDto> convertInvalidVersionResults(
			final Collection<RegionVersionImportResult> versionImportResults) {
		return versionImportResults.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(result -> createResult(result.getImportStatus(),
						prepareImportPath(result.getProfileCode(), REGIONS, result.getRegionCode(),
								VERSIONS, result.getVersion()), result.getMessage()))
				.collect(Collectors.toList());
	}

	private Collection<GridImportResultDto> convertInvalidVersionScheduleResults(
			final Collection<VersionScheduleImportResult> scheduleImportResults) {
		return scheduleImportResults.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(result -> createResult(result.getImportStatus(),
						prepareImportPath(result.getProfileCode(), REGIONS, result.getRegionCode(),
								result.getVersion()) + Messages.message(
								"snapshot.window.import.grid.schedule.marker"), result.getMessage()))
				.collect(Collectors.toList());
	}

	/**
	 * The first element always starts the path. Each later element gets a "/" prefix and is
	 * skipped when null or empty, so ("P1", "regions", "", "x") gives "P1/regions/x". Every caller
	 * here passes at least two elements.
	 */
	private String prepareImportPath(String... elements) {
		StringBuilder path = new StringBuilder(elements[0]);
		for (int i = 1; i < elements.length; i++) {
			String element = elements[i];
			if (StringUtils.isNotEmpty(element)) {
				path.append(SEPARATOR)
						.append(element);
			}
		}
		return path.toString();
	}
}
