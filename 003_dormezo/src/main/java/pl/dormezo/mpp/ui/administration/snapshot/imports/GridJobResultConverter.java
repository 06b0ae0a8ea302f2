/*
 * Builds one grid summary row per snapshot import job, holding the job's counters and the rows of
 * its invalid element results. convert dispatches on the runtime type of each job result (tag,
 * profile, domain, function or parameter) to a builder. The builder starts a GridJobResultDto from
 * the job's element, status and import count, then adds one row per result the checker marks
 * invalid. The invalid, unpublished, skipped and deleted counters are copied onto the summary
 * afterwards. The checker instance is shared with both converters built in the constructor.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.ArrayList;
import java.util.Collection;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.imports.profile.region.RegionImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.TagJobResult;
import pl.dormezo.mpp.ui.administration.snapshot.imports.converter.JobResultConverter;
import pl.dormezo.mpp.ui.administration.snapshot.imports.converter.impl.DomainJobResultConverter;

class GridJobResultConverter {

	private GridImportResultConverter resultConverter;
	private SnapshotImportStatusChecker checker = new SnapshotImportStatusChecker();
	private JobResultConverter<DomainJobResult> domainConverter;

	GridJobResultConverter() {
		// The result converter must exist before the domain converter, which receives it.
		this.resultConverter = new GridImportResultConverter(checker);
		this.domainConverter = new DomainJobResultConverter(checker, resultConverter);
	}

	Collection<GridJobResultDto> convert(final Collection<ImportJobResult> jobResults) {
		Collection<GridJobResultDto> results = new ArrayList<>();
		for (ImportJobResult jobResult : jobResults) {
			// A job result of any other type, or a domain conversion that returns null, leaves
			// this null, and that job is left out of the list.
			GridJobResultDto jobResultDto = null;
			if (jobResult instanceof TagJobResult) {
				jobResultDto = getInvalidTagJobResultDto((TagJobResult) jobResult);
			} else if (jobResult instanceof ProfileJobResult) {
				jobResultDto = getInvalidProfileJobResultDto((ProfileJobResult) jobResult);
			} else if (jobResult instanceof DomainJobResult) {
				jobResultDto = domainConverter.getInvalidJobResultDto((DomainJobResult) jobResult);
			} else if (jobResult instanceof FunctionJobResult) {
				jobResultDto = getInvalidFunctionJobResultDto((FunctionJobResult) jobResult);
			} else if (jobResult instanceof ParameterJobResult) {
				jobResultDto = getInvalidParameterJobResultDto((ParameterJobResult) jobResult);
			}
			if (jobResultDto != null) {
				jobResultDto.setInvalidResultCounter(jobResult.getInvalidCounter());
				// The unpublished count is shown for a job with pending unpublished changes or for
				// one already PUBLISHED. In the PUBLISHED case with no changes, the count shown is
				// 0.
				if (!jobResult.getUnpublishedChanges().isEmpty() || jobResult.getJobStatus() == GeneralImportStatus.PUBLISHED) {
					jobResultDto.setUnpublishedSupported(true);
				}
				jobResultDto.setUnpublishedResultsCounter(jobResult.getUnpublishedChanges().size());
				// Skipped and deleted counts are shown only when the job result reports them. When
				// a counter is absent, the summary's value stays 0 and its getter returns empty.
				jobResultDto.setSkippedSupported(jobResult.getSkippedCounter().isPresent());
				jobResultDto.setDeletedSupported(jobResult.getDeletedCounter().isPresent());
				jobResult.getSkippedCounter().ifPresent(jobResultDto::setSkippedResultsCounter);
				jobResult.getDeletedCounter().ifPresent(jobResultDto::setDeletedResultsCounter);

				results.add(jobResultDto);
			}
		}
		return results;
	}

	private GridJobResultDto getInvalidTagJobResultDto(final TagJobResult jobResult) {
		GridJobResultDto tagJobResultDto = getSnapshotJobResultDto(jobResult);
		jobResult.getResults()
				.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.forEach(categoryImportResult -> tagJobResultDto
						.addImportResultDto(resultConverter.convertCategoryResult(categoryImportResult)));
		return tagJobResultDto;
	}

	private GridJobResultDto getInvalidProfileJobResultDto(final ProfileJobResult jobResult) {
		GridJobResultDto profileJobResult = getSnapshotJobResultDto(jobResult);
		jobResult.getResults()
				.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.forEach(profileImportResult -> {
					// Each invalid profile adds its own row first, then its context row if that is
					// also invalid, and then its region rows.
					profileJobResult.addImportResultDto(resultConverter.convertProfileResult(profileImportResult));
					ContextImportResult contextResult = profileImportResult.getContextImportResult();
					if (checker.isNonNullInvalidImportResult(contextResult)) {
						profileJobResult.addImportResultDto(resultConverter.convertContextResult(contextResult));
					}
					Collection<RegionImportResult> regionResults = profileImportResult.getRegionImportResults();
					// setImportResultDtos appends rather than replaces, so the region rows of each
					// invalid profile follow that profile's own rows.
					profileJobResult.setImportResultDtos(resultConverter.convertInvalidRegionResults(regionResults));
				});
		return profileJobResult;
	}

	private GridJobResultDto getInvalidFunctionJobResultDto(final FunctionJobResult jobResult) {
		GridJobResultDto functionJobResult = getSnapshotJobResultDto(jobResult);
		jobResult.getImportResults()
				.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(resultConverter::convertFunctionResult)
				.forEach(functionJobResult::addImportResultDto);
		return functionJobResult;
	}

	private GridJobResultDto getInvalidParameterJobResultDto(final ParameterJobResult jobResult) {
		GridJobResultDto parameterJobResult = getSnapshotJobResultDto(jobResult);
		jobResult.getResults()
				.stream()
				.filter(checker::isNonNullInvalidImportResult)
				.map(resultConverter::convertParameterResult)
				.forEach(parameterJobResult::addImportResultDto);
		return parameterJobResult;
	}

	/**
	 * Common starting point for every builder; rows and counters are added to the returned object
	 * afterwards.
	 */
	private GridJobResultDto getSnapshotJobResultDto(final ImportJobResult jobResult) {
		return new GridJobResultDto(jobResult.getElement(), jobResult.getJobStatus(), jobResult.getImportCounter());
	}
}
