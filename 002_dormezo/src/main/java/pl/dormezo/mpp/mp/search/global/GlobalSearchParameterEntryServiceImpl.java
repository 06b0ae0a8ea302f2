/*
 * Queries parameter matrix entries from the repository. For the current-view and all-entries
 * scopes it also drops entries whose parameter is a head and whose code is a parameter element of
 * the work session named in the criteria. Historic searches return the repository result
 * unchanged. Parameter details come from the parameter cache manager by id, and session elements
 * come from the work session service.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.parameter.entry.search.GlobalSearchCriteria;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class GlobalSearchParameterEntryServiceImpl implements GlobalSearchParameterEntryService {

    private ParameterEntryRepository entryRepository;
    private ParamCacheManager pcm;
    private WorkSessionService workSessionService;

    @Autowired
    GlobalSearchParameterEntryServiceImpl(ParameterEntryRepository entryRepository,
                                          ParamCacheManager pcm,
                                          WorkSessionService workSessionService) {
        this.entryRepository = entryRepository;
        this.pcm = pcm;
        this.workSessionService = workSessionService;
    }

    @Override
    public Collection<ParameterEntryDto> findInCurrentViewEntries(GlobalSearchCriteria searchCriteria,
                                                                  boolean likeSearch,
                                                                  int queryLimit) {
        Collection<ParameterEntryDto> entries = entryRepository.findInCurrentView(searchCriteria, likeSearch, queryLimit);
        // The work session id is compared to null, so it is a boxed value. With no session the
        // repository result is returned as it is.
        return searchCriteria.getWorkSessionId() == null ?
                entries :
                filterDuplicatedParameters(entries, searchCriteria.getWorkSessionId());
    }

    @Override
    public Collection<ParameterEntryDto> findInHistoricEntries(GlobalSearchCriteria searchCriteria,
                                                               boolean likeSearch,
                                                               int queryLimit) {
        // Historic entries skip the work session filter even when the criteria names a session.
        return entryRepository.findInHistoricEntries(searchCriteria, likeSearch, queryLimit);
    }

    @Override
    public Collection<ParameterEntryDto> findInAllEntries(GlobalSearchCriteria searchCriteria,
                                                          boolean likeSearch,
                                                          int queryLimit) {
        Collection<ParameterEntryDto> allEntries = entryRepository.findInAllEntries(searchCriteria, likeSearch, queryLimit);
        return searchCriteria.getWorkSessionId() == null ?
                allEntries :
                filterDuplicatedParameters(allEntries, searchCriteria.getWorkSessionId());
    }

    /**
     * Removes entries in place through the iterator, so the repository's collection must support
     * removal; that same collection is returned. Example: the session holds parameter code {A},
     * and the entries belong to A as head, A as non-head and B as head. Only the A head entry is
     * removed.
     */
    private Collection<ParameterEntryDto> filterDuplicatedParameters(Collection<ParameterEntryDto> entries,
                                                                     int workSessionId) {
        Set<String> parameterCodesInSession = getParameterCodesInSession(workSessionId);
        Iterator<ParameterEntryDto> iterator = entries.iterator();
        while (iterator.hasNext()) {
            // Each entry needs a cache lookup by parameter id, because the entry alone carries no
            // code or head flag.
            ParameterDto parameter = pcm.get(iterator.next().getParameterId());
            if (parameterCodesInSession.contains(parameter.getCode()) && parameter.isHead()) {
                iterator.remove();
            }
        }

        return entries;
    }

    /**
     * Only elements of type PARAMETER are collected. The set makes duplicate codes collapse and
     * keeps the per-entry contains check cheap.
     */
    private Set<String> getParameterCodesInSession(int workSessionId) {
        WorkSession workSession = workSessionService.get(workSessionId);
        Set<String> parameterCodes = new HashSet<>();
        for (WorkSessionElement sessionElement : workSession.getElements()) {
            if (MpElementType.PARAMETER.equals(sessionElement.getElementType())) {
                parameterCodes.add(sessionElement.getElementCode());
            }
        }
        return parameterCodes;
    }

}
