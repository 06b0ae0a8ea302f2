/*
 * Reads domain elements for a collection or a parent through the DAO, passes it the id of the
 * current work session, and converts each entity to a DTO. Every public method first calls
 * getSessionToCondition, so each DAO query gets either the session id or -1 when no session is
 * returned. Listing all elements uses the two-argument converter call, while the filtered and
 * child queries go through convertWithReferences. All three public methods run in read-only
 * transactions.
 */
package pl.dormezo.mpp.mp.service.domain.impl;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.domain.DomainElementWorkSessionAwareService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
class DomainElementWorkSessionAwareServiceImpl implements DomainElementWorkSessionAwareService {

    private final WorkSessionService workSessionService;
    private final DomainElementDao domainElementRepository;
    /**
     * Created directly rather than injected, so one converter instance serves every call of this
     * service.
     */
    private DomainElementConverter deConverter = new DomainElementConverter();

    @Autowired
    DomainElementWorkSessionAwareServiceImpl(WorkSessionService workSessionService, DomainElementDao domainElementRepository) {
        this.workSessionService = workSessionService;
        this.domainElementRepository = domainElementRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> getAllElementsInAllVersions(int collectionId) {
        return domainElementRepository.findAllHeadOrWorkSessionElementsWithColl(collectionId, getSessionToCondition())
                                      .stream()
                                      .map(this::convert)
                                      .collect(Collectors.toList());
    }

    /**
     * Will return allElementsInAllVersions with collection
     */
    @Transactional(readOnly = true)
    @Override
    public List<DomainElementDto> getAllElementsInAllVersionsWithoutUnassigned(int collectionId, Integer parentId, String regionCode, Map<String, Integer> mapOfRegionCodeAndActiveVersion) {
        int workSessionId = getSessionToCondition();
        List<DomainElement> result = new ArrayList<>();


        // The three branches cover every combination of parentId and regionCode, so the empty list
        // created above is always replaced. For example, parentId 7 with region code "PL" takes
        // the third branch, and the region code is not passed on.
        if (parentId == null && Strings.isNullOrEmpty(regionCode)) { //Case 1.both parentId and region code are empty
            result = domainElementRepository.findAllElementsWithCollWithoutUnassigned(collectionId,
                    mapOfRegionCodeAndActiveVersion,workSessionId);
        } else if (parentId == null && !Strings.isNullOrEmpty(regionCode)) {// Case 2.only parentId is null
            // Looks up the active version for the region code and hands it to the DAO as a string.
            Integer version = mapOfRegionCodeAndActiveVersion.get(regionCode);
            result = domainElementRepository.findAllElementsWithCollWithoutUnassigned(collectionId,regionCode,String.valueOf(version),workSessionId);
        } else if (parentId != null) {// Case 3. parentId is not null ignore region code
            result = domainElementRepository.findAllElementsWithCollWithoutUnassigned(collectionId,
                    parentId, mapOfRegionCodeAndActiveVersion,workSessionId);
        }

        // Elements from the filtered queries are converted with the three-argument converter call,
        // unlike getAllElementsInAllVersions.
        return result.stream()
                .map(this::convertWithReferences)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> findAllChildElements(Integer parentId) {
        int workSessionId = getSessionToCondition();

        return domainElementRepository.findAllChildElements(parentId,workSessionId)
                                      .stream().map(this::convertWithReferences)
                                      .collect(Collectors.toList());
    }

    private DomainElementDto convert(DomainElement element) {

        return deConverter.toCompleteDto(element, true);
    }
    /**
     * Converts the element to a complete DTO including its references.
     */
    private DomainElementDto convertWithReferences(DomainElement element) {
        return deConverter.toCompleteDto(element, true, true);
    }

    /**
     * Condition for work session.
     */
    private int getSessionToCondition() {
        // When the work session service returns no session, -1 goes to the DAO in place of a
        // session id; otherwise the session's own id is used.
        WorkSession session = workSessionService.getWorkSession(false);

        if (session == null) {
            return -1;
        }
        return session.getId();
    }


}
