/*
 * Edits the tree of domain elements (each with a profile, collection, code, optional parent and
 * region version) inside the caller's work session, and answers read queries about that tree.
 * Every change to an existing element goes through editable, which gives back the element when the
 * session already owns it, else the session's copy of the head, saving and recording a new copy
 * when there is none. The change is then recorded through track or addToWorkSession under
 * sessionCode. New elements and deep copies pass through create, removals through removeElement,
 * and subtree copies walk visibleChildren, which merges a session copy's children with those still
 * under its head.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.dao.domain.DomainElementAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainReferenceDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Changes of domain elements within the current work session. A published element (head) is not
 * changed: the session gets a copy of it (head=false, copyFromId pointing at the head) that is
 * changed instead, and a removal is an archived copy. A new element belongs to the session until
 * it is published. Each changed element is recorded in the session under "profile/path", as the
 * publish and rebase checks look it up.
 */
@Service
public class DomainElementServiceImpl implements DomainElementService {

    private static final Logger log = LoggerFactory.getLogger(DomainElementServiceImpl.class);

    /**
     * A plain instance shared by all calls, used to map between entities and DTOs.
     */
    private final DomainElementConverter converter = new DomainElementConverter();

    /**
     * Used only to get a profile reference by code.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private DomainElementDao elementDao;

    @Autowired
    private DomainElementAttributeDao attributeDao;

    @Autowired
    private DomainTypeAttributeDao typeAttributeDao;

    @Autowired
    private DomainTypeCollectionDao collectionDao;

    @Autowired
    private DomainReferenceDao referenceDao;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private DomainCacheService domainCacheService;

    /* ============================== saving ============================== */

    @Override
    @Transactional
    public DomainElementBasicDto save(DomainElementBasicDto domainElementDto) {
        return converter.toDto(saveElement(domainElementDto));
    }

    /**
     * A new element is created in the session; an existing one is changed in the session's copy.
     */
    private DomainElement saveElement(DomainElementBasicDto dto) {
        // The session is resolved first; both branches record their change in it.
        WorkSession session = session();
        if (isNew(dto)) {
            DomainElement element = new DomainElement();
            element.setProfile(profile(dto));
            // A given parent must exist, else load throws MpException.
            element.setParent(dto.getParentId() != null ? load(dto.getParentId()) : null);
            element.setCollection(collection(dto.getCollectionId()));
            // Region version: the DTO's, else the parent's, else none; a child saved under a
            // product in version X without its own version id lands in X.
            element.setRegionVersion(dto.getRegionVersionId() != null ? regionVersionDao.findOne(dto.getRegionVersionId())
                    : element.getParent() != null ? element.getParent().getRegionVersion() : null);
            // The code is trimmed, so " P1 " is stored as "P1"; a null code throws
            // NullPointerException.
            element.setCode(dto.getCode().trim());
            element.setName(dto.getName());
            return create(element, session);
        }
        // A head is never changed in place: editable returns the session's copy, creating and
        // recording it when needed.
        DomainElement copy = editable(load(dto.getId()), session);
        copy.setCode(dto.getCode().trim());
        copy.setName(dto.getName());
        // The version changes only when the DTO names a different one; a null id keeps the current
        // version.
        if (dto.getRegionVersionId() != null && !Objects.equals(dto.getRegionVersionId(), regionVersionId(copy))) {
            copy.setRegionVersion(regionVersionDao.findOne(dto.getRegionVersionId()));
        }
        copy.touch();
        // Recorded as UPDATE with the head the copy came from as base, or null for an element
        // created in this session.
        track(copy, MpOperation.UPDATE, copy.getCopyFromId());
        return copy;
    }

    private boolean isNew(DomainElementBasicDto dto) {
        // Null, 0 or a negative id means a new element; imports send -1.
        return dto.getId() == null || dto.getId() <= 0;
    }

    private DomainProfile profile(DomainElementBasicDto dto) {
        // The profile code comes from the converted model; getReference then gives the profile by
        // that code without reading its row here.
        String code = converter.toModel(dto).getProfile().getCode();
        if (code == null) {
            throw new MpException("no profile for domain element " + dto.getCode());
        }
        return entityManager.getReference(DomainProfile.class, code);
    }

