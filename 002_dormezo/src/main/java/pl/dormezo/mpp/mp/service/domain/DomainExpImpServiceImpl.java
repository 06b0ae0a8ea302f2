/*
 * Moves a profile's domain model between persistence entities and generated XML binding objects,
 * in both directions. Export reads types with their attributes and collections, or the element
 * tree with its attributes, extra attributes and references, in a few bulk queries. It then
 * stitches the element tree back together by parent id. Import first applies types, type
 * attributes and type collections, then walks the XML element tree level by level, matching each
 * XML element to a stored one by code, collection and region version, and saves only elements
 * whose fields or parts differ. A single DomainImportStatus is threaded through every step: it
 * collects counts and messages, and its save mode decides whether type changes are written or only
 * measured. Deleting unmatched elements and archiving unused type attributes happen only when the
 * import configuration asks for unused data to be deleted.
 */
package pl.dormezo.mpp.mp.service.domain;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.domain.DomainElementAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainElementExtraAttrDao;
import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.dao.domain.DomainReferenceDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.objects.DtaType;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.imports.AbstractImportStatus;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.CollectionPathBuilder;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.domain.xml.ElementImportParameters;
import pl.dormezo.mpp.imports.xml.domain.AttributeType;
import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.ChildElement;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.Messages;

/**
 * The fields hold only injected collaborators and one converter; all per-call data such as id
 * maps, path maps and counters lives in local variables and in the status object passed between
 * methods.
 */
