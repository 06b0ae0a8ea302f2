/*
 * Filters function DTOs in memory, taken from PerspectiveProvider views. count and find each
 * rebuild the full filtered list; find then sorts it with the filter's comparator and pages it
 * through getPage. findAllByVersion filters one region version's view and sorts by name without
 * paging. The session-bound variants bind the work session to SessionManager around the call and
 * unbind it in finally. For session-controlled filters, an element's key must also appear among
 * published session elements matching the filter's dates and users.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.dao.SessionHelper;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Component
public class FunctionSearchServiceImpl extends AbstractInMemorySearch implements FunctionSearchService {
    private PerspectiveProvider perspectiveProvider;
    private WorkSessionService workSessionService;
    private SessionHelper sessionHelper;

    @Autowired
    public FunctionSearchServiceImpl(PerspectiveProvider perspectiveProvider,
                                     WorkSessionService workSessionService,
                                     SessionHelper sessionHelper) {
        this.perspectiveProvider = perspectiveProvider;
        this.workSessionService = workSessionService;
        this.sessionHelper = sessionHelper;
    }

    /**
     * Pays for a full filter pass just to take the size of the result.
     */
    @Override
    public int count(FunctionFilter filter) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = findAll(filter);
        log.debug("leave count, cnt={}, time={}, filter={}", all.size(), System.currentTimeMillis() - t, filter);
        return all.size();
    }

    @Override
    public List<FunctionDto> find(FunctionFilter filter, PageRequest page) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = findAll(filter);
        // Sorting before paging makes each page a slice of the filter's order; the list is a new
        // ArrayList, so the provider's collection stays unsorted.
        all.sort(filter.getComparator());

        List<FunctionDto> result = getPage(all, page);
        log.debug("leave find, size={}, time={}, filter={}",
                result.size(), System.currentTimeMillis() - t, filter);
        return result;
    }

    @Override
    public List<FunctionDto> findAllByVersion(String regionCode, String regionVersionNumber, FunctionFilter filter) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = perspectiveProvider.getFunctionView(regionCode, regionVersionNumber);
        List<FunctionDto> filtered = getSnapshotFiltered(filter, all);
        // Name order from FunctionByCodeComparator replaces the filter's comparator here.
        filtered.sort(new FunctionByCodeComparator());
        log.debug("leave find, size={}, time={}, filter={}",
                filtered.size(), System.currentTimeMillis() - t, filter);
        return filtered;
    }

    private List<FunctionDto> findAll(FunctionFilter filter) {
        Collection<FunctionDto> snapshot = getAllFunctions();

        return getSnapshotFiltered(filter, snapshot);
    }

    private List<FunctionDto> getSnapshotFiltered(FunctionFilter filter, Collection<FunctionDto> snapshot) {
        List<FunctionDto> all = new ArrayList<>();

        // null means no published-element restriction; an empty set would instead reject every
        // element.
        Set<String> publishedItems = null;
        if (filter.isSessionControlled()) {
            publishedItems = sessionHelper.findPublishedSessionElements(new SimpleSessionFilter(MpElementType.FUNCTION)
                    .withDateFrom(filter.getLastUpdateFrom())
                    .withDateTo(filter.getLastUpdateTo())
                    .withPlusUsers(filter.getPlusOperator())
                    .withMinusUsers(filter.getMinusOperator()));
        }

        for (FunctionDto f : snapshot) {
            // The filter's own test runs first, and the published-key check applies only to
            // elements it accepts.
            if (!filter.accept(f)) {
                continue;
            }
            if (publishedItems == null || publishedItems.contains(SessionHelper.key(f))) {
                all.add(f);
            }
        }

        return all;
    }

    @Override
    public int countWithSessionBound(FunctionFilter filter) {
        try {
            // The finally block unbinds even if the session lookup, the bind or count throws, so
            // the binding never outlives this call.
            WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);
            return count(filter);
        } finally {
            SessionManager.unbind();
        }
    }

    @Override
    public List<FunctionDto> findWithSessionBound(FunctionFilter filter, PageRequest page) {
        try {
            WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);
            return find(filter, page);
        } finally {
            SessionManager.unbind();
        }
    }


    private Collection<FunctionDto> getAllFunctions() {
        return this.perspectiveProvider.getFunctionView();
    }

    /**
     * Orders by getName() through String.compareTo, which is case-sensitive.
     */
    private final class FunctionByCodeComparator implements Comparator<FunctionDto> {

        @Override
        public int compare(FunctionDto o1, FunctionDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