    private DomainTypeCollection collection(int collectionId) {
        DomainTypeCollection collection = collectionDao.findOne(collectionId);
        if (collection == null) {
            throw new MpException("domain collection not found: " + collectionId);
        }
        return collection;
    }

    private DomainElement create(DomainElement element, WorkSession session) {
        // A created element is never a head and never archived; it belongs to the session until
        // publication.
        element.setHead(false);
        element.setArchive(false);
        element.setWorkSessionId(session.getId());
        element.touch();
        elementDao.save(element);
        // Recorded as CREATE with no base, also for every element deepCopy makes.
        track(element, MpOperation.CREATE, null);
        return element;
    }

    @Override
    @Transactional
    public DomainElementBasicDto saveAttributes(DomainElementDto domainElement, List<DomainElementAttributeDto> value) {
        // The element is saved first so the attributes land on the session's copy, not on the
        // head.
        DomainElement element = saveElement(domainElement);
        setAttributes(element, value);
        return converter.toDto(element);
    }

    private void setAttributes(DomainElement element, List<DomainElementAttributeDto> values) {
        for (DomainElementAttributeDto dto : values) {
            // The DTO's id is matched against the type attribute's id, not against an attribute
            // row's id.
            DomainElementAttribute attribute = element.getAttributes().stream()
                    .filter(a -> a.getTypeAttribute().getId() == dto.getId()).findFirst().orElse(null);
            // A value without type or with an empty name clears the attribute: an existing row is
            // removed and a missing one is not created. Attributes absent from the list stay as
            // they were.
            boolean empty = dto.getRefType() == null || StringUtils.isEmpty(dto.getRefName());
            if (empty) {
                if (attribute != null) {
                    element.getAttributes().remove(attribute);
                }
                continue;
            }
            if (attribute == null) {
                attribute = new DomainElementAttribute();
                attribute.setDomainElement(element);
                // A new row is bound to the type attribute loaded by the DTO's id.
                attribute.setTypeAttribute(typeAttributeDao.findOne(dto.getId()));
                element.getAttributes().add(attribute);
            }
            attribute.setRefType(dto.getRefType());
            attribute.setRefName(dto.getRefName());
        }
        element.touch();
    }

    @Override
    @Transactional
    public DomainElementBasicDto saveExtraAttr(DomainElementDto domainElement, List<DomainElementExtraAttrDto> value) {
        // Unlike saveAttributes, the element must already exist, since it is loaded by id.
        DomainElement element = editable(load(domainElement.getId()), session());
        setExtraAttributes(element, value);
        track(element, MpOperation.UPDATE, element.getCopyFromId());
        return converter.toDto(element);
    }

    private void setExtraAttributes(DomainElement element, List<DomainElementExtraAttrDto> values) {
        // Extra attributes are replaced as a whole in the given order; an empty list removes them
        // all.
        element.getExtraAttributes().clear();
        for (DomainElementExtraAttrDto dto : values) {
            DomainElementExtraAttr extra = new DomainElementExtraAttr();
            extra.setDomainElement(element);
            extra.setCode(dto.getCode());
            extra.setName(dto.getName());
            extra.setAttrType(dto.getType());
            extra.setRefType(dto.getValueType());
            extra.setAttrValue(dto.getRawValue());
            element.getExtraAttributes().add(extra);
        }
        element.touch();
    }

    /**
     * An imported element is saved like an edited one (new when its id is -1), with the attributes
     * and extra attributes the import gave.
     */
    @Override
    @Transactional
    public DomainElement importCompleteElement(DomainElementDto element, DomainElement domainRoot) {
        DomainElement saved = saveElement(element);
        // Empty or missing lists leave the saved element's attributes and extra attributes as they
        // were, whereas saveExtraAttr clears them on an empty list.
        if (element.getAttributes() != null && !element.getAttributes().isEmpty()) {
            setAttributes(saved, element.getAttributes());
        }
        if (element.getExtraAttributes() != null && !element.getExtraAttributes().isEmpty()) {
            setExtraAttributes(saved, element.getExtraAttributes());
        }
        return saved;
    }

