/*
 * Contract for turning an import job result of type T into the single grid DTO that displays its
 * failure.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports.converter;

import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridJobResultDto;

@FunctionalInterface
public interface JobResultConverter<T extends ImportJobResult>
{
    GridJobResultDto getInvalidJobResultDto(T jobResult);
}
