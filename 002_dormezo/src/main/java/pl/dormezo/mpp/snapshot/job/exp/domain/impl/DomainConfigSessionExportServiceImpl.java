/*
 * Exports only the domain elements changed in the current work session, rebuilt into a tree of
 * models. getDomainConfiguration takes the session's domain-object entries whose operation is a
 * change and maps each base element id to its session copy. It then loads the DTOs and rewrites
 * their parent ids through that map. buildTreeFor wraps each DTO and, through buildWholeBranchFor
 * and getParent, climbs to a root, attaching each model to its parent and loading ancestors that
 * are not in the session. One set of DomainElementModelExtra objects, shared across the whole
 * build, holds each element's single model instance, and the export keeps only entries with no
 * parent id.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exception.domain.DomainElementNotFoundException;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainConfigExportService;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.DomainModelFactory;

/**
 * Implementacja serwisu eksportującego konfigurację na podstawie aktualnej sesji pracy
 */
@Service
@Qualifier(value = "sessionExport")
class DomainConfigSessionExportServiceImpl implements DomainConfigExportService {

    private static final Logger log = LoggerFactory.getLogger(DomainConfigSessionExportServiceImpl.class);
    private final WorkSessionService workSessionService;
    private final DomainElementService domainElementService;

    @Autowired
    DomainConfigSessionExportServiceImpl(WorkSessionService workSessionService, DomainElementService domainElementService) {
        this.workSessionService = workSessionService;
        this.domainElementService = domainElementService;
    }

    @Override
    public DomainElementsModel getDomainConfiguration(String profileCode) {
        // An absent session, or a session without domain changes, yields a model carrying only the
        // profile code.
        List<WorkSessionElement> domainSessionElements = findAllDomainElementsFromSession();
        if (domainSessionElements.isEmpty()) {
            log.debug("There are no elements in open session for domain configuration for profile: {}", profileCode);
            return new DomainElementsModel(profileCode);
        }

        log.debug("Found {} collection elements from session to start export", domainSessionElements.size());
        List<DomainElementModel> tree = processDomainElementTree(domainSessionElements);
        return buildResult(profileCode, tree);
    }

    /**
     * Order matters: the id map must exist before parent ids are rewritten, and the tree is built
     * only from DTOs whose parents already point at session copies.
     */
    private List<DomainElementModel> processDomainElementTree(List<WorkSessionElement> collect) {
        Map<Integer, Integer> mapOldToNewElementId = getMappingBetweenOldAndNewElementId(collect);
        List<DomainElementDto> domainElementsFromSession = getDomainElementsWithProperParentId(mapOldToNewElementId, collect);
        log.debug("start building tree for number of elements - {}", domainElementsFromSession.size());
        return buildTreeFor(domainElementsFromSession, mapOldToNewElementId);
    }

    private Set<Integer> getElementIdsFrom(List<WorkSessionElement> sessionElements) {
        return sessionElements.stream()
                .map(WorkSessionElement::getElementId)
                .collect(Collectors.toSet());
    }

    /**
     * Rewrites each loaded DTO in place so its parent id points at the session copy when the
     * parent was edited in the session. For example, with map {10→55} a DTO whose parent id is 10
     * gets parent id 55. A parent id absent from the map, including null, is left unchanged.
     */
    private List<DomainElementDto> getDomainElementsWithProperParentId(Map<Integer, Integer> headIdAndSessionIdMap, List<WorkSessionElement> sessionElements) {
        List<DomainElementDto> elementsByIds = getDomainElementDtosFor(sessionElements);
        for (DomainElementDto elementsById : elementsByIds) {
            Integer parentId = elementsById.getParentId();
            Integer mappedParentId = getSessionOrHeadParentId(elementsById, headIdAndSessionIdMap);
            if (!Objects.equals(mappedParentId, parentId)) {
                elementsById.setParentId(mappedParentId);
                log.debug("Found proper parent id {} for current parent {} of domain element {}", mappedParentId, parentId, elementsById.getCode());
            } else {
                log.debug("No need for parent change for {} of domain element {}", parentId, elementsById.getCode());
            }
        }
        return elementsByIds;
    }

    /**
     * Element ids are collected into a set, so a session element listed twice is loaded once.
     */
    private List<DomainElementDto> getDomainElementDtosFor(List<WorkSessionElement> sessionElements) {
        Set<Integer> elementIds = getElementIdsFrom(sessionElements);
        return domainElementService.findElementsByIds(elementIds);
    }

