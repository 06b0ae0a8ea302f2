/*
 * Selects which parameters in a group may be archived. It buckets them by region version and drops
 * heads and parameters in open sessions. It sorts the rest newest first and removes any beyond a
 * protected minimum tail that are either past the maximum tail or older than a time threshold.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;

public class ParamTruncateHelper {

    private final ParameterGroup group;

    private final int minTail;

    private final int maxTail;

    private final Set<Integer> openSessions;

    /**
     * Cutoff moment; a candidate updated before it counts as old.
     */
    private final Date threshold;

    /**
     * Constructor taking the truncate limits directly instead of a rule.
     */
    public ParamTruncateHelper(ParameterGroup group, Date sysdate, int minTail, int maxTail, long maxIntervalMillis, Set<Integer> openSessions) {
        this.group = group;
        this.minTail = minTail;
        this.maxTail = maxTail;
        this.openSessions = openSessions;
        // For example, sysdate 10:00 and maxIntervalMillis 3 600 000 give a threshold of 09:00.
        this.threshold = new Date(sysdate.getTime() - maxIntervalMillis);
    }

    public ParamTruncateHelper(ParameterGroup group, Date sysdate, ParamTruncateRule rule, Set<Integer> openSessions) {
        this.group = group;
        this.openSessions = openSessions;
        this.minTail = rule.getMinTail();
        this.maxTail = rule.getMaxTail();
        this.threshold = rule.getMaxInterval().before(sysdate);
    }

    public List<ParameterDto> findParamsToArchive() {
        List<ParameterDto> list = new LinkedList<>();

        Multimap<Integer, ParameterDto> multimap = HashMultimap.create();
        for (ParameterDto p : group.getAll()) {
            // Parameters with no region version share bucket 0, and each bucket is judged on its
            // own.
            int rvid = p.getRegionVersionId() != null ? p.getRegionVersionId() : 0;
            multimap.put(rvid, p);
        }

        for (Integer rvid : multimap.keySet()) {
            Collection<ParameterDto> rvParams = multimap.get(rvid);

            // The bucket is copied into a list for filtering; selection runs per version and the
            // results are concatenated.
            List<ParameterDto> toRemove = selectToRemove(new ArrayList<>(rvParams));
            list.addAll(toRemove);
        }
        return list;
    }

    public List<ParameterDto> selectToRemove(List<ParameterDto> rvParams) {
        List<ParameterDto> result = new LinkedList<>();

        assertAllHaveTheSameVersion(rvParams);

        // select only those which can be removed
        List<ParameterDto> candidates = rejectUntouchable(rvParams);
        // With minTail or fewer candidates nothing is removed, since every position would be
        // protected anyway.
        if (candidates.size() > minTail) {
            sortCandidates(candidates);

            int position = 0;
            for (ParameterDto p : candidates) {
                position++;
                if (shouldRemove(p, position)) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    private boolean shouldRemove(ParameterDto p, int position) {
        // Example with minTail 2 and maxTail 5: positions 1-2 are always kept, positions 3-5 are
        // removed only if updated before the threshold, and position 6 and later are always
        // removed.
        return position > minTail && (position > maxTail || p.getLastUpdate().before(threshold));
    }

    private void assertAllHaveTheSameVersion(List<ParameterDto> params) {
        if (params.isEmpty()) {
            return;
        }
        Integer rvid = params.get(0).getRegionVersionId();
        for (ParameterDto p : params) {
            if (!Objects.equals(p.getRegionVersionId(), rvid)) {
                throw new HyperonIllegalStateException(
                        "assertion failed: all params in truncate job have to belong to the same version");
            }
        }
    }

    private List<ParameterDto> rejectUntouchable(Collection<ParameterDto> params) {
        List<ParameterDto> candidates = new ArrayList<>();
        for (ParameterDto p : params) {
            // Heads and parameters whose session id is open never become candidates and take no
            // position, so they don't count toward minTail.
            if (( ! p.isHead() ) && ( ! openSessions.contains(p.getSessionId())) ) {
                candidates.add(p);
            }
        }
        return candidates;
    }

    private void sortCandidates(List<ParameterDto> candidates) {
        // Sorts descending by lastUpdate, so position 1 is the newest. A null lastUpdate would
        // throw here.
        candidates.sort((ParameterDto p1, ParameterDto p2) -> p2.getLastUpdate().compareTo(p1.getLastUpdate()));
    }
}
