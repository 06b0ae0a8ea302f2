/*
 * Builds a stream of elements from the heads of all code groups in a cache manager, optionally
 * overlaying the current work session. In the overlay, each head the session touches is dropped,
 * matched by code and region version number, and the session's own elements are appended. A
 * changed element therefore appears once, in its session form, and a removed one disappears.
 * Subclasses decide through two abstract methods what the session touched.
 */
package pl.dormezo.mpp.mp.service.parameterization;

import java.util.Comparator;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.ParameterizationCacheManager;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Reads the heads of every code group of a cache manager, and overlays the in-memory session of the
 * current work session (the bound one, else the user's open one) when asked for the user's view.
 * Subclasses tell which elements the session changes.
 */
public abstract class AbstractParameterizationServiceImpl<T extends Parameterisable & GroupElement, G extends CodeGroup<T>>
        implements ParameterizationService<T> {

    /**
     * Sorts by code, then region code, then region version number, with nulls first at each step.
     * For the same code, an element with no region comes before one that has a region.
     */
    private static final Comparator<Parameterisable> ORDER = Comparator
            .comparing(Parameterisable::getCode, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(Parameterisable::getRegionCode, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(Parameterisable::getRegionVersionNumber, Comparator.nullsFirst(Comparator.naturalOrder()));

    private final WorkSessionService workSessionService;

    private final ParameterizationCacheManager<G> cacheManager;

    protected AbstractParameterizationServiceImpl(WorkSessionService workSessionService, ParameterizationCacheManager<G> cacheManager) {
        this.workSessionService = workSessionService;
        this.cacheManager = cacheManager;
    }

    /**
     * @return the elements the session created or changed
     */
    public abstract Stream<T> getSessionElementsToUpdate(@NotNull Session session);

    /**
     * @return whether the session changed or removed the element of this code and version number
     */
    public abstract boolean isInSession(@NotNull String code, String version, @NotNull Session session);

    @Override
    public Stream<T> getAll(boolean onlyHeads, boolean sorted) {
        // getAllHeads routes here with onlyHeads true, so it never consults a session.
        Stream<T> result = heads();
        if (!onlyHeads) {
            // A bound session takes precedence; otherwise the service is asked with false, and a
            // null result leaves the heads unchanged.
            WorkSession workSession = SessionManager.isBound() ? SessionManager.current() : workSessionService.getWorkSession(false);
            if (workSession != null) {
                Session session = cacheManager.getSession(workSession.getId());
                // Filtered heads come first and session elements after, so when sorting is off,
                // callers see this concatenation order.
                result = Stream.concat(
                        result.filter(head -> !isInSession(head.getCode(), head.getRegionVersionNumber(), session)),
                        getSessionElementsToUpdate(session));
            }
        }
        return sorted ? result.sorted(ORDER) : result;
    }

    @Override
    public Stream<T> getAllHeads(boolean sorted) {
        return getAll(true, sorted);
    }

    private Stream<T> heads() {
        return cacheManager.getCodeGroups().stream().flatMap(group -> group.getHeads().stream());
    }
}