    private DomainElementsModel buildResult(String profileCode, List<DomainElementModel> tree) {
        DomainElementsModel result = new DomainElementsModel(profileCode);
        result.addRootElements(tree);
        return result;
    }

    /**
     * Entries without a base id are left out of the map. Collectors.toMap throws
     * IllegalStateException if two session entries share a base id.
     */
    private Map<Integer, Integer> getMappingBetweenOldAndNewElementId(List<WorkSessionElement> collect) {
        return collect.stream()
                .filter(e -> e.getBaseElementId() != null)
                .collect(Collectors.toMap(WorkSessionElement::getBaseElementId, WorkSessionElement::getElementId));
    }

    /**
     * Linear scan over the session DTOs; the first DTO with the given id is used.
     */
    private Optional<DomainElementDto> findParentWithin(Integer parentId, List<DomainElementDto> domainElements) {
        return domainElements.stream().filter(d -> Objects.equals(d.getId(), parentId)).findFirst();
    }

    /**
     * Each DTO is wrapped with its mapped parent id and added to the set. An element whose model
     * reports itself as root is only stored, while any other new element is chained upward by
     * buildWholeBranchFor.
     */
    private List<DomainElementModel> buildTreeFor(List<DomainElementDto> sessionDomainElements, Map<Integer, Integer> headIdAndSessionIdMap) {
        Set<DomainElementModelExtra> processedDomainElements = new HashSet<>();
        for (DomainElementDto dto : sessionDomainElements) {
            // The DTO's parent id was already rewritten, and the map is applied again.
            // createParentModel computes parent ids the same way, so a wrapper built here equals
            // one created earlier as a parent.
            Integer calculatedParentId = getSessionOrHeadParentId(dto, headIdAndSessionIdMap);
            DomainElementModelExtra currentDomainElement = new DomainElementModelExtra(dto, calculatedParentId);
            // A root already in the set falls through and is skipped by the check below.
            if (currentDomainElement.isRoot() && !processedDomainElements.contains(currentDomainElement)) {
                processedDomainElements.add(currentDomainElement);
                continue;
            }
            // An element already created as a parent keeps that instance and its built branch.
            if (!processedDomainElements.add(currentDomainElement)) {
                continue;
            }

            buildWholeBranchFor(currentDomainElement, sessionDomainElements, headIdAndSessionIdMap, processedDomainElements);
        }
        return getOnlyRootElements(processedDomainElements);
    }

    /**
     * Roots are detected by a null parent id, and the list follows the HashSet's iteration order,
     * not the session order.
     */
    private List<DomainElementModel> getOnlyRootElements(Set<DomainElementModelExtra> parentIdAndModel) {
        return parentIdAndModel.stream()
                .filter(e -> e.getParentId() == null)
                .map(DomainElementModelExtra::getModel)
                .collect(Collectors.toList());
    }

    /**
     * Climbs from the element to the top, adding each model to its parent's children list unless
     * it is already there, then repeats from the parent. Recursion ends at an element with a null
     * parent id. For example, element 30 with parent 20, whose parent id is null, is added to 20's
     * children, and the climb then stops at 20. Climbing continues even through ancestors already
     * in the set.
     */
    private void buildWholeBranchFor(DomainElementModelExtra currentDomainElement, List<DomainElementDto> sessionDomainElements, Map<Integer, Integer> headIdAndSessionIdMap, Set<DomainElementModelExtra> processedDomainElements) {
        log.debug("build branch for: {}", currentDomainElement);
        if (ifDomainElementIsRoot(currentDomainElement)) {
            log.debug("break recursion, since element is root: {}", currentDomainElement);
            return;
        }

        DomainElementModelExtra parent = getParent(currentDomainElement.getParentId(), sessionDomainElements, headIdAndSessionIdMap, processedDomainElements);
        // The contains check relies on DomainElementModel equality and keeps an ancestor from
        // being listed twice when several descendants climb through it.
        if (!parent.getModel().getChildren().contains(currentDomainElement.getModel())) {
            parent.getModel().getChildren().add(currentDomainElement.getModel());
        }
        buildWholeBranchFor(parent, sessionDomainElements, headIdAndSessionIdMap, processedDomainElements);
    }

