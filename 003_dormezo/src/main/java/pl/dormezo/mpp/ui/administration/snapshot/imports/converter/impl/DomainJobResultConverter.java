/*
 * Builds the grid DTO for a failed domain import job by copying the job's element, status and
 * counter and then attaching a list of message rows. Rows come first from profile import results
 * that the checker marks invalid, each expanded into rows by the grid result converter. Only when
 * that yields nothing are the job's unpublished changes used instead, each turned into one ERROR
 * row. Import and publish messages are therefore never mixed in one DTO. Both collaborators come
 * from the constructor and are shared by every call.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports.converter.impl;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridImportResultConverter;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridImportResultDto;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridJobResultDto;
import pl.dormezo.mpp.ui.administration.snapshot.imports.SnapshotImportStatusChecker;
import pl.dormezo.mpp.ui.administration.snapshot.imports.converter.JobResultConverter;

public class DomainJobResultConverter implements JobResultConverter<DomainJobResult>
{
    private SnapshotImportStatusChecker checker;
    private GridImportResultConverter resultConverter;

    public DomainJobResultConverter(SnapshotImportStatusChecker checker, GridImportResultConverter resultConverter)
    {
        this.checker = checker;
        this.resultConverter = resultConverter;
    }

    @Override
    public GridJobResultDto getInvalidJobResultDto(DomainJobResult domainJobResult)
    {
        List<GridImportResultDto> importMessages = getImportOrPublishMessages(domainJobResult);

        GridJobResultDto gridJobResultDto = new GridJobResultDto(
            domainJobResult.getElement(),
            domainJobResult.getJobStatus(),
            domainJobResult.getImportCounter()
        );

        gridJobResultDto.setImportResultDtos(importMessages);

        return gridJobResultDto;
    }

    private List<GridImportResultDto> getImportOrPublishMessages(DomainJobResult domainJobResult)
    {
        List<GridImportResultDto> importMessages = convertResultsToDto(domainJobResult);

        // Example: two invalid profiles give their rows and any unpublished changes are ignored.
        // No invalid profiles and three unpublished changes give three ERROR rows. If both are
        // empty, the result is an empty list.
        if(importMessages.isEmpty())
            return convertPublishResultsToDto(domainJobResult);

        return importMessages;
    }

    private List<GridImportResultDto> convertPublishResultsToDto(DomainJobResult domainJobResult)
    {
        return domainJobResult.getUnpublishedChanges()
                .stream()
                .map(this::buildUnpublishedErrors)
                .collect(Collectors.toList());
    }

    private GridImportResultDto buildUnpublishedErrors(UnpublishedChange unpublishedChange)
    {
        // Every unpublished change is reported as an ERROR row, whatever it holds, with its path
        // and message as the row text.
        return new GridImportResultDto(
                GeneralImportStatus.ERROR,
                unpublishedChange.getPath(),
                unpublishedChange.getMessage()
        );
    }

    private List<GridImportResultDto> convertResultsToDto(DomainJobResult domainJobResult)
    {
        // Only the map's values are read and keys are dropped. One invalid result may expand into
        // several rows, which flatMap joins into one list in stream order.
        return domainJobResult.getProfileImportResults().values()
            .stream()
            .filter(checker::isInvalidImportResult)
            .map(importResult -> resultConverter.convertInvalidDomainImportResult(importResult))
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }
}