    /**
     * The element gets the given references (collection and path); with isSuperpack the references
     * it has and the import does not give are removed.
     */
    @Override
    @Transactional
    public DomainElement importReferences(List<DomainReference> references, DomainElement domainRoot, boolean isSuperpack) {
        DomainElement element = editable(domainRoot, session());
        if (isSuperpack) {
            // Example: existing (c1, /a) and (c1, /b), imported (c1, /b) and (c2, /c). With
            // isSuperpack the result is /b and /c; without it, all three.
            element.getReferences().removeIf(existing -> references.stream().noneMatch(r -> sameReference(existing, r)));
        }
        for (DomainReference reference : references) {
            // A reference already present is not added twice.
            if (element.getReferences().stream().noneMatch(existing -> sameReference(existing, reference))) {
                addReference(element, reference.getCollection(), reference.getElementPath());
            }
        }
        // No UPDATE is recorded here beyond what editable records when it makes a new copy.
        element.touch();
        return element;
    }

    private boolean sameReference(DomainReference first, DomainReference second) {
        // Same collection id and same path; StringUtils.equals treats two null paths as equal.
        return first.getCollection().getId() == second.getCollection().getId()
                && StringUtils.equals(first.getElementPath(), second.getElementPath());
    }

    /**
     * Always appends; callers that must avoid duplicates check with sameReference first.
     */
    private void addReference(DomainElement element, DomainTypeCollection collection, String path) {
        DomainReference reference = new DomainReference();
        reference.setParent(element);
        reference.setCollection(collection);
        reference.setElementPath(path);
        element.getReferences().add(reference);
    }

    /**
     * Adds references to the given elements under the parent.
     *
     * @param referenceId     the parent element
     * @param regionVersionId the collection of the references
     */
    @Override
    @Transactional
    public void saveReferences(List<Integer> elementsId, Integer referenceId, Integer regionVersionId) {
        DomainElement parent = editable(load(referenceId), session());
        DomainTypeCollection collection = collection(regionVersionId);
        for (Integer id : elementsId) {
            // Each target is referenced by its path in domain-cache form; an id given twice gets
            // two references, as addReference does not check.
            addReference(parent, collection, path(load(id)));
        }
        parent.touch();
        track(parent, MpOperation.UPDATE, parent.getCopyFromId());
    }

    /* ============================== copies ============================== */

    /**
     * The element a change in the session is made on: the element itself when it belongs to the
     * session, else the session's copy of it (made now when there is none).
     */
    private DomainElement editable(DomainElement element, WorkSession session) {
        // The element itself is returned when it is not a head and belongs to this session, i.e. a
        // new element or the session's own copy.
        if (!element.isHead() && element.getWorkSessionId() == session.getId()) {
            return element;
        }
        // Otherwise an existing session copy of it is looked up among the heads and session
        // elements of the same collection.
        for (DomainElement candidate : elementDao.findAllHeadOrWorkSessionElementsWithColl(element.getCollection().getId(), session.getId())) {
            if (!candidate.isHead() && Objects.equals(candidate.getCopyFromId(), element.getId())) {
                return candidate;
            }
        }
        // The copy keeps the head's parent, version, code and name; children stay attached to the
        // head, and visibleChildren joins them back for the session view.
        DomainElement copy = copyOf(element, element.getParent(), element.getRegionVersion(), element.getCode(), element.getName());
        copy.setHead(false);
        copy.setArchive(false);
        copy.setWorkSessionId(session.getId());
        copy.setCopyFromId(element.getId());
        copy.touch();
        elementDao.save(copy);
        // Recorded as UPDATE with the copied element as base, before the caller applies its
        // change.
        track(copy, MpOperation.UPDATE, element.getId());
        return copy;
    }