    /**
     * Looks up the parent in the set by element id alone, ignoring the stored parent id, and
     * returns that same instance so children accumulate on one model. If none is there yet, it is
     * created and added, so later lookups and the main loop see it.
     */
    private DomainElementModelExtra getParent(Integer parentId, List<DomainElementDto> sessionDomainElements, Map<Integer, Integer> headIdAndSessionIdMap, Set<DomainElementModelExtra> processedDomainElements) {
        Integer calculatedParentId = getSessionOrHeadParentId(parentId, headIdAndSessionIdMap);
        return processedDomainElements.stream()
                .filter(e -> Objects.equals(e.getElementId(), calculatedParentId))
                .peek(e -> log.debug("Fetched parent: {}", e))
                .findFirst()
                .orElseGet(() -> {
                    DomainElementModelExtra modelForParent = createParentModel(sessionDomainElements, headIdAndSessionIdMap, calculatedParentId);
                    log.debug("Created parent: {}", modelForParent);
                    processedDomainElements.add(modelForParent);
                    return modelForParent;
                });
    }

    /**
     * Prefers the DTO already loaded from the session, whose parent id was rewritten; otherwise
     * the element is loaded by id, and DomainElementNotFoundException is thrown if it does not
     * exist.
     */
    private DomainElementModelExtra createParentModel(List<DomainElementDto> sessionDomainElements, Map<Integer, Integer> headIdAndSessionIdMap, Integer calculatedParentId) {
        DomainElementDto parentWithin = findParentWithin(calculatedParentId, sessionDomainElements)
                .orElseGet(() -> findElementBy(calculatedParentId));
        return new DomainElementModelExtra(parentWithin, getSessionOrHeadParentId(parentWithin, headIdAndSessionIdMap));
    }

    private Integer getSessionOrHeadParentId(DomainElementDto domainElementDto, Map<Integer, Integer> headIdAndSessionIdMap) {
        return getSessionOrHeadParentId(domainElementDto.getParentId(), headIdAndSessionIdMap);
    }

    /**
     * Returns the session id that replaces a head id, or the id itself when the map has no entry
     * for it.
     */
    private Integer getSessionOrHeadParentId(Integer parentId, Map<Integer, Integer> headIdAndSessionIdMap) {
        return headIdAndSessionIdMap.getOrDefault(parentId, parentId);
    }

    private boolean ifDomainElementIsRoot(DomainElementModelExtra currentDomainElement) {
        return currentDomainElement.getParentId() == null;
    }

    private DomainElementDto findElementBy(Integer id) {
        return domainElementService.findElementById(id)
                .orElseThrow(() -> new DomainElementNotFoundException(id));
    }

    private List<WorkSessionElement> findAllDomainElementsFromSession() {
        // Only entries of type DOMAIN_OBJECT whose operation counts as a change are kept; a null
        // session or a null element list gives an empty list.
        final WorkSession workSession = workSessionService.getWorkSession(false);
        if (workSession != null && workSession.getElements() != null) {
            return workSession.getElements().stream()
                    .filter(e -> e.getElementType() == MpElementType.DOMAIN_OBJECT)
                    .filter(e -> e.getOperation().isChange())
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Pairs an element's model with its id and its mapped parent id; buildTreeFor and
     * getOnlyRootElements use this parent id instead of the DTO's own value.
     */
    private final class DomainElementModelExtra {
        private final DomainElementModel model;
        private final int elementId;
        private final Integer parentId;

        private DomainElementModelExtra(DomainElementDto dto, Integer parentId) {
            this.model = DomainModelFactory.create(dto);
            this.elementId = dto.getId();
            this.parentId = parentId;
        }

        boolean isRoot() {
            return model.isRoot();
        }

        public DomainElementModel getModel() {
            return model;
        }

        public int getElementId() {
            return elementId;
        }

        public Integer getParentId() {
            return parentId;
        }

        /**
         * Equality and the hash use only elementId and parentId, never the model. Children added
         * to a model after its wrapper is in the HashSet therefore leave the hash unchanged and
         * lookups working. The same element under two different parent ids counts as two entries.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof DomainElementModelExtra)) return false;
            final DomainElementModelExtra other = (DomainElementModelExtra) o;
            if (getElementId() != other.getElementId()) return false;
            final Object thisParentId = getParentId();
            final Object otherParentId = other.getParentId();
            if (!Objects.equals(thisParentId, otherParentId)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + getElementId();
            final Object parentIdValue = getParentId();
            result = result * PRIME + (parentIdValue == null ? 43 : parentIdValue.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "DomainConfigSessionExportServiceImpl.DomainElementModelExtra(elementId=" + getElementId() + ", parentId=" + getParentId() + ")";
        }
    }
}