@Service
public class DomainExpImpServiceImpl implements DomainExpImpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainExpImpServiceImpl.class);
    @Autowired
    private DomainElementDao deDao;
    @Autowired
    private DomainElementAttributeDao deaDao;
    @Autowired
    private DomainElementExtraAttrDao deeaDao;
    @Autowired
    private DomainTypeDao dtDao;
    @Autowired
    private DomainTypeCollectionDao dtcDao;
    @Autowired
    private DomainTypeAttributeDao dtaDao;
    @Autowired
    private DomainProfileDao dpDao;
    @Autowired
    private DomainReferenceDao drDao;
    /**
     * Supplies the current work session, whose id filters the element queries, and answers whether
     * a session is open for domain objects before unused attributes are archived.
     */
    @Autowired
    private WorkSessionService workSessionService;
    /**
     * Supplies the region versions active for the caller, all versions of a profile, and version
     * lookups by region code or by explicit version number.
     */
    @Autowired
    private RegionService regionService;
    /**
     * Persists complete elements and their references during import, removes elements, and counts
     * an element's descendants so deletions can be reported.
     */
    @Autowired
    private DomainElementService elementService;
    /**
     * Used only to clear the persistence context after the dry-run type import.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Turns stored elements into the complete DTOs that elementService.remove expects when unused
     * elements are deleted.
     */
    private DomainElementConverter deConverter = new DomainElementConverter();

    /**
     * Builds the XML element tree of a profile. All rows are loaded up front; each element becomes
     * an XML node keyed by its entity id, roots and non-roots kept apart, and a second pass hangs
     * every non-root under its parent. With a productId, the only PRODUCT-natured element exported
     * is the one with that id, and only the root at the top of its ancestor chain is kept.
     */
    @Override
    @Transactional(readOnly = true)
    public DomainElements findAllElements(String profile, Integer productId) {
        // Elements are also limited to the caller's active region versions; references are loaded
        // for the whole profile without a session filter.
        List<DomainElement> elements = deDao.findAllInProfile(profile, getSessionToCondition(), regionService.getMyActiveVersion());
        List<DomainReference> references = drDao.findAllInProfile(profile);
        List<DomainElementAttribute> attributes = deaDao.findAllInProfile(profile, getSessionToCondition());
        List<DomainElementExtraAttr> extraAttrs = deeaDao.findAllInProfile(profile, getSessionToCondition());
        // Nodes without a parent go to rootElements, all others to result; both are keyed by
        // entity id so the linking pass can find a parent by the id recorded on the child.
        Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> rootElements = new HashMap<>();
        Map<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> result = new HashMap<>();
        // Maps the id an element was copied from to the id of the copy, so a child whose stored
        // parent is the source element is attached to the copy instead.
        Map<Integer, Integer> modifiedParent = new HashMap<>();
        Map<Integer, List<DomainReference>> refrencesByElementId = groupByElementId(references);
        // Code of the top-most ancestor of the requested product; stays null when productId is
        // null or no PRODUCT element has that id, and in the latter case the root filter below
        // removes every root, leaving the export empty.
        String rootCodeToLeft = null;
        for (DomainElement de : elements) {
            // Products other than the requested one are skipped entirely; their children are still
            // converted but later find no parent node and are dropped.
            if (isExludedFromExport(productId, de.getId(), de.getCollection().getCollectionType().getTypeNature()))
                continue;
            // Walks parent links to the top. Example: product P under A under root R leaves
            // rootCodeToLeft holding R's code.
            if (isProductToExport(productId, de.getId(), de.getCollection().getCollectionType().getTypeNature())) {
                rootCodeToLeft = de.getCode();
                DomainElement parent = de.getParent();
                while (parent != null) {
                    rootCodeToLeft = parent.getCode();
                    parent = parent.getParent();
                }
            }
            pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement = new pl.dormezo.mpp.imports.xml.domain.DomainElement();
            xmlElement.setProfile(profile);
            xmlElement.setCode(de.getCode());
            xmlElement.setName(de.getName());
            xmlElement.setCollectionCode(de.getCollection().getCode());
            xmlElement.setCollectionTypeCode(de.getCollection().getCollectionType().getCode());
            // addAttributes and addExtraAttr remove the rows they match from the shared lists, so
            // each later element scans only what is left; the lists are consumed by this loop.
            // Sorting by code makes the output order deterministic.
            addAttributes(de.getId(),xmlElement, attributes);
            if (xmlElement.getDomainAttributes() != null) {
                xmlElement.getDomainAttributes().getDomainAttribute().sort(Comparator.comparing(DomainAttribute::getAttributeCode));
            }
            addExtraAttr(de.getId(), xmlElement, extraAttrs);
            if (xmlElement.getDomainExtraAttrs() != null) {
                xmlElement.getDomainExtraAttrs().getDomainExtraAttr().sort(Comparator.comparing(DomainExtraAttribute::getCode));
            }
            // Only regional elements carry a region code and version number; global elements leave
            // both unset, which the import side below reads as no region.
            if (de.getRegionVersion() != null) {
                RegionVersion regionVersion = de.getRegionVersion();
                xmlElement.setRegionCode(regionVersion.getRegionCode());
                xmlElement.setVersionNumber(regionVersion.getNumber());
            }
            // The parent id is parked in the XML node only for the linking pass, which clears it
            // again, so exported nodes express parenthood by nesting alone.
            if (de.getParent() == null) {
                rootElements.put(de.getId(), xmlElement);
            } else {
                xmlElement.setParentId(BigInteger.valueOf(de.getParent().getId()));
                result.put(de.getId(), xmlElement);
            }
            // If several elements were copied from the same source, the last one processed wins
            // this mapping.
            if (de.getCopyFromId() != null) {
                modifiedParent.put(de.getCopyFromId(), de.getId());
            }

            // References get the same treatment: grouped once by owning element, converted, then
            // sorted by path.
            addReferences(refrencesByElementId, de, xmlElement);
            if (xmlElement.getReferences() != null) {
                xmlElement.getReferences().getReference().sort(Comparator.comparing(Reference::getPath));
            }
        }

        // Ids are collected first and removed in a second loop, since removing from rootElements
        // while iterating its entry set would throw ConcurrentModificationException. Children of
        // removed roots find no parent in the linking pass below and are dropped with them.
        if (productId != null) {
            List<Integer> rootToDelete = new ArrayList<>();
            for (Map.Entry<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> element : rootElements.entrySet()) {
                if (!element.getValue().getCode().equals(rootCodeToLeft)) {
                    rootToDelete.add(element.getKey());
                }
            }
            for (Integer rootId : rootToDelete) {
                rootElements.remove(rootId);
            }
        }

        // Orders nodes by code, then by collection code for equal codes; used for every children
        // list and for the top-level list.
        Comparator<pl.dormezo.mpp.imports.xml.domain.DomainElement> comparator = (o1, o2) -> {
            int mainCompare = o1.getCode().compareTo(o2.getCode());
            if (mainCompare == 0) {
                return o1.getCollectionCode().compareTo(o2.getCollectionCode());
            }
            return mainCompare;
        };

        // Links every non-root to its parent. Example: child 7 records parent 3; if element 9 is a
        // copy of 3, modifiedParent turns 3 into 9 and 7 is added under 9's node. Because nodes
        // are shared objects, the HashMap's arbitrary order does not matter: a grandchild attached
        // to a child before that child is attached still ends up in the tree.
        for (Map.Entry<Integer, pl.dormezo.mpp.imports.xml.domain.DomainElement> element : result.entrySet()) {
            int parentId = element.getValue().getParentId().intValue();
            if (modifiedParent.containsKey(parentId)) {
                parentId = modifiedParent.get(parentId);
            }
            // Cleared before the parent lookup, so the node carries no parent id even when its
            // parent is missing.
            element.getValue().setParentId(null);
            pl.dormezo.mpp.imports.xml.domain.DomainElement dElement = null;
            // Parents are looked up among roots first, then among non-roots.
            if (rootElements.containsKey(parentId)) {
                dElement = rootElements.get(parentId);
            } else {
                dElement = result.get(parentId);
            }
            // Parent not exported (another product, a removed root, or outside the loaded set):
            // the node and the subtree hanging from it are left out.
            if (dElement == null)
                continue;
            if (dElement.getChildren() == null) {
                dElement.setChildren(new ChildElement());
            }
            dElement.getChildren().getChildElement().add(element.getValue());
            // Re-sorting after each insertion keeps the list ordered at every step; only the final
            // order matters for the output.
            dElement.getChildren().getChildElement().sort(comparator);
        }

        // Only roots are returned; everything else is reachable through their children lists.
        DomainElements resultElements = new DomainElements();
        resultElements.getDomainElement().addAll(rootElements.values());
        resultElements.getDomainElement().sort(comparator);
        return resultElements;
    }

    /**
     * Converts the stored references owned by one element; the References wrapper is created only
     * when there is at least one, so an element without references keeps null, which the caller
     * checks before sorting.
     */
    private void addReferences(Map<Integer, List<DomainReference>> refrencesByElementId, DomainElement de,
                               pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        List<DomainReference> elementRef = refrencesByElementId.get(de.getId());
        if (elementRef != null) {
            for (DomainReference ref : elementRef) {
                Reference xmlRef = new Reference();
                xmlRef.setCollectionCode(ref.getCollection().getCode());
                xmlRef.setCollectionTypeCode(ref.getCollection().getCollectionType().getCode());
                xmlRef.setPath(ref.getElementPath());
                if (xmlElement.getReferences() == null) {
                    xmlElement.setReferences(new References());
                }
                xmlElement.getReferences().getReference().add(xmlRef);
            }
        }
    }

    /**
     * Groups references by the id of their parent, the element that owns them, so each element
     * finds its references with one map lookup instead of scanning the whole list.
     */
    private Map<Integer, List<DomainReference>> groupByElementId(List<DomainReference> references) {
        Map<Integer, List<DomainReference>> result = new HashMap<>();
        for (DomainReference dto : references) {
            List<DomainReference> resultRef = result.computeIfAbsent(dto.getParent().getId(), k -> new ArrayList<>());
            resultRef.add(dto);
        }
        return result;
    }

    /**
     * True only for the PRODUCT element whose id equals productId; productId is unboxed only after
     * the null check, thanks to short-circuit evaluation.
     */
    private boolean isProductToExport(Integer productId, int id, TypeNature typeNature) {
        return productId != null && typeNature == TypeNature.PRODUCT && id == productId;
    }

    /**
     * True for every PRODUCT element other than the requested one when a productId is given; false
     * when no productId is given, so a full export keeps all products, and false for non-product
     * and null-nature elements.
     */
    private boolean isExludedFromExport(Integer productId, int id, TypeNature typeNature) {
        if (productId != null && typeNature != null && typeNature == TypeNature.PRODUCT) {
            return id != productId;
        }
        return false;
    }

    /**
     * Moves the extra attributes of element id from the shared list into the XML node, removing
     * each match through the iterator so the list shrinks as the export proceeds. The ref type is
     * mapped by enum constant name, so both enums must share the name; a null ref type leaves the
     * XML value unset.
     */
    private void addExtraAttr(int id, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, List<DomainElementExtraAttr> extraAttrs) {
        Iterator<DomainElementExtraAttr> it = extraAttrs.iterator();

        while (it.hasNext()) {
            DomainElementExtraAttr attr = it.next();
            if (attr.getDomainElement().getId() == id) {
                DomainExtraAttribute xmlAttr = new DomainExtraAttribute();
                xmlAttr.setCode(attr.getCode());
                xmlAttr.setName(attr.getName());
                xmlAttr.setAttrType(attr.getAttrType());
                xmlAttr.setAttrValue(attr.getAttrValue());
                DomainObjectTypeAttributeValueType refType = attr.getRefType();
                if (refType != null) {
                    xmlAttr.setRefType(AttributeValueType.valueOf(refType.toString()));
                }
                if (xmlElement.getDomainExtraAttrs() == null) {
                    xmlElement.setDomainExtraAttrs(new DomainExtraAttributes());
                }
                xmlElement.getDomainExtraAttrs().getDomainExtraAttr().add(xmlAttr);
                it.remove();
            }
        }
    }

    /**
     * Same consuming scan for plain attributes: each match becomes an XML attribute named by its
     * type attribute's code and is removed from the list. The XML ref type is resolved with
     * fromValue from the stored enum's name.
     */
    private void addAttributes(Integer id, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, List<DomainElementAttribute> attributes) {
        Iterator<DomainElementAttribute> it = attributes.iterator();
        while (it.hasNext()) {
            DomainElementAttribute attr = it.next();
            if (attr.getDomainElement().getId() == id) {
                DomainAttribute xmlAttr = new DomainAttribute();
                xmlAttr.setAttributeCode(attr.getTypeAttribute().getCode());
                xmlAttr.setRefName(attr.getRefName());
                xmlAttr.setRefType(AttributeValueType.fromValue(attr.getRefType().name()));
                if (xmlElement.getDomainAttributes() == null) {
                    xmlElement.setDomainAttributes(new DomainAttributes());
                }
                xmlElement.getDomainAttributes().getDomainAttribute().add(xmlAttr);
                it.remove();
            }
        }
    }

    /**
     * Id of the current work session used to filter element queries, or -1 when
     * getWorkSession(false) returns none.
     */
    private Integer getSessionToCondition() {
        WorkSession session = workSessionService.getWorkSession(false);
        if (session == null) {
            return -1;
        }
        return session.getId();
    }

    /**
     * Exports the profile's types, each with its collections and attributes. Unlike the element
     * export, the collection and attribute lists are scanned in full for every type without
     * removing anything, so the cost grows with types times rows.
     */
    @Override
    @Transactional(readOnly = true)
    public DomainTypes findTypes(String profile) {
        List<DomainTypeDto> types = dtDao.findAllByProfile(profile);
        List<DomainTypeCollection> collections = dtcDao.findCollectionInProfile(profile);
        List<DomainTypeAttribute> attributes = dtaDao.findAttributesInProfile(profile);
        List<pl.dormezo.mpp.imports.xml.domain.DomainType> result = new ArrayList<>();

        for (DomainTypeDto type : types) {
            pl.dormezo.mpp.imports.xml.domain.DomainType xmlType = new pl.dormezo.mpp.imports.xml.domain.DomainType();
            xmlType.setProfile(profile);
            xmlType.setCode(type.getCode());
            xmlType.setName(type.getName());
            xmlType.setRootType(type.isRootType());
            // Type nature is optional; it is mapped to the XML enum by constant name only when
            // present.
            if (type.getTypeNature() != null) {
                xmlType.setTypeNature(pl.dormezo.mpp.imports.xml.domain.TypeNature.fromValue(type.getTypeNature().name()));
            }
            addCollections(type.getId(), xmlType, collections);
            addAttributes(type.getId(), xmlType, attributes);
            result.add(xmlType);
        }
        DomainTypes typesResult = new DomainTypes();
        typesResult.getDomainType().addAll(result);
        return typesResult;
    }

    /**
     * Adds the type attributes belonging to type id. The default value is exported only when a
     * default ref type exists; a default ref name without a type is not written.
     */
    private void addAttributes(Integer id, pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, List<DomainTypeAttribute> attributes) {
        for (DomainTypeAttribute attr : attributes) {
            if (attr.getType().getId() == id) {
                pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr = new pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute();
                xmlAttr.setCode(attr.getCode());
                xmlAttr.setName(attr.getName());
                xmlAttr.setAttributeType(AttributeType.fromValue(attr.getAttrtype().name()));
                xmlAttr.setGroupOrder(BigInteger.valueOf(attr.getGroupOrder()));
                xmlAttr.setGroupName(attr.getGroupName());
                xmlAttr.setOrder(BigInteger.valueOf(attr.getAttrOrder()));
                if (attr.getDefaultRefType() != null) {
                    xmlAttr.setDefaultRefName(attr.getDefaultRefName());
                    xmlAttr.setDefaultRefType(AttributeValueType.fromValue(attr.getDefaultRefType().name()));
                }
                if (xmlType.getTypeAttributes() == null) {
                    xmlType.setTypeAttributes(new DomainTypeAttributes());
                }
                xmlType.getTypeAttributes().getTypeAttribute().add(xmlAttr);
            }
        }
    }

    /**
     * Adds the collections declared on type id; the collection's item type is written as its code,
     * so the import can resolve it by code against the imported types.
     */
    private void addCollections(Integer id, pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, List<DomainTypeCollection> collections) {
        for (DomainTypeCollection collection : collections) {
            if (collection.getType().getId() == id) {
                pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCol = new pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection();
                xmlCol.setCode(collection.getCode());
                xmlCol.setName(collection.getName());
                xmlCol.setMultiple(collection.isMultiple());
                xmlCol.setVisible(collection.isVisible());
                xmlCol.setOrder(BigInteger.valueOf(collection.getCollOrder()));
                xmlCol.setCollectionTypeCode(collection.getCollectionType().getCode());
                if (xmlType.getTypeCollections() == null) {
                    xmlType.setTypeCollections(new DomainTypeCollections());
                }
                xmlType.getTypeCollections().getTypeCollection().add(xmlCol);
            }
        }
    }

    /**
     * Imports a domain definition in a fixed order: a dry run of the types to find type attributes
     * that would become unused, then the real type import, then, unless only the definition is
     * imported, the element tree and finally archiving of the unused attributes. howMany and the
     * listener only drive progress reporting.
     */
    @Override
    @Transactional
    public DomainImportStatus importDomain(DomainDefinition domainDefinition, ImportConfiguration importConfiguration, int howMany) {
        String profileCode = importConfiguration.getProfileCode();
        DomainProfile profile = dpDao.findOne(profileCode);
        DomainImportStatus status = new DomainImportStatus();
        boolean deleteUnused = importConfiguration.deleteUnused();
        boolean onlyDefinition = importConfiguration.isOnlyDefinition();
        ProgressListener progressListener = importConfiguration.getProgressListener();
        // Must run before importTypes below: it compares against the database state before any
        // type is saved.
        List<Integer> attrToRemove = getDefinitionToRemovePosition(domainDefinition, deleteUnused, onlyDefinition, profile, status);

        importTypes(domainDefinition.getDomainTypes().getDomainType(), profile, status, progressListener, howMany);
        if (!onlyDefinition) {
            // Carries the collections by path, type attributes keyed by type id and code, the
            // delete-unused flag, and whether the XML holds a single product, which outside
            // snapshot imports restricts deletions to that product's subtree.
            ElementImportParameters importParameters =
                    new ElementImportParameters(getCollections(profileCode), getTypeAttributes(profileCode), "/", "", deleteUnused,
                            domainDefinition.getExportType() == ExportType.SINGLE_PRODUCT);

            // The top level starts with a null parent, so the existing top-level elements of the
            // profile are the first candidates for matching.
            importDomain(domainDefinition.getDomainElements().getDomainElement(), profile, status, null, importParameters,
                    progressListener, howMany, importConfiguration.isSnapshotImport());

            // Archiving runs only after the elements are imported; with onlyDefinition the list is
            // empty anyway, because the dry run is skipped.
            optionallyDeleteDefinition(deleteUnused, attrToRemove, status);
        }
        return status;
    }

    /**
     * Returns the ids of stored type attributes the import would leave unused, or an empty list
     * unless elements are imported with delete-unused on. The dry run uses a throw-away status
     * with save mode off, so nothing is saved and no progress is reported.
     */
    private List<Integer> getDefinitionToRemovePosition(DomainDefinition domainDefinition, boolean deleteUnused,
                                                        boolean onlyDefinition, DomainProfile profile, DomainImportStatus status) {
        List<Integer> attrToRemove = new ArrayList<>();
        if (!onlyDefinition && deleteUnused) {
            DomainImportStatus tmpStatus = new DomainImportStatus();
            tmpStatus.setSaveMode(false);
            attrToRemove = importTypes(domainDefinition.getDomainTypes().getDomainType(), profile, tmpStatus, null, 0);
            // The dry run sets fields on loaded, managed type entities even though it saves
            // nothing; clearing the persistence context detaches them so those changes are not
            // flushed by this transaction, and later queries load fresh state.
            em.clear();
        }
        // Archiving attributes while a work session on domain objects is open is refused: the
        // message is logged, added to the status, and the whole import stops with an
        // ImportException before any type is written.
        if (!attrToRemove.isEmpty() && workSessionService.isOpenSessionFor(Collections.singletonList(MpElementType.DOMAIN_OBJECT))) {
            String removeUnusedMsg = Messages.message("domain.import.openSession.removeUnused.message");
            LOGGER.warn(removeUnusedMsg);
            status.addMessage("DEFINITION", removeUnusedMsg);
            throw new ImportException(removeUnusedMsg);
        }
        return attrToRemove;
    }

    /**
     * Archives the unused attributes in batches of at most 999 ids. Example: 2500 ids go out as
     * 999, 999 and 502, and the deleted counter grows by each batch size. Each call gets the
     * current date and a suffix made of an underscore and the current epoch milliseconds.
     */
    private void optionallyDeleteDefinition(boolean deleteUnused, List<Integer> attributesToRemove, DomainImportStatus status) {
        if (deleteUnused && !attributesToRemove.isEmpty()) {
            List<List<Integer>> subLists = Lists.partition(attributesToRemove, 999);
            for (List<Integer> list : subLists) {
                dtaDao.markAsArchive(list, new Date(), "_" + Long.toString(new Date().getTime()));
                status.addDeletedTypeAttributes(list.size());
            }
        }
    }

    /**
     * Indexes every type attribute of the profile by type id, a dash and the attribute code, e.g.
     * 12-color; a later attribute with the same key replaces an earlier one.
     */
    private Map<String, DomainTypeAttribute> getTypeAttributes(String profileCode) {
        Map<String, DomainTypeAttribute> attributes = new HashMap<>();
        for (DomainTypeAttribute attr : dtaDao.findAttributesInProfile(profileCode)) {
            attributes.put(attr.getType().getId() + "-" + attr.getCode(), attr);
        }
        return attributes;
    }

    /**
     * Maps collection paths, starting from the root type, to collections; see
     * DomainCollectionGraph for how paths are formed.
     */
    private Map<String, DomainTypeCollection> getCollections(String profileCode) {
        pl.dormezo.mpp.domain.objects.DomainType rootType = dtDao.findRoot(profileCode);
        return getTypesCollectionByPath(rootType, dtcDao.findCollectionInProfile(profileCode));
    }

    /**
     * Imports one level of the XML tree under parent and recurses into children. Stored children
     * of parent are loaded into importParameters; each matched XML element removes its stored
     * counterpart from there, so what is left at the end of the level are the elements the XML no
     * longer contains, which deleteUnused may remove.
     */
    private void importDomain(List<pl.dormezo.mpp.imports.xml.domain.DomainElement> domainElements, DomainProfile profile, DomainImportStatus status,
                              DomainElement parent, ElementImportParameters importParameters, ProgressListener listener, int howMany,
                              boolean snapshotImport) {
        importParameters.setElements(findAllChildren(profile, parent));
        // Active version number per region code; Collectors.toMap throws IllegalStateException if
        // two active versions share a region code.
        Map<String, String> regionCodeToActiveVersionMapping = regionService.getMyActiveVersion().stream()
                .collect(Collectors.toMap(RegionVersion::getRegionCode, RegionVersion::getNumber));
        for (pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement : domainElements) {
            if (listener != null) {
                listener.nextFile(xmlElement.getCode(), howMany);
            }
            status.incrementElement();
            // Null when no stored element matches; see getCurrentElement for the matching rules.
            DomainElement element = getCurrentElement(importParameters, xmlElement);
            if (Objects.nonNull(element)) {
                removeFromImportParameters(element, importParameters, regionCodeToActiveVersionMapping, snapshotImport);
            }
            boolean newElement = element == null;
            DomainElementDto dto;
            // A new element gets id -1 in the DTO; an existing one keeps its id and head flag.
            if (element == null) {
                dto = new DomainElementDto();
                dto.setId(-1);
            } else {
                dto = new DomainElementDto();
                dto.setId(element.getId());
                dto.setHead(element.isHead());
                // A stored regional element cannot be matched by an XML element without a region
                // code; the import stops with an ImportException.
                if (element.getRegionVersion() != null && StringUtils.isBlank(xmlElement.getRegionCode())) {
                    throw new ImportException(Messages.message("domain.import.detach.message", xmlElement.getCode()));
                }
            }
            dto.setProfileCode(profile.getCode());
            dto.setParentId(parent == null ? null : parent.getId());
            dto.setCollectionCode(xmlElement.getCollectionCode());

            // Resolved from the element's collection code and collection type code; its id is
            // written to the DTO only when the element is saved.
            DomainTypeCollection collection = importParameters.getCollection(xmlElement.getCollectionCode(), xmlElement.getCollectionTypeCode());

            // Change detection by counter deltas: the process methods bump the created, modified
            // or deleted counters only for differences, so a changed sum means that part changed.
            // Example: one new attribute moves created from 5 to 6, so attrBefore differs from
            // attrAfter and the attribute list is sent.
            int attrBefore = status.getHowManyElementsAttributeCreated() + status.getHowManyElementsAttributeModified()
                    + status.getHowManyElementsAttributeDeleted();
            List<DomainElementAttributeDto> attr = processAttributes((element == null ? new DomainElement() : element), xmlElement, status,
                    importParameters);
            int attrAfter = status.getHowManyElementsAttributeCreated() + status.getHowManyElementsAttributeModified()
                    + status.getHowManyElementsAttributeDeleted();

            int extraAttrBefore = status.getHowManyElementsExtraAttrCreated() + status.getHowManyElementsExtraAttrModified()
                    + status.getHowManyElementsExtraAttrDeleted();
            List<DomainElementExtraAttrDto> extraAttr = processExtraAttr((element == null ? new DomainElement() : element), xmlElement, status);
            int extraAttrAfter = status.getHowManyElementsExtraAttrCreated() + status.getHowManyElementsExtraAttrModified()
                    + status.getHowManyElementsExtraAttrDeleted();

            // Reference changes are measured as created plus references not counted as the same,
            // plus modified and deleted, so any reference not found unchanged alters the sum.
            int referenceBefore = status.getHowManyElementsReferenceCreated()
                    + (status.getHowManyElementsReference() - status.getHowManyElementsReferenceTheSame())
                    + status.getHowManyElementsReferenceModified() + status.getHowManyElementsReferenceDeleted(true);
            List<DomainReference> references = processReferences((element == null ? new DomainElement() : element), xmlElement, status,
                    importParameters);
            int referenceAfter = status.getHowManyElementsReferenceCreated()
                    + (status.getHowManyElementsReference() - status.getHowManyElementsReferenceTheSame())
                    + status.getHowManyElementsReferenceModified() + status.getHowManyElementsReferenceDeleted(true);

            // The element is written only when new, when DomainComparator finds its own fields
            // differ, or when any of the three part sums moved; otherwise it is counted as
            // unchanged and left alone.
            if (newElement || !DomainComparator.isEquals(element, xmlElement) || attrBefore != attrAfter || extraAttrBefore != extraAttrAfter
                    || referenceBefore != referenceAfter) {
                dto.setCode(xmlElement.getCode());
                dto.setName(xmlElement.getName());
                dto.setCollectionId(collection.getId());
                // A region code in the XML attaches the element to a version: an explicit version
                // number must name an existing version, otherwise the region's active version is
                // used; an unresolved version gives a null version id.
                if (StringUtils.isNotBlank(xmlElement.getRegionCode())) {
                    RegionVersionDto region = getRegionVersionDto(xmlElement);
                    dto.setRegionVersionId(region == null ? null : region.getId());
                }
                // Attributes and extra attributes are put into the DTO only when they changed, so
                // unchanged parts are not resent.
                if (attrAfter != attrBefore) {
                    dto.setAttributes(attr);
                }
                if (extraAttrBefore != extraAttrAfter) {
                    dto.setExtraAttributes(extraAttr);
                }
                // References are imported after the element is saved because they are attached to
                // the returned element; the delete-unused flag is passed on.
                element = elementService.importCompleteElement(dto, element);
                if (referenceAfter != referenceBefore) {
                    element = elementService.importReferences(references, element, importParameters.isDeleteUnused());
                }
                status.incrementElementsChanged(newElement);
            } else {
                status.incrementElementTheSame();
            }
            // Called for every element, changed or not, before its children are processed.
            importParameters.setProductPath(element);
            // An XML element with children recurses with parameters derived from its code and
            // collection code; one without children has all its stored children deleted when
            // delete-unused is on.
            if (xmlElement.getChildren() != null) {
                importDomain(xmlElement.getChildren().getChildElement(), profile, status, element,
                        importParameters.getParametersForChild(xmlElement.getCode(), xmlElement.getCollectionCode()), listener, howMany,
                        snapshotImport);
            } else {
                deleteUnusedChild(profile, element, importParameters, status);
            }
        }
        // Runs once per level, after all its XML elements have taken their matches out of
        // importParameters.
        deleteUnused(importParameters, status, regionCodeToActiveVersionMapping, snapshotImport);
    }

    /**
     * Takes a matched element out of the deletion candidates. A global element is removed by code
     * and collection; a regional one by code, collection and its version number, and outside
     * snapshot imports, when it lives in a version other than the active one, the active version's
     * entry is removed too. Example: a match in version 2 while 3 is active removes the entries
     * for 2 and 3.
     */
    private void removeFromImportParameters(DomainElement element, ElementImportParameters importParameters,
                                            Map<String, String> regionCodeToActiveVersionMapping, boolean snapshotImport) {
        if (isGlobalElement(element)) {
            importParameters.removeElement(element.getCode(), element.getCollection().getCode());
        } else {
            importParameters.removeElement(element.getCode(), element.getCollection().getCode(), element.getRegionVersion().getNumber());
            String activeVersionNumber = regionCodeToActiveVersionMapping.get(element.getRegionVersion().getRegionCode());
            if (!snapshotImport && !isElementAttachedToActiveVersion(activeVersionNumber, element.getRegionVersion().getNumber())) {
                importParameters.removeElement(element.getCode(), element.getCollection().getCode(), activeVersionNumber);
            }
        }
    }

    /**
     * Plain string equality; two null numbers also count as equal.
     */
    private boolean isElementAttachedToActiveVersion(String activeVersionNumber, String number) {
        return StringUtils.equals(activeVersionNumber, number);
    }

    /**
     * An element without a region version is global.
     */
    private boolean isGlobalElement(DomainElement element) {
        return Objects.isNull(element.getRegionVersion());
    }

    /**
     * Finds the stored element an XML element stands for. Stored candidates with the same code and
     * collection are keyed by version number, global ones by noVersion; an exact key hit wins,
     * otherwise getCurrentActiveElement applies fallbacks. Example: XML in region R1 version 4
     * with stored copies in versions 3 and 4 returns the version-4 copy.
     */
    private DomainElement getCurrentElement(ElementImportParameters importParameters, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        String noRegionVersionIdentifier = "noVersion";
        Map<String, DomainElement> versionToElementMapping = createElementMapping(importParameters, xmlElement, noRegionVersionIdentifier);
        String elementIdentifier = getElementIdentifier(xmlElement, noRegionVersionIdentifier);
        if (versionToElementMapping.containsKey(elementIdentifier)) {
            return versionToElementMapping.get(elementIdentifier);
        }
        return getCurrentActiveElement(xmlElement, noRegionVersionIdentifier, versionToElementMapping);
    }

    /**
     * Collectors.toMap throws IllegalStateException when two candidates share a version number or
     * more than one is global.
     */
    private Map<String, DomainElement> createElementMapping(ElementImportParameters importParameters,
                                                            pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                            String noRegionVersionIdentifier) {
        return importParameters.getElement(xmlElement.getCode(), xmlElement.getCollectionCode()).stream()
                .collect(Collectors.toMap(
                        element -> isGlobalElement(element) ? noRegionVersionIdentifier : element.getRegionVersion().getNumber(),
                        Function.identity()));
    }

    /**
     * A global XML element looks for the noVersion key, a regional one for its own version number.
     */
    private String getElementIdentifier(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, String noRegionVersionIdentifier) {
        return StringUtils.isEmpty(xmlElement.getRegionCode()) ? noRegionVersionIdentifier : xmlElement.getVersionNumber();
    }

    /**
     * Fallbacks after a missed exact match. Global XML with no candidates gives null, a new
     * element. Global XML with candidates: none is global, so all are regional and the one in the
     * active version of the first candidate's region is taken. Regional XML without a version
     * number takes the candidate in its region's active version. Regional XML with a version
     * number no candidate has takes the global candidate, or null.
     */
    private DomainElement getCurrentActiveElement(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement, String noRegionVersionIdentifier,
                                                  Map<String, DomainElement> versionToElementMapping) {
        if (StringUtils.isEmpty(xmlElement.getRegionCode())) {
            if (versionToElementMapping.isEmpty()) {
                return null;
            } else {
                return versionToElementMapping.get(getActiveVersionNumber(getRegionCode(versionToElementMapping)));
            }
        } else if (StringUtils.isEmpty(xmlElement.getVersionNumber())) {
            return versionToElementMapping.get(getActiveVersionNumber(xmlElement.getRegionCode()));
        } else {
            return versionToElementMapping.get(noRegionVersionIdentifier);
        }
    }

    /**
     * Region code of the first regional candidate in the map's iteration order; throws
     * IllegalStateException when none is regional, which the caller's branch rules out since its
     * noVersion lookup already missed.
     */
    private String getRegionCode(Map<String, DomainElement> versionToElementMapping) {
        return versionToElementMapping.entrySet()
                .stream()
                .filter(entry -> Objects.nonNull(entry.getValue().getRegionVersion()))
                .findFirst()
                .map(entry -> entry.getValue().getRegionVersion().getRegionCode())
                .orElseThrow(() -> new IllegalStateException("there are no elements attached to region"));
    }

    private RegionVersionDto getActiveVersion(String regionCode) {
        return regionService.findVersionBy(regionCode);
    }

    /**
     * Number of the region's active version as returned by regionService.findVersionBy; the result
     * is dereferenced directly.
     */
    private String getActiveVersionNumber(String regionCode) {
        return getActiveVersion(regionCode).getNumber();
    }

    /**
     * Called only for a non-blank region code. An explicit version number is looked up as an
     * existing version in the XML element's profile; a blank one falls back to the region's active
     * version.
     */
    private RegionVersionDto getRegionVersionDto(pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement) {
        RegionVersionDto region;
        if (StringUtils.isNotBlank(xmlElement.getVersionNumber())) {
            region = regionService.findExistingVersionBy(xmlElement.getProfile(), xmlElement.getRegionCode(), xmlElement.getVersionNumber());
        } else {
            region = regionService.findVersionBy(xmlElement.getRegionCode());
        }
        return region;
    }

    /**
     * Builds the references to send for an element and records counts. No references on either
     * side gives an empty list; stored references with none in the XML count as modified only when
     * delete-unused is on, and an empty list is returned. Otherwise stored references are keyed by
     * collection id and path, each XML reference becomes a fresh DomainReference, and deletions
     * are counted as stored minus matched. Example: 4 stored, 3 in the XML of which 2 match, gives
     * 2 deleted.
     */
    private List<DomainReference> processReferences(DomainElement element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                    DomainImportStatus status, ElementImportParameters importParameters) {
        if (xmlElement.getReferences() == null && element.getReferences().isEmpty()) {
            return new ArrayList<>();
        } else if (xmlElement.getReferences() == null && !element.getReferences().isEmpty()) {
            status.addElementRefenceModified(importParameters.isDeleteUnused() ? element.getReferences().size() : 0);
            return new ArrayList<>();
        }
        Map<String, DomainReference> elementReferences = new HashMap<>();
        if (element != null) {
            for (DomainReference ref : element.getReferences()) {
                elementReferences.put(ref.getCollection().getId() + "-" + ref.getElementPath(), ref);
            }
        }
        List<DomainReference> result = new ArrayList<>();
        int exist = 0;
        for (Reference xmlRef : xmlElement.getReferences().getReference()) {
            status.incrementElementsReference();
            // The reference collection is resolved relative to the owning element's collection and
            // collection type, not by code alone.
            DomainTypeCollection collection = importParameters.getCollection(xmlElement.getCollectionCode(), xmlElement.getCollectionTypeCode(),
                    xmlRef.getCollectionCode(), xmlRef.getCollectionTypeCode());
            DomainReference ref = elementReferences.get(collection.getId() + "-" + xmlRef.getPath());
            if (ref != null) {
                exist++;
            }
            boolean newRef = ref == null;
            DomainReference fromXML = new DomainReference();
            fromXML.setElementPath(xmlRef.getPath());
            fromXML.setCollection(collection);

            if (newRef || !StringUtils.equals(ref.getElementPath(), fromXML.getElementPath())) {
                status.incrementElementsReferenceChanged(newRef);
            } else {
                status.incrementElementReferenceTheSame();
            }

            result.add(fromXML);
        }
        if (importParameters.isDeleteUnused() && !elementReferences.isEmpty()) {
            status.addDeletedElementsReference(elementReferences.size() - exist);
        }
        return result;
    }

    /**
     * Stored children of parent, or the top-level elements when parent is null, filtered by work
     * session and by all region versions of the logged-in user's profile. For a non-head copy with
     * a positive copyFromId, the children of the source element are added, so they too are matched
     * or deleted.
     */
    protected List<DomainElement> findAllChildren(DomainProfile profile, DomainElement parent) {
        String currentProfileCode = LoginHelper.getCurrentProfileCode();
        List<DomainElement> result = deDao.findChildrenEntityOf(profile.getCode(), parent == null ? null : parent.getId(), getSessionToCondition(),
                regionService.getAllVersions(currentProfileCode));
        if (parent != null && !parent.isHead() && parent.getCopyFromId() != null && parent.getCopyFromId() > 0) {
            result.addAll(deDao.findChildrenEntityOf(profile.getCode(), parent.getCopyFromId(), getSessionToCondition(),
                    regionService.getAllVersions(currentProfileCode)));
        }
        return result;
    }

    /**
     * Deletes every stored child of an element whose XML has no children, only with delete-unused
     * on. Descendants are counted before removal, passing copyFromId only for a non-head element.
     */
    protected void deleteUnusedChild(DomainProfile profile, DomainElement element, ElementImportParameters importParameters,
                                     DomainImportStatus status) {
        if (!importParameters.isDeleteUnused()) {
            return;
        }
        for (DomainElement childInDB : findAllChildren(profile, element)) {
            status.incrementElementDeleted(
                    elementService.countAllDescendant(childInDB.getId(), childInDB.isHead() ? null : childInDB.getCopyFromId()));
            elementService.remove(deConverter.toCompleteDto(childInDB));
        }
    }

    /**
     * Deletes the stored elements of one level that no XML element matched. Outside snapshot
     * imports it skips regional elements not in their region's active version, and, for a
     * single-product XML, elements outside the imported product; a snapshot import deletes every
     * leftover.
     */
    private void deleteUnused(ElementImportParameters importParameters, DomainImportStatus status,
                              Map<String, String> regionCodeToActiveVersionMapping, boolean snapshotImport) {
        if (importParameters.isDeleteUnused()) {
            for (DomainElement elementToDelete : importParameters.getElementsToDelete()) {
                if (!snapshotImport && !isGlobalOrAttachedToActiveVersion(regionCodeToActiveVersionMapping, elementToDelete)) {
                    continue;
                }
                if (!snapshotImport && importParameters.isOneProduct() && !importParameters.isChildOfImportedProduct(elementToDelete)) {
                    continue;
                }
                status.incrementElementDeleted(
                        elementService.countAllDescendant(elementToDelete.getId(), elementToDelete.isHead() ? null : elementToDelete.getCopyFromId()));
                elementService.remove(deConverter.toCompleteDto(elementToDelete));
            }
        }
    }

    /**
     * Short-circuit: the region version is dereferenced only for regional elements.
     */
    private boolean isGlobalOrAttachedToActiveVersion(Map<String, String> regionCodeToActiveVersionMapping, DomainElement elementToDelete) {
        return isGlobalElement(elementToDelete)
                || isElementAttachedToActiveVersion(regionCodeToActiveVersionMapping.get(elementToDelete.getRegionVersion().getRegionCode()),
                elementToDelete.getRegionVersion().getNumber());
    }

    /**
     * Builds the extra-attribute DTOs for an element. Stored extras with none in the XML are
     * counted as modified regardless of delete-unused, and an empty list is returned. Otherwise
     * stored extras are keyed by code, existing ones keep their id, and deletions are counted as
     * stored minus matched, again without checking delete-unused.
     */
    private List<DomainElementExtraAttrDto> processExtraAttr(DomainElement element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                             DomainImportStatus status) {
        if (xmlElement.getDomainExtraAttrs() == null && element.getExtraAttributes().isEmpty()) {
            return new ArrayList<>();
        } else if (xmlElement.getDomainExtraAttrs() == null && !element.getExtraAttributes().isEmpty()) {
            status.addElementExtraAttrModified(element.getExtraAttributes().size());
            return new ArrayList<>();
        }

        Map<String, DomainElementExtraAttr> elementAttributes = new HashMap<>();
        for (DomainElementExtraAttr attr : element.getExtraAttributes()) {
            elementAttributes.put(attr.getCode(), attr);
        }


        List<DomainElementExtraAttrDto> result = new ArrayList<>();
        int exist = 0;
        for (DomainExtraAttribute xmlAttr : xmlElement.getDomainExtraAttrs().getDomainExtraAttr()) {
            status.incrementElementExtraAttr();
            DomainElementExtraAttr attr = elementAttributes.get(xmlAttr.getCode());
            if (attr != null) {
                exist++;
            }
            boolean newAttr = attr == null;
            if (newAttr || !DomainComparator.isEquals(attr, xmlAttr)) {
                status.incrementElementsExtraAttrChanged(newAttr);
            } else {
                status.incrementElementExtraAttrTheSame();
            }
            DomainElementExtraAttrDto dto = new DomainElementExtraAttrDto(xmlAttr.getCode());
            if (!newAttr) {
                dto.setId(attr.getId());
            }
            dto.setName(xmlAttr.getName());
            dto.setType(xmlAttr.getAttrType());

            // The value goes to one of three DTO slots by ref type: PARAMETER and FUNCTION
            // cascade, anything else, including a null ref type, is a literal.
            String attrBody = xmlAttr.getAttrValue();
            AttributeValueType attrType = xmlAttr.getRefType();
            if (attrType == AttributeValueType.PARAMETER) {
                dto.setCascadeToParameter(attrBody);
            } else if (attrType == AttributeValueType.FUNCTION) {
                dto.setCascadeToFunction(attrBody);
            } else {
                dto.setLiteral(attrBody);
            }

            result.add(dto);
        }
        if (!elementAttributes.isEmpty()) {
            status.addDeletedElementsExtraAttr(elementAttributes.size() - exist);
        }
        return result;
    }

    /**
     * Builds attribute DTOs for an element. Stored attributes are keyed by their type attribute
     * code. The DTO id is the type attribute's id, resolved through importParameters, not the id
     * of the stored element attribute.
     */
    private List<DomainElementAttributeDto> processAttributes(DomainElement element, pl.dormezo.mpp.imports.xml.domain.DomainElement xmlElement,
                                                              DomainImportStatus status, ElementImportParameters importParameters) {
        if (xmlElement.getDomainAttributes() == null && element.getAttributes().isEmpty()) {
            return new ArrayList<>();
        } else if (xmlElement.getDomainAttributes() == null && !element.getAttributes().isEmpty()) {
            status.addElementAttributesModified(element.getAttributes().size());
            return new ArrayList<>();
        }
        Map<String, DomainElementAttribute> elementAttributes = new HashMap<>();
        if (element != null) {
            for (DomainElementAttribute attr : element.getAttributes()) {
                elementAttributes.put(attr.getTypeAttribute().getCode(), attr);
            }
        }
        List<DomainElementAttributeDto> result = new ArrayList<>();
        int exist = 0;
        for (DomainAttribute xmlAttr : xmlElement.getDomainAttributes().getDomainAttribute()) {
            status.incrementElementAttribute();
            DomainElementAttribute attr = elementAttributes.get(xmlAttr.getAttributeCode());
            if (attr != null) {
                exist++;
            }
            DomainTypeAttribute typeAttr = importParameters.getTypeAttribute(xmlAttr.getAttributeCode());

            boolean newAttr = attr == null;
            if (newAttr || !DomainComparator.isEquals(attr, xmlAttr)) {
                status.incrementElementsAttributeChanged(newAttr);
            } else {
                status.incrementElementAttributeTheSame();
            }
            DomainElementAttributeDto dto = new DomainElementAttributeDto();
            dto.setId(typeAttr.getId());
            // The value is encoded with a prefix by ref type: a parameter named rate becomes $p
            // rate, a function gets $f before its name, a literal stays as given; other ref types
            // leave the value unset.
            switch (xmlAttr.getRefType()) {
                case LITERAL:
                    dto.setValue(xmlAttr.getRefName());
                    break;
                case PARAMETER:
                    dto.setValue("$p " + xmlAttr.getRefName());
                    break;
                case FUNCTION:
                    dto.setValue("$f " + xmlAttr.getRefName());
                    break;
                default:
                    break;
            }
            result.add(dto);
        }
        // Deleted count is stored minus matched: 3 stored, 2 of them in the XML, gives 1.
        if (!elementAttributes.isEmpty()) {
            status.addDeletedElementsAttributes(elementAttributes.size() - exist);
        }
        return result;
    }

    /**
     * Applies XML types to the profile and returns ids of stored type attributes left unused.
     * Existing types are indexed by code; each XML type is created or updated, and its map entry
     * is replaced with the saved, or in a dry run unsaved, instance so later steps reference it.
     * Collections are handled in a second pass so a collection can name as its item type any type
     * of the import, including one defined later in the XML.
     */
    private List<Integer> importTypes(List<pl.dormezo.mpp.imports.xml.domain.DomainType> domainTypes, DomainProfile profile, DomainImportStatus status,
                                      ProgressListener listener, int howMany) {
        Map<String, pl.dormezo.mpp.domain.objects.DomainType> types = new HashMap<>();
        for (pl.dormezo.mpp.domain.objects.DomainType type : dtDao.findAllEntityByProfile(profile.getCode())) {
            types.put(type.getCode(), type);
        }
        List<String> inImport = new ArrayList<>();
        List<Integer> attributesToRemove = new ArrayList<>();
        for (DomainType xmlType : domainTypes) {
            inImport.add(xmlType.getCode());
            // Progress is reported only when saving, so the dry run stays silent.
            if (status.isSaveMode() && listener != null) {
                listener.nextFile(xmlType.getCode(), howMany);
            }
            status.incrementType();
            pl.dormezo.mpp.domain.objects.DomainType type = types.get(xmlType.getCode());
            boolean newType = false;
            if (type == null) {
                type = new pl.dormezo.mpp.domain.objects.DomainType();
                newType = true;
            }
            // Fields are overwritten and the type saved only when DomainComparator sees a
            // difference; otherwise the type is counted as the same.
            if (!DomainComparator.isEquals(type, xmlType)) {
                type.setCode(xmlType.getCode());
                type.setName(xmlType.getName());
                type.setProfile(profile);
                type.setRootType(xmlType.isRootType());
                updateNature(xmlType, type);
                saveIfNotValidation(status, types, xmlType, type);
                status.addMessage(Messages.message("domain.import.typeScope"), xmlType.getCode());
                status.incrementTypeChanged(newType);
            } else {
                status.incrementTypeTheSame();
            }
            // Reads the type back from the map so a just-saved new type is used.
            List<Integer> toRemove = importAttributes(xmlType, types.get(xmlType.getCode()), status);
            if (!toRemove.isEmpty()) {
                attributesToRemove.addAll(toRemove);
            }
        }
        for (DomainType xmlType : domainTypes) {
            importTypeCollection(xmlType, types.get(xmlType.getCode()), status, types);
        }
        // In a dry run, also collects attributes of stored types that the XML omits.
        addRemovedAttributeNotImported(status, types, inImport, attributesToRemove);
        return attributesToRemove;
    }

    /**
     * Dry-run only: every non-archived attribute of a stored type whose code is absent from the
     * XML is added to the unused list.
     */
    private void addRemovedAttributeNotImported(DomainImportStatus status, Map<String, pl.dormezo.mpp.domain.objects.DomainType> types,
                                                List<String> inImport, List<Integer> attributesToRemove) {
        if (status.isSaveMode()) {
            return;
        }
        for (Map.Entry<String, pl.dormezo.mpp.domain.objects.DomainType> type : types.entrySet()) {
            if (inImport.contains(type.getKey())) {
                continue;
            }
            for (DomainTypeAttribute attr : type.getValue().getAttributes()) {
                if (!attr.isArchive()) {
                    attributesToRemove.add(attr.getId());
                }
            }
        }
    }

    /**
     * Save mode stores the type and keeps the instance returned by save in the map; validation
     * mode keeps the modified, unsaved instance so the rest of the dry run can still find it.
     */
    protected void saveIfNotValidation(DomainImportStatus status, Map<String, pl.dormezo.mpp.domain.objects.DomainType> types,
                                       pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, pl.dormezo.mpp.domain.objects.DomainType type) {
        if (status.isSaveMode()) {
            pl.dormezo.mpp.domain.objects.DomainType saved = dtDao.save(type);
            types.put(xmlType.getCode(), saved);
        } else {
            types.put(xmlType.getCode(), type);
        }
    }

    /**
     * Mapped by constant name; a missing nature in the XML keeps the stored nature.
     */
    protected void updateNature(pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, pl.dormezo.mpp.domain.objects.DomainType type) {
        if (xmlType.getTypeNature() != null) {
            type.setTypeNature(TypeNature.valueOf(xmlType.getTypeNature().name()));
        }
    }

    /**
     * Imports one type's attributes and returns the ids of its non-archived stored attributes the
     * XML does not list. Archived attributes are ignored entirely, so an XML attribute with an
     * archived attribute's code is not matched and a new attribute is created.
     */
    private List<Integer> importAttributes(pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, pl.dormezo.mpp.domain.objects.DomainType domainType,
                                           DomainImportStatus status) {
        Map<String, DomainTypeAttribute> attributes = new HashMap<>();
        Map<String, Integer> attrOrder = new HashMap<>();
        List<Integer> attributesNotInUse = new ArrayList<>();
        for (DomainTypeAttribute attribute : domainType.getAttributes()) {
            if (attribute.isArchive())
                continue;
            // Remembers the group order of the first non-archived attribute seen per group name,
            // with null treated as empty, so attributes without their own group order can join an
            // existing group's position.
            if (!attrOrder.containsKey(attribute.getGroupName() == null ? "" : attribute.getGroupName())) {
                attrOrder.put(attribute.getGroupName() == null ? "" : attribute.getGroupName(), attribute.getGroupOrder());
            }
            attributes.put(attribute.getCode(), attribute);
            attributesNotInUse.add(attribute.getId());
        }
        // Without attributes in the XML every stored non-archived attribute is reported as unused.
        if (xmlType.getTypeAttributes() == null)
            return attributesNotInUse;
        for (pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr : xmlType.getTypeAttributes().getTypeAttribute()) {
            status.incrementTypeAttribute();
            DomainTypeAttribute attribute = attributes.get(xmlAttr.getCode());
            boolean newAttribute = false;
            if (attribute == null) {
                attribute = new DomainTypeAttribute();
                attribute.setType(domainType);
                newAttribute = true;
            } else {
                // The cast selects remove(Object), removing by value; remove(int) would remove by
                // index.
                attributesNotInUse.remove((Integer) attribute.getId());
            }
            if (!DomainComparator.isEquals(attribute, xmlAttr)) {
                attribute.setCode(xmlAttr.getCode());
                attribute.setName(xmlAttr.getName());
                Integer groupOrder = attrOrder.get(xmlAttr.getGroupName() == null ? "" : xmlAttr.getGroupName());
                setOrder(xmlAttr, attribute, groupOrder);
                // Attribute type is mapped from the XML constant name lowercased, so DtaType's
                // constants must be in lower case.
                attribute.setAttrtype(DtaType.valueOf(xmlAttr.getAttributeType().name().toLowerCase()));
                // A blank default ref name is stored as null.
                attribute.setDefaultRefName(StringUtils.stripToNull(xmlAttr.getDefaultRefName()));
                setDefaultValue(xmlAttr, attribute);
                attribute.setGroupName(xmlAttr.getGroupName());
                saveIfNotValidation(status, attribute);
                status.addMessage(Messages.message("domain.import.typeScope"), xmlAttr.getCode());
                status.incrementTypeAttributeChanged(newAttribute);
            } else {
                status.incrementTypeAttributeTheSame();
            }
        }
        return attributesNotInUse;
    }

    private void saveIfNotValidation(DomainImportStatus status, DomainTypeAttribute attribute) {
        if (status.isSaveMode()) {
            dtaDao.save(attribute);
        }
    }

    /**
     * The default ref type follows the XML exactly, so a missing one clears the stored value.
     */
    private void setDefaultValue(pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr, DomainTypeAttribute attribute) {
        if (xmlAttr.getDefaultRefType() != null) {
            attribute.setDefaultRefType(DomainObjectTypeAttributeValueType.valueOf(xmlAttr.getDefaultRefType().name()));
        } else {
            attribute.setDefaultRefType(null);
        }
    }

    /**
     * Item order is overwritten only when the XML gives one. A given group order always wins;
     * without it, only an attribute with id 0 takes the group's known order. Example: group Main
     * stored at order 2 and an attribute with id 0 in Main without a group order gets 2.
     */
    private void setOrder(pl.dormezo.mpp.imports.xml.domain.DomainTypeAttribute xmlAttr, DomainTypeAttribute attribute, Integer groupOrder) {
        if (xmlAttr.getOrder() != null) {
            attribute.setAttrOrder(xmlAttr.getOrder().intValue());
        }
        if (xmlAttr.getGroupOrder() != null) {
            attribute.setGroupOrder(xmlAttr.getGroupOrder().intValue());
        } else {
            if (attribute.getId() == 0 && groupOrder != null) {
                attribute.setGroupOrder(groupOrder);
            }
        }
    }

    /**
     * Creates or updates the collections an XML type declares, matched by code among the type's
     * stored sub-collections. An XML type without collections changes nothing, and stored
     * collections the XML omits are not removed. The item type is looked up by code in the
     * imported type map; an unknown code yields null.
     */
    private void importTypeCollection(pl.dormezo.mpp.imports.xml.domain.DomainType xmlType, pl.dormezo.mpp.domain.objects.DomainType domainType,
                                      DomainImportStatus status, Map<String, pl.dormezo.mpp.domain.objects.DomainType> types) {
        if (xmlType.getTypeCollections() == null) {
            return;
        }
        Map<String, DomainTypeCollection> collections = new HashMap<>();
        for (DomainTypeCollection collection : domainType.getSubTypes()) {
            collections.put(collection.getCode(), collection);
        }
        for (pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCollection : xmlType.getTypeCollections().getTypeCollection()) {
            status.incrementTypeCollection();
            DomainTypeCollection collection = collections.get(xmlCollection.getCode());
            boolean newCollection = false;
            if (collection == null) {
                collection = new DomainTypeCollection();
                collection.setType(domainType);
                newCollection = true;
            }
            if (!DomainComparator.isEquals(collection, xmlCollection)) {
                collection.setCode(xmlCollection.getCode());
                collection.setName(xmlCollection.getName());
                collection.setVisible(xmlCollection.isVisible());
                collection.setMultiple(xmlCollection.isMultiple());
                collection.setCollectionType(types.get(xmlCollection.getCollectionTypeCode()));
                setOrder(xmlCollection, collection);
                saveIfNotValidation(collection, status);
                status.addMessage(Messages.message("domain.import.subtypeScope"), xmlCollection.getCode());
                status.incrementTypeCollectionChanged(newCollection);
            } else {
                status.incrementTypeCollectionTheSame();
            }
        }
    }

    /**
     * Written only in save mode; in a dry run the collection is only counted.
     */
    private void saveIfNotValidation(DomainTypeCollection collection, DomainImportStatus status) {
        if (status.isSaveMode()) {
            dtcDao.save(collection);
        }
    }

    /**
     * Keeps the stored order when the XML has none.
     */
    private void setOrder(pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection xmlCollection, DomainTypeCollection collection) {
        if (xmlCollection.getOrder() != null) {
            collection.setCollOrder(xmlCollection.getOrder().intValue());
        }
    }

    /**
     * Paths start empty at parentType; each call builds a new graph and so a new map.
     */
    private Map<String, DomainTypeCollection> getTypesCollectionByPath(pl.dormezo.mpp.domain.objects.DomainType parentType,
                                                                       List<DomainTypeCollection> allCollections) {
        DomainCollectionGraph graph = new DomainCollectionGraph(allCollections);
        return graph.collectDomainTypeCollectionByPath(parentType.getId(), "");
    }

    /**
     * An empty or null profile code falls back to the logged-in user's profile.
     */
    @Override
    public List<String> getRegionCodes(String profileCode) {
        String effectiveProfile = StringUtils.defaultIfEmpty(profileCode, LoginHelper.getCurrentProfileCode());
        return regionService.getAllRegions(effectiveProfile).stream().map(RegionDto::getCode).collect(Collectors.toList());
    }

    /**
     * Dry run of the type import only: save mode off and a read-only transaction, so the returned
     * status holds the counts and messages of what an import would change. Elements are not
     * examined.
     */
    @Override
    @Transactional(readOnly = true)
    public AbstractImportStatus validateDefinition(DomainDefinition domainDefinition, String profileCode) {
        String effectiveProfile = StringUtils.defaultIfEmpty(profileCode, LoginHelper.getCurrentProfileCode());
        DomainProfile profile = dpDao.findOne(effectiveProfile);
        DomainImportStatus status = new DomainImportStatus();
        status.setSaveMode(false);
        importTypes(domainDefinition.getDomainTypes().getDomainType(), profile, status, null, 0);
        return status;
    }

    /**
     * Root type code of the profile, or null when it has none; the profile falls back as in
     * getRegionCodes.
     */
    @Override
    public String getCurrentRootTypeCode(String profileCode) {
        String effectiveProfile = StringUtils.defaultIfEmpty(profileCode, LoginHelper.getCurrentProfileCode());
        pl.dormezo.mpp.domain.objects.DomainType root = dtDao.findRoot(effectiveProfile);
        if (root != null) {
            return root.getCode();
        }
        return null;
    }

    /**
     * Walks the type-to-collection graph depth first to give every reachable collection a path.
     * Each collection leads from its declaring type to its item type. Cycles are cut with a stack
     * of item type ids on the current path; a collection that would re-enter such a type is still
     * recorded under its path but not expanded.
     */
    private class DomainCollectionGraph {
        /**
         * Declaring type id to the collections declared on it, in list order.
         */
        Multimap<Integer, DomainTypeCollection> adjacency = ArrayListMultimap.create();
        /**
         * Result accumulated across the walk; a second call on the same instance adds to it, and
         * equal paths overwrite earlier entries.
         */
        Map<String, DomainTypeCollection> collectionByPath = new HashMap<>();

        DomainCollectionGraph(List<DomainTypeCollection> collections) {
            for (DomainTypeCollection collection : collections) {
                adjacency.put(collection.getType().getId(), collection);
            }
        }

        /**
         * Starts the walk with an empty stack; the start type id itself is not pushed, so a
         * collection typed as the start type is expanded once before the repeat is caught.
         */
        public Map<String, DomainTypeCollection> collectDomainTypeCollectionByPath(Integer rootId, String parentPath) {
            collectDomainTypeCollectionByPathDFS(rootId, parentPath, new ArrayDeque<>());
            return collectionByPath;
        }

        /**
         * The stack holds only the ids on the current path: pushed before the recursive call and
         * popped after, so a type reached through two different branches is visited in both, and
         * only a type repeating on one path is stopped.
         */
        private void collectDomainTypeCollectionByPathDFS(Integer parentNodeId, String parentPath, Deque<Integer> visitedStack) {
            Collection<DomainTypeCollection> children = adjacency.get(parentNodeId);
            if (hasNoChildren(children)) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("returning because of empty children list, parentNodeId: {}, path:{}", parentNodeId, parentPath);
                return;
            }
            for (DomainTypeCollection child : children) {
                int childCollectionTypeId = child.getCollectionType().getId();
                int parentTypeId = child.getType().getId();
                String childCollectionCode = child.getCode();
                String parentTypeCode = child.getType().getCode();
                String path = buildPath(child.getCode(), child.getCollectionType().getCode(), parentPath);
                // Repeat on the current path, e.g. type A holding a collection of A: the path is
                // recorded and the recursion stops here.
                if (visitedStack.contains(childCollectionTypeId)) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("collection: {},with id: {}(parent:{}, par_id:{}) is already on stack(domain cycle or type has has collection typed same as itself)",
                            childCollectionCode, childCollectionTypeId, parentTypeCode, parentTypeId);
                    collectionByPath.put(path, child);
                    continue;
                }
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("adding  path:{}, collection:{}, with id: {}, parent:{}, with id:{}", path,
                        childCollectionCode, childCollectionTypeId, parentTypeCode, parentTypeId);
                visitedStack.addFirst(childCollectionTypeId);
                collectionByPath.put(path, child);
                collectDomainTypeCollectionByPathDFS(childCollectionTypeId, path, visitedStack);
                visitedStack.removeFirst();
            }
        }

        /**
         * Appends this collection's segment from CollectionPathBuilder to the parent's path, so a
         * path is the concatenation of segments from the start type down.
         */
        private String buildPath(String code, String collectionTypeCode, String parentPath) {
            return parentPath + CollectionPathBuilder.getCollectionPath(code, collectionTypeCode);
        }

        /**
         * A type with no declared collections ends this branch.
         */
        private boolean hasNoChildren(Collection<DomainTypeCollection> children) {
            return children == null || children.isEmpty();
        }
    }
}