    /**
     * A new element with the source's attributes, extra attributes and references.
     */
    private DomainElement copyOf(DomainElement source, DomainElement parent, RegionVersion regionVersion, String code, String name) {
        // Nothing is saved here and children are not copied; profile and collection are shared,
        // while attributes, extra attributes and references become new rows bound to the copy.
        DomainElement copy = new DomainElement();
        copy.setProfile(source.getProfile());
        copy.setParent(parent);
        copy.setCollection(source.getCollection());
        copy.setRegionVersion(regionVersion);
        copy.setCode(code);
        copy.setName(name);
        for (DomainElementAttribute attribute : source.getAttributes()) {
            DomainElementAttribute attributeCopy = new DomainElementAttribute();
            attributeCopy.setDomainElement(copy);
            attributeCopy.setTypeAttribute(attribute.getTypeAttribute());
            attributeCopy.setRefType(attribute.getRefType());
            attributeCopy.setRefName(attribute.getRefName());
            copy.getAttributes().add(attributeCopy);
        }
        for (DomainElementExtraAttr extra : source.getExtraAttributes()) {
            DomainElementExtraAttr extraCopy = new DomainElementExtraAttr();
            extraCopy.setDomainElement(copy);
            extraCopy.setCode(extra.getCode());
            extraCopy.setName(extra.getName());
            extraCopy.setAttrType(extra.getAttrType());
            extraCopy.setRefType(extra.getRefType());
            extraCopy.setAttrValue(extra.getAttrValue());
            copy.getExtraAttributes().add(extraCopy);
        }
        for (DomainReference reference : source.getReferences()) {
            addReference(copy, reference.getCollection(), reference.getElementPath());
        }
        return copy;
    }

    /**
     * A new element in the session copying the source and, recursively, its children.
     */
    private DomainElement deepCopy(DomainElement source, DomainElement parent, RegionVersion regionVersion, String code, String name,
                                   WorkSession session) {
        // create saves the copy and records a CREATE; each visible child is then copied under the
        // new copy into the same region version, recursing down to the leaves.
        DomainElement copy = create(copyOf(source, parent, regionVersion, code, name), session);
        for (DomainElement child : visibleChildren(source, session)) {
            deepCopy(child, copy, regionVersion, child.getCode(), child.getName(), session);
        }
        return copy;
    }

