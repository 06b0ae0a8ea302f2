package pl.dormezo.mpp.mp.service.parameterization;

import java.util.stream.Stream;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.manager.group.GroupElement;

/**
 * All parameters or all functions held in the cache, as heads (published versions, one per code and
 * region version) or as the current user's view of them (heads overlaid with the changes of the
 * bound work session).
 *
 * @param <T> ParameterDto or FunctionDto
 */
public interface ParameterizationService<T extends Parameterisable & GroupElement> {

    /**
     * @param onlyHeads true: the published heads only; false: the heads with the elements changed or
     *                  removed in the current work session replaced by the session's versions
     * @param sorted    whether the stream is ordered by code, then region and version
     */
    Stream<T> getAll(boolean onlyHeads, boolean sorted);

    /**
     * Same as {@code getAll(true, sorted)}.
     */
    Stream<T> getAllHeads(boolean sorted);
}
