/*
 * Parameter counterpart of the function search: it filters PerspectiveProvider views in memory.
 * find sorts and pages the result, while findAllByVersion sorts by name without paging.
 * Session-controlled filters also require the parameter's key among published session elements
 * that match the filter's dates and users. findAllSlaves scans the whole current view for slave
 * parameters whose master name matches. There are no session-bound variants, and a public setter
 * can replace the perspective provider after construction.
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

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.SessionHelper;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Component
public class ParamSearchServiceImpl extends AbstractInMemorySearch implements ParamSearchService {

    private PerspectiveProvider perspectiveProvider;
    private SessionHelper sessionHelper;

    @Autowired
    public ParamSearchServiceImpl(PerspectiveProvider perspectiveProvider,
                                  SessionHelper sessionHelper) {
        this.perspectiveProvider = perspectiveProvider;
        this.sessionHelper = sessionHelper;
    }

    @Override
    public int count(ParamFilter filter) {
        long t = System.currentTimeMillis();
        // Filters the whole snapshot just to read the size of the result.
        List<ParameterDto> all = findAll(filter);

        log.debug("leave count, cnt={}, time={}, filter={}", all.size(), System.currentTimeMillis() - t, filter);
        return all.size();
    }

    @Override
    public List<ParameterDto> find(ParamFilter filter, PageRequest page) {
        long t = System.currentTimeMillis();
        List<ParameterDto> all = findAll(filter);
        // Sorted before paging so that a page is a slice of the filter's order; the list is newly
        // built, so the provider's view is left unsorted.
        all.sort(filter.getComparator());
        List<ParameterDto> result = getPage(all, page);

        log.debug("leave find, size={}, time={}, filter={}",
                result.size(), System.currentTimeMillis() - t, filter);
        return result;
    }

    @Override
    public List<ParameterDto> findAllByVersion(String regionCode, String regionVersionNumber, ParamFilter filter) {
        long t = System.currentTimeMillis();
        List<ParameterDto> all = perspectiveProvider.getParameterView(regionCode, regionVersionNumber);
        List<ParameterDto> filtered = getSnapshotFiltered(filter, all);
        // Name order from ParameterByCodeComparator replaces the filter's comparator here.
        filtered.sort(new ParameterByCodeComparator());
        log.debug("leave find, size={}, time={}, filter={}",
                filtered.size(), System.currentTimeMillis() - t, filter);
        return filtered;
    }

    @Override
    public List<ParameterDto> findAllSlaves(String masterName) {
        long t = System.currentTimeMillis();
        List<ParameterDto> all = perspectiveProvider.getParameterView();
        List<ParameterDto> slaves = new ArrayList<>();
        for (ParameterDto p : all) {
            // isSlave() is checked first, so equals runs only for slaves; parameters whose master
            // name is null simply fail to match.
            if (p.isSlave() && masterName.equals(p.getMasterName())) {
                slaves.add(p);
            }
        }
        log.debug("leave findAllSlaves, size={}, time={}", slaves.size(), System.currentTimeMillis() - t);
        return slaves;
    }

    private List<ParameterDto> findAll(ParamFilter filter) {
        Collection<ParameterDto> snapshot = getAllParameters();

        return getSnapshotFiltered(filter, snapshot);
    }

    private List<ParameterDto> getSnapshotFiltered(ParamFilter filter, Collection<ParameterDto> snapshot) {
        List<ParameterDto> all = new ArrayList<>();
        // Left null when the filter is not session controlled, which turns off the published-key
        // check below; an empty set would drop everything.
        Set<String> publishedItems = null;
        if (filter.isSessionControlled()) {
            publishedItems = sessionHelper.findPublishedSessionElements(new SimpleSessionFilter(MpElementType.PARAMETER)
                    .withDateFrom(filter.getLastUpdateFrom())
                    .withDateTo(filter.getLastUpdateTo())
                    .withPlusUsers(filter.getPlusOperator())
                    .withMinusUsers(filter.getMinusOperator()));
        }

        for (ParameterDto p : snapshot) {
            if (!filter.accept(p)) {
                continue;
            }
            // A parameter passes only if SessionHelper.key(p) equals one of the keys returned by
            // findPublishedSessionElements.
            if (publishedItems == null || publishedItems.contains(SessionHelper.key(p))) {
                all.add(p);
            }
        }
        return all;
    }

    private Collection<ParameterDto> getAllParameters() {
        return perspectiveProvider.getParameterView();
    }

    private final class ParameterByCodeComparator implements Comparator<ParameterDto> {

        @Override
        public int compare(ParameterDto o1, ParameterDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Replaces the provider given to the constructor; later calls use whichever provider was set
     * last.
     */
    public void setPerspectiveProvider(PerspectiveProvider perspectiveProvider) {
        this.perspectiveProvider = perspectiveProvider;
    }
}