    /**
     * The children the session sees: of the element and of the head it copies, a copy in the
     * session in place of its head, without archived ones.
     */
    private List<DomainElement> visibleChildren(DomainElement element, WorkSession session) {
        List<DomainElement> all = new ArrayList<>(elementDao.findAllChildElements(element.getId(), session.getId()));
        // For a session copy, the children still under its head are added too, since editable
        // leaves them there.
        if (!element.isHead() && element.getCopyFromId() != null) {
            all.addAll(elementDao.findAllChildElements(element.getCopyFromId(), session.getId()));
        }
        // Ids of heads that have a session copy among these children; the copy is shown in their
        // place.
        Set<Integer> replaced = all.stream().filter(e -> !e.isHead() && e.getCopyFromId() != null)
                .map(DomainElement::getCopyFromId).collect(Collectors.toSet());
        List<DomainElement> result = new ArrayList<>();
        for (DomainElement child : all) {
            // Example: head H with head children C1 and C2, a session copy C1' of C1 and an
            // archived copy C2a of C2. replaced holds C1 and C2, and C2a is archived, so only C1'
            // remains. An element found through both parents is listed once.
            if (!replaced.contains(child.getId()) && !child.isArchive() && !result.contains(child)) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    @Transactional
    public void cloneObject(DomainElementDto value) {
        WorkSession session = session();
        DomainElement source = load(value.getId());
        // The given code or the source's, trimmed, then made free among the siblings; the name is
        // the given one or the source's, unchanged.
        String code = freeCode(source, StringUtils.defaultIfBlank(value.getCode(), source.getCode()).trim(), session);
        // The clone is a sibling with the same parent and version; copyOf leaves children out, so
        // they are not cloned.
        DomainElement clone = copyOf(source, source.getParent(), source.getRegionVersion(), code,
                StringUtils.defaultIfBlank(value.getName(), source.getName()));
        create(clone, session);
    }

    /**
     * A code no sibling of the element has (the path must stay unique): the code itself, else
     * "code_copy", "code_copy2", ...
     */
    private String freeCode(DomainElement element, String code, WorkSession session) {
        Integer parentId = element.getParent() != null ? element.getParent().getId() : null;
        // Siblings are the elements of the same collection visible to the session that have the
        // same parent id, null for roots.
        Set<String> taken = elementDao.findAllHeadOrWorkSessionElementsWithColl(element.getCollection().getId(), session.getId()).stream()
                .filter(e -> Objects.equals(e.getParent() != null ? e.getParent().getId() : null, parentId))
                .map(DomainElement::getCode).collect(Collectors.toSet());
        String candidate = code;
        // Example: with "P1" and "P1_copy" taken, i=1 tries "P1_copy" and i=2 gives "P1_copy2".
        for (int i = 1; taken.contains(candidate); i++) {
            candidate = code + "_copy" + (i > 1 ? i : "");
        }
        return candidate;
    }

    /**
     * Copies the chosen element (given by its path) with its children under the parent of the given
     * path, with the code and name the copy was given.
     */
    @Override
    @Transactional
    public void makeDeepCopy(String sourceVT, DomainReferenceDto root) {
        WorkSession session = session();
        DomainElement source = byPath(root.getPath());
        // A blank or "/" target makes the copy a root.
        DomainElement parent = StringUtils.isBlank(sourceVT) || "/".equals(sourceVT) ? null : byPath(sourceVT);
        if (source == null) {
            throw new MpException("domain element to copy not found: " + root.getPath());
        }
        // The copy takes the new parent's version, or the source's when it becomes a root; the
        // whole subtree then uses that version.
        RegionVersion regionVersion = parent != null ? parent.getRegionVersion() : source.getRegionVersion();
        DomainElement copy = copyOf(source, parent, regionVersion, StringUtils.defaultIfBlank(root.getCode(), source.getCode()).trim(),
                StringUtils.defaultIfBlank(root.getName(), source.getName()));
        // The collection changes only for a positive id different from the source's; children keep
        // their own collections.
        if (root.getCollectionId() > 0 && root.getCollectionId() != copy.getCollection().getId()) {
            copy.setCollection(collection(root.getCollectionId()));
        }
        create(copy, session);
        for (DomainElement child : visibleChildren(source, session)) {
            deepCopy(child, copy, regionVersion, child.getCode(), child.getName(), session);
        }
    }

    private DomainElement byPath(String path) {
        HyperonDomainObjectImpl object = domainCacheService.getDomain(path);
        // The cache resolves the path to an id, and the entity is then read from the DAO.
        return object != null ? elementDao.findOne(object.getId()) : null;
    }

    @Override
    @Transactional
    public void copyObjectsToNewVersion(RegionVersionDto source, RegionVersionDto target, ProcessProgressListener listener) {
        WorkSession session = session();
        RegionVersion targetVersion = regionVersionDao.findOne(target.getId());
        // Each root of the source version is deep-copied into the target with its parent, code and
        // name kept; the source version is left as it is.
        List<DomainElementBasicDto> roots = elementDao.findRootElementInVersion(source.getId());
        if (listener != null) {
            listener.setSubheadingTotal(roots.size());
        }
        int position = 0;
        for (DomainElementBasicDto root : roots) {
            DomainElement element = load(root.getId());
            if (listener != null) {
                listener.processSubheading(++position, element.getCode());
            }
            deepCopy(element, element.getParent(), targetVersion, element.getCode(), element.getName(), session);
        }
    }

    /**
     * Each element is copied (with its children) into each of the versions, and removed from where
     * it was.
     */
    @Override
    @Transactional
    public void setNewVersionForObjects(List<Integer> elementsId, List<RegionVersionDto> selectedVersion, ProcessProgressListener listener) {
        WorkSession session = session();
        if (listener != null) {
            listener.setHeadTotal(elementsId.size());
        }
        int position = 0;
        for (Integer id : elementsId) {
            DomainElement element = load(id);
            if (listener != null) {
                listener.processHeadPosition(++position, element.getCode());
            }
            for (RegionVersionDto version : selectedVersion) {
                // One copy of the subtree per selected version; with no version selected the
                // element is only removed.
                deepCopy(element, element.getParent(), regionVersionDao.findOne(version.getId()), element.getCode(), element.getName(), session);
            }
            // The element is then removed from where it was, so each element is moved rather than
            // duplicated.
            removeElement(element, session);
        }
        if (listener != null) {
            listener.processIsFinished(Messages.message("common.attach.finish"));
        }
    }

    /**
     * The product (an element with a region) gets a session copy without the region.
     *
     * @return the copy, or null when the product has no region
     */
    @Override
    @Transactional
    public DomainElementDto detachRegionFromProduct(Integer productId) {
        DomainElement product = load(productId);
        // An element without region version gives null and nothing changes.
        if (product.getRegionVersion() == null) {
            return null;
        }
        DomainElement copy = editable(product, session());
        // Only the session copy loses its version; the head keeps it, and the children keep
        // theirs.
        copy.setRegionVersion(null);
        copy.touch();
        workSessionService.updateRegion(copy);
        return converter.toCompleteDto(copy);
    }

    /* ============================== removing and reverting ============================== */

    @Override
    @Transactional
    public void remove(DomainElementBasicDto domainElementDto) {
        removeElement(load(domainElementDto.getId()), session());
    }

    /**
     * An element created in the session disappears; a copy of a head becomes the head's archived
     * copy; a head gets an archived copy in the session.
     */
    private void removeElement(DomainElement element, WorkSession session) {
        // The code is taken before any delete, as codePath walks the parents.
        String code = sessionCode(element);
        // New in this session or the session's copy of a head; everything else, heads included,
        // takes the archived-copy branch below.
        if (!element.isHead() && element.getWorkSessionId() == session.getId()) {
            if (element.getCopyFromId() == null) {
                // Recorded as DELETE without base, then the row itself is deleted.
                workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.DELETE, code, element.getId(),
                        regionVersionId(element), null);
                elementDao.delete(element);
            } else {
                // A session copy is archived in place and recorded as DELETE with its head as
                // base.
                element.setArchive(true);
                element.touch();
                workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.DELETE, code, element.getId(),
                        regionVersionId(element), element.getCopyFromId());
            }
            return;
        }
        // A head gets an archived copy in the session, recorded as DELETE under the copy's id with
        // the head as base; the head itself is not touched.
        DomainElement archived = copyOf(element, element.getParent(), element.getRegionVersion(), element.getCode(), element.getName());
        archived.setHead(false);
        archived.setArchive(true);
        archived.setWorkSessionId(session.getId());
        archived.setCopyFromId(element.getId());
        archived.touch();
        elementDao.save(archived);
        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.DELETE, code, archived.getId(),
                regionVersionId(archived), element.getId());
    }

    /**
     * Removes the reference (collection and path) from the parent's session copy.
     */
    @Override
    @Transactional
    public void remove(DomainReferenceDto reference, Integer oVersionId) {
        DomainElement parent = editable(load(oVersionId), session());
        Iterator<DomainReference> it = parent.getReferences().iterator();
        while (it.hasNext()) {
            DomainReference existing = it.next();
            // Every reference with that collection id and path is removed, duplicates included.
            if (existing.getCollection().getId() == reference.getCollectionId() && StringUtils.equals(existing.getElementPath(), reference.getPath())) {
                it.remove();
            }
        }
        parent.touch();
        track(parent, MpOperation.UPDATE, parent.getCopyFromId());
    }

    /**
     * Withdraws the session's change of the element: its copy (or the new element, or the archived
     * copy of a delete) is removed and the head is visible again.
     */
    @Override
    @Transactional
    public void revertDomainElementModification(Integer id, MpOperation mpVersionOperation) {
        DomainElement element = load(id);
        // The session id is taken from the element, not from the current session.
        int sessionId = element.getWorkSessionId();
        if (mpVersionOperation.isDelete()) {
            workSessionService.revertDomainObjectRemoval(id, sessionId);
        } else {
            workSessionService.revertDomainObject(id, sessionId);
            // children added under the copy go back under the head it copied
            if (element.getCopyFromId() != null) {
                DomainElement base = elementDao.findOne(element.getCopyFromId());
                // A snapshot of the children is iterated while each gets a new parent.
                for (DomainElement child : new ArrayList<>(element.getChildren())) {
                    child.setParent(base);
                    child.touch();
                }
            }
        }
        // The element is deleted in both cases, be it the new element, the session copy or the
        // archived copy.
        elementDao.delete(element);
        log.debug("reverted {} of domain element {}", mpVersionOperation, id);
    }

    /**
     * The session's copy takes the new base the rebase found.
     */
    @Override
    @Transactional
    public void rebaseElement(WorkSessionRebaseElement element) {
        // A new base id of 0 or less is stored as no base.
        elementDao.rebaseElement(element.getElementId(), element.getNewBaseElementId() > 0 ? element.getNewBaseElementId() : null);
    }

    /* ============================== queries ============================== */

    /**
     * @param withRoot whether the path starts with the element's profile
     * @return the path of the element, every element named by its code, e.g. "/policy[P1]/risk[R1]"
     */
    @Override
    @Transactional(readOnly = true)
    public String getFullPathToElement(Integer elementId, boolean withRoot) {
        DomainElement element = load(elementId);
        String path = codePath(element);
        // Example: profile "P" and path "/policy[P1]/risk[R1]" give "P/policy[P1]/risk[R1]".
        return withRoot ? element.getProfile().getCode() + path : path;
    }

    /**
     * The path of the element, every element named by its code, e.g. "/policy[P1]/risk[R1]".
     */
    private String codePath(DomainElement element) {
        StringBuilder path = new StringBuilder();
        // Walks up to the root, inserting each level in front, so the path reads top down.
        for (DomainElement e = element; e != null; e = e.getParent()) {
            path.insert(0, "/" + e.getCollection().getCode() + "[" + e.getCode() + "]");
        }
        return path.toString();
    }

    /**
     * The path as the domain cache addresses the element: an element of a single collection is
     * named by the collection only.
     */
    private String path(DomainElement element) {
        StringBuilder path = new StringBuilder();
        for (DomainElement e = element; e != null; e = e.getParent()) {
            DomainTypeCollection collection = e.getCollection();
            // Example: a single collection address under policy P1 gives "/policy[P1]/address",
            // where codePath gives "/policy[P1]/address[A1]".
            path.insert(0, "/" + (collection.isMultiple() ? collection.getCode() + "[" + e.getCode() + "]" : collection.getCode()));
        }
        return path.toString();
    }

    /**
     * The element's code in the work session: the profile, then the path in which every element is
     * named by its code, ending in "/" (e.g. "P/products[P1]/main[C1]/"), as the publish and rebase
     * checks read it (the head's path is the code's path without the last "/").
     */
    private String sessionCode(DomainElement element) {
        return element.getProfile().getCode() + codePath(element) + "/";
    }

    /**
     * The collection and element tokens of the path to the element, top down, e.g. "risks",
     * "risks[R1]", "covers", "covers[C1]".
     */
    @Override
    @Transactional(readOnly = true)
    public List<String> findPathsToReloadForReference(Integer id) {
        List<String> tokens = new ArrayList<>();
        for (DomainElement e = load(id); e != null; e = e.getParent()) {
            // Per level the element token goes in first, then the collection token in front of it;
            // ancestors are inserted later, ahead of both.
            tokens.add(0, e.getCollection().getCode() + "[" + e.getCode() + "]");
            tokens.add(0, e.getCollection().getCode());
        }
        return tokens;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isElementInReference(Integer id) {
        DomainElement element = elementDao.findOne(id);
        // An unknown id gives false rather than an exception.
        if (element == null) {
            return false;
        }
        WorkSession session = currentSession();
        // Counted by the path in domain-cache form among references visible to the session, -1
        // standing for no session.
        return referenceDao.countByPath(path(element), session != null ? session.getId() : -1) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public long countByRegionVersion(int oVersionId) {
        WorkSession session = currentSession();
        return elementDao.countBy(oVersionId, session != null ? session.getId() : -1);
    }

    /**
     * @param regionVersionId the element
     * @param objectId        the head the element copies, if it is a session copy
     * @return the element and all its descendants
     */
    @Override
    @Transactional(readOnly = true)
    public int countAllDescendant(int regionVersionId, Integer objectId) {
        WorkSession session = currentSession();
        int sessionId = session != null ? session.getId() : -1;
        // The element counts itself, so a leaf gives 1 and an element with two leaf children gives
        // 3.
        int count = 1;
        List<DomainElement> children = new ArrayList<>(elementDao.findAllChildElements(regionVersionId, sessionId));
        if (objectId != null) {
            children.addAll(elementDao.findAllChildElements(objectId, sessionId));
        }
        // Children are filtered as in visibleChildren: heads replaced by a session copy and
        // archived elements are not counted.
        Set<Integer> replaced = children.stream().filter(e -> !e.isHead() && e.getCopyFromId() != null)
                .map(DomainElement::getCopyFromId).collect(Collectors.toSet());
        for (DomainElement child : children) {
            if (replaced.contains(child.getId()) || child.isArchive()) {
                continue;
            }
            // A session child passes its head so that the head's children are counted too; a head
            // child passes null.
            count += countAllDescendant(child.getId(), child.isHead() ? null : child.getCopyFromId());
        }
        return count;
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findAllElementsWithAttr(int attrId) {
        return infos(attributeDao.findAllElementsWithAttr(attrId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findElementsInOpenSessionWithAttr(int attrId) {
        return infos(attributeDao.findElementsInOpenSessionWithAttr(attrId));
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findAllElementsWithColl(Integer collectionId) {
        return infos(elementDao.findAllElementsWithColl(collectionId));
    }

    private List<DomainElementInfo> infos(List<DomainElement> elements) {
        List<DomainElementInfo> result = new ArrayList<>(elements.size());
        for (DomainElement element : elements) {
            RegionVersion version = element.getRegionVersion();
            // getFullPathToElement reads each element again by id; the version is shown as
            // "regionCode/number", or empty for a global element.
            DomainElementInfo info = new DomainElementInfo(element.getId(), getFullPathToElement(element.getId(), true),
                    version != null ? version.getRegionCode() + "/" + version.getNumber() : "");
            // Elements that are not heads carry the id of their session.
            if (!element.isHead()) {
                info.addSession(String.valueOf(element.getWorkSessionId()));
            }
            result.add(info);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementBasicDto> findRootElementInVersion(RegionVersion version) {
        return elementDao.findRootElementInVersion(version.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public String getElementCode(Integer id) {
        // A null or unknown id gives null.
        DomainElement element = id != null ? elementDao.findOne(id) : null;
        return element != null ? element.getCode() : null;
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> findElementsByIds(Set<Integer> elementIds) {
        List<DomainElementDto> result = new ArrayList<>();
        for (Integer id : elementIds) {
            // Unknown ids are skipped; the order is that of the set.
            findElementById(id).ifPresent(result::add);
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<DomainElementDto> findElementById(int id) {
        return Optional.ofNullable(elementDao.findComplete(id)).map(e -> converter.toCompleteDto(e, true, true));
    }

    /**
     * @param versionId   the element's id
     * @param elementCode the user whose open session must hold the element
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<DomainElementDto> findCurrentlyVisibleElementBy(int versionId, String elementCode) {
        return elementDao.findOneWithCollectionDataForMatchedUser(versionId, elementCode).map(e -> converter.toCompleteDto(e, true, true));
    }

    /* ============================== helpers ============================== */

    private void track(DomainElement element, MpOperation operation, Integer base) {
        // Every change is recorded as DOMAIN_OBJECT under sessionCode, with the element's region
        // version and the given base.
        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, operation, sessionCode(element), element.getId(),
                regionVersionId(element), base);
    }

    private Integer regionVersionId(DomainElement element) {
        return element.getRegionVersion() != null ? element.getRegionVersion().getId() : null;
    }

    private DomainElement load(int id) {
        // Missing ids throw MpException, so callers never work on null.
        DomainElement element = elementDao.findOne(id);
        if (element == null) {
            throw new MpException("domain element not found: " + id);
        }
        return element;
    }

    private WorkSession session() {
        // A session bound to SessionManager takes precedence; session() passes true and
        // currentSession() false to getWorkSession, and the read queries, which use
        // currentSession, treat a null result as -1.
        return SessionManager.isBound() ? SessionManager.current() : workSessionService.getWorkSession(true);
    }

    private WorkSession currentSession() {
        return SessionManager.isBound() ? SessionManager.current() : workSessionService.getWorkSession(false);
    }
}
