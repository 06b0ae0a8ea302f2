/*
 * Turns the rows read by DomainCacheJdbcDao into MpTreeDomain trees. loadHead and loadSession both
 * go through build, which takes these steps in order: load the profile's collections, choose the
 * element rows that count, create elements with their values, hang each under its parent, drop
 * what does not reach the root, and only then resolve references by path. The
 * EffectiveVersionResolver decides which region version each published row must carry.
 * reloadElement and getTypeForElement reuse the same row-to-object helpers for a single element or
 * collection. Apart from the attribute value provider, no state is kept between calls, and each
 * build queries the database afresh.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao.AttributeDefinitionRow;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao.CollectionRow;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao.DomainRows;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao.ElementRow;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao.ReferenceRow;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao.ValueRow;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionConfiguration;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.model.HyperonAttributeDefinition;
import pl.dormezo.hyperon.runtime.model.HyperonAttributeDefinitionImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.hyperon.runtime.model.MpDomainAttributeDto.RawType;
import pl.dormezo.hyperon.runtime.model.MpRegionCached;
import pl.dormezo.hyperon.runtime.model.MpTreeDomain;

/**
 * Builds the cached trees of a profile's domain from the database.
 * <p>
 * The published tree holds the published elements of the regions' active versions and of no
 * region. A user's tree holds those of the versions in effect for the user, with the copies of the
 * user's open work session in place of the elements they were copied from (a deleting copy only
 * removes its element). The root element has no id, code nor collection. Elements whose parent is not in the tree are left out; a reference to a
 * path that leads to no element marks the tree invalid.
 */
public class MpDomainCacheProvider {

    private static final Logger LOG = LoggerFactory.getLogger(MpDomainCacheProvider.class);

    private final DomainCacheJdbcDao dao;

    private final EffectiveVersionResolver versionResolver;

    /**
     * Volatile, so a provider set on one thread is seen by builds running on others. Each
     * attribute takes the provider current when it is created, so trees built before a change keep
     * the earlier one.
     */
    private volatile AttributeValueProvider attributeValueProvider;

    public MpDomainCacheProvider(DomainCacheJdbcDao dao, EffectiveVersionResolver versionResolver) {
        this.dao = dao;
        this.versionResolver = versionResolver;
    }

    /**
     * Sets what evaluates the attributes of the elements loaded from now on.
     */
    public void setAttributeValueProvider(AttributeValueProvider attributeValueProvider) {
        this.attributeValueProvider = attributeValueProvider;
    }

    /**
     * @return the published tree, or null when the profile has no domain model
     */
    public MpTreeDomain loadHead(String profileCode) {
        // With no user and no configuration, the resolver falls through to each region's active
        // version, and no session id is passed to findElements.
        return build(profileCode, null, null, null);
    }

    /**
     * @param configuration versions to use in place of the user's effective ones; may be null
     * @return the user's tree, or null when the profile has no domain model
     */
    public MpTreeDomain loadSession(String profileCode, String user, EffectiveVersionConfiguration configuration) {
        // The open session id is looked up first and handed to findElements, so the session's rows
        // can be read with the published ones. The user name reaches the resolver, so the user's
        // region choices take part.
        return build(profileCode, user, dao.findOpenSessionId(user), configuration);
    }

    /**
     * @return the collection of the element, or null when the element or its collection is unknown
     */
    public HyperonDomainObjectType getTypeForElement(String profileCode, int elementId) {
        // Each call loads a fresh set of collections, so the returned type is a new object, not
        // the one held by any cached tree. An element with no collection id yields null without
        // that query.
        Integer collectionId = dao.findCollectionId(elementId);
        return collectionId == null ? null : loadCollections(profileCode).get(collectionId);
    }

    /**
     * Builds the element of the id anew, with its values, and its references resolved in the
     * tree; it is not attached to a parent.
     *
     * @return the element, or null when it no longer exists or is deleted
     */
    public HyperonDomainObject reloadElement(String path, int elementId, HyperonDomainObjectType type, MpTreeDomain tree,
                                             String profileCode, String user) {
        DomainRows rows = dao.findElement(elementId);
        // Only the first row stands for the element, and an archived first row means it was
        // deleted. A null type also yields null, because the collection is needed to read the
        // definitions.
        if (rows.getElements().isEmpty() || rows.getElements().get(0).isArchive() || type == null) {
            LOG.debug("element {} at {} of {} ({}) is gone", elementId, path, profileCode, user);
            return null;
        }
        HyperonDomainObjectTypeImpl collection = (HyperonDomainObjectTypeImpl) type;
        // Only the definitions of the element's own collection are indexed, so addValues drops a
        // value of any other definition.
        Map<Integer, HyperonAttributeDefinitionImpl> definitions = new HashMap<>();
        for (HyperonAttributeDefinition definition : collection.getAttributeDefinitions()) {
            definitions.put(((HyperonAttributeDefinitionImpl) definition).getId(), (HyperonAttributeDefinitionImpl) definition);
        }
        HyperonDomainObjectImpl element = element(rows.getElements().get(0), collection);
        // The map holds just this element, so any value or reference row belonging to another
        // element is skipped by addValues and addReferences.
        Map<Integer, HyperonDomainObjectImpl> elements = new HashMap<>();
        elements.put(element.getId(), element);
        addValues(rows, elements, definitions);
        // References are matched by their collection. Only the element's collection and its child
        // types are known here, so a reference row through any other collection is skipped.
        Map<Integer, HyperonDomainObjectTypeImpl> collections = new HashMap<>();
        collections.put(collection.getId(), collection);
        for (HyperonDomainObjectType child : collection.getChildrenTypes()) {
            collections.put(((HyperonDomainObjectTypeImpl) child).getId(), (HyperonDomainObjectTypeImpl) child);
        }
        // Referenced paths are resolved in the tree passed in, so a missing target marks that tree
        // invalid.
        addReferences(rows.getReferences(), elements, collections, tree);
        return element;
    }

    private MpTreeDomain build(String profileCode, String user, Integer sessionId, EffectiveVersionConfiguration configuration) {
        Map<Integer, HyperonDomainObjectTypeImpl> collections = loadCollections(profileCode);
        if (collections.isEmpty()) {
            return null;
        }
        HyperonDomainObjectImpl root = new HyperonDomainObjectImpl();
        root.setHead(true);
        root.setRegion(new MpRegionCached());
        MpTreeDomain tree = new MpTreeDomain(profileCode, root);
        collections.values().forEach(tree::addType);

        DomainRows rows = dao.findElements(profileCode, sessionId);
        Map<String, String> versions = new HashMap<>();
        Map<Integer, ElementRow> included = new LinkedHashMap<>();
        // Published rows: a row with no region always counts, and a row with a region counts only
        // when its version number equals the version in effect. For example, with MOTOR in effect
        // at 2, rows MOTOR/1 and MOTOR/2 give only MOTOR/2. computeIfAbsent asks the resolver once
        // per region. When the resolver returns null, nothing is stored, every row of that region
        // is left out, and the resolver is asked again for the next such row.
        for (ElementRow row : rows.getElements()) {
            if (row.isHead() && (row.getRegionCode() == null || row.getVersionNumber().equals(versions.computeIfAbsent(
                    row.getRegionCode(), region -> versionResolver.getVersion(profileCode, region, user, configuration))))) {
                included.put(row.getId(), row);
            }
        }
        Map<Integer, Integer> copies = new HashMap<>();
        // Session rows are handled after every published row is chosen, so a copy removes its
        // source whatever the row order. A copy takes its source's place. An archived copy only
        // removes the source, deleting it from the user's view. A session row without a source is
        // a new element. Session rows are not checked against region versions. copies maps each
        // source id to its copy id for attach.
        for (ElementRow row : rows.getElements()) {
            if (!row.isHead()) {
                if (row.getCopyFromId() != null) {
                    included.remove(row.getCopyFromId());
                    copies.put(row.getCopyFromId(), row.getId());
                }
                if (!row.isArchive()) {
                    included.put(row.getId(), row);
                }
            }
        }

        Map<Integer, HyperonAttributeDefinitionImpl> definitions = definitionsById(collections);
        Map<Integer, HyperonDomainObjectImpl> elements = new LinkedHashMap<>();
        // A row whose collection is not in the profile's model gets no element. Its values are
        // then skipped, and its children find no parent and are pruned.
        for (ElementRow row : included.values()) {
            HyperonDomainObjectTypeImpl collection = collections.get(row.getCollectionId());
            if (collection != null) {
                elements.put(row.getId(), element(row, collection));
            }
        }
        addValues(rows, elements, definitions);
        // Elements are attached in row order.
        for (HyperonDomainObjectImpl element : new ArrayList<>(elements.values())) {
            attach(element, elements, copies, root);
        }
        // An element whose parent was left out, deleted or never loaded is not linked to the root.
        // It is removed here, and so is every descendant, since their chains stop at it. Their
        // values go with them.
        elements.values().removeIf(e -> !reachesRoot(e, root));
        // Must come last, because references resolve paths through the tree assembled above.
        addReferences(rows.getReferences(), elements, collections, tree);
        return tree;
    }

    private static void attach(HyperonDomainObjectImpl element, Map<Integer, HyperonDomainObjectImpl> elements,
                               Map<Integer, Integer> copies, HyperonDomainObjectImpl root) {
        // A null parent id marks a top-level element, hung under the root. When the parent id
        // names a replaced published element, it is redirected to the session copy, so children of
        // an edited element hang under the copy. An element whose parent is absent stays
        // unattached.
        Integer parentId = element.getParentId();
        if (parentId == null) {
            root.addChild(element);
            return;
        }
        HyperonDomainObjectImpl parent = elements.get(copies.getOrDefault(parentId, parentId));
        if (parent != null) {
            parent.addChild(element);
        }
    }

    /**
     * Walks parent links upward until it meets the root. The 10 000-step cap ends the walk on a
     * cycle, for example A under B and B under A; such a cycle never meets the root and counts as
     * unreachable. So does any chain deeper than the cap.
     */
    private static boolean reachesRoot(HyperonDomainObjectImpl element, HyperonDomainObjectImpl root) {
        HyperonDomainObjectImpl current = element;
        for (int depth = 0; current != null && depth < 10_000; depth++) {
            if (current == root) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Definitions are first grouped by the type id they belong to. Collections are then keyed by
     * collection id and grouped by owner type id.
     */
    private Map<Integer, HyperonDomainObjectTypeImpl> loadCollections(String profileCode) {
        List<CollectionRow> rows = dao.findCollections(profileCode);
        Map<Integer, List<HyperonAttributeDefinition>> definitionsByType = new HashMap<>();
        for (AttributeDefinitionRow row : dao.findAttributeDefinitions(profileCode)) {
            HyperonAttributeDefinitionImpl definition = new HyperonAttributeDefinitionImpl();
            definition.setId(row.getId());
            definition.setCode(row.getCode());
            definition.setName(row.getName());
            definition.setGroupName(row.getGroupName());
            definition.setOrder(row.getOrder());
            definition.setGroupOrder(row.getGroupOrder());
            // A blank default reference type leaves the default type null, not LITERAL.
            definition.setDefaultType(rawType(row.getDefaultRefType(), null));
            definition.setDefaultValue(row.getDefaultRefName());
            definitionsByType.computeIfAbsent(row.getTypeId(), k -> new ArrayList<>()).add(definition);
        }
        Map<Integer, HyperonDomainObjectTypeImpl> collections = new LinkedHashMap<>();
        Map<Integer, List<HyperonDomainObjectType>> byOwnerType = new HashMap<>();
        for (CollectionRow row : rows) {
            HyperonDomainObjectTypeImpl collection = new HyperonDomainObjectTypeImpl();
            collection.setId(row.getId());
            collection.setCode(row.getCode());
            collection.setName(row.getName());
            collection.setTypeCode(row.getTypeCode());
            collection.setTypeNature(row.getTypeNature());
            collection.setParentTypeCode(row.getOwnerTypeCode());
            collection.setRootCollection(row.isOwnerRoot());
            collection.setOrder(row.getOrder());
            collection.setMultiple(row.isMultiple());
            collection.setVisible(row.isVisible());
            collection.setAttributeDefinitions(definitionsByType.getOrDefault(row.getTypeId(), new ArrayList<>()));
            collections.put(row.getId(), collection);
            byOwnerType.computeIfAbsent(row.getOwnerTypeId(), k -> new ArrayList<>()).add(collection);
        }
        // Runs as a second pass because an owner can come before the collections it owns in row
        // order. Each collection gets, as children, the collections whose owner type is its own
        // type. For example, a collection of type RISK gets every collection owned by RISK.
        // Collections of the same type share that one list when it is not empty.
        for (CollectionRow row : rows) {
            collections.get(row.getId()).setChildrenTypes(byOwnerType.getOrDefault(row.getTypeId(), new ArrayList<>()));
        }
        return collections;
    }

    /**
     * Indexes every definition of every collection by id, so value rows can be matched to them.
     * When two collections hold the same id, the one iterated later wins.
     */
    private static Map<Integer, HyperonAttributeDefinitionImpl> definitionsById(Map<Integer, HyperonDomainObjectTypeImpl> collections) {
        Map<Integer, HyperonAttributeDefinitionImpl> definitions = new HashMap<>();
        for (HyperonDomainObjectTypeImpl collection : collections.values()) {
            for (HyperonAttributeDefinition definition : collection.getAttributeDefinitions()) {
                definitions.put(((HyperonAttributeDefinitionImpl) definition).getId(), (HyperonAttributeDefinitionImpl) definition);
            }
        }
        return definitions;
    }

    /**
     * Copies identity, parent id, region version and session fields from the row. Children, values
     * and references are added later.
     */
    private static HyperonDomainObjectImpl element(ElementRow row, HyperonDomainObjectTypeImpl collection) {
        HyperonDomainObjectImpl element = new HyperonDomainObjectImpl();
        element.setId(row.getId());
        element.setCode(row.getCode());
        element.setName(row.getName());
        element.setCollection(collection);
        element.setParentId(row.getParentId());
        element.setRegion(new MpRegionCached(row.getRegionCode(), row.getVersionNumber(), row.getRegionVersionId()));
        element.setHead(row.isHead());
        element.setSessionId(row.getSessionId());
        element.setCopyFrom(row.getCopyFromId());
        return element;
    }

    /**
     * A defined attribute needs both a known element and a known definition, and takes its code
     * and name from the definition. An extra attribute needs only the element and carries its own
     * code, name and type.
     */
    private void addValues(DomainRows rows, Map<Integer, HyperonDomainObjectImpl> elements,
                           Map<Integer, HyperonAttributeDefinitionImpl> definitions) {
        for (ValueRow row : rows.getAttributes()) {
            HyperonDomainObjectImpl element = elements.get(row.getElementId());
            HyperonAttributeDefinitionImpl definition = definitions.get(row.getDefinitionId());
            if (element != null && definition != null) {
                element.getAttributes().add(attribute(row, element, definition.getCode(), definition.getName(), null));
            }
        }
        for (ValueRow row : rows.getExtraAttributes()) {
            HyperonDomainObjectImpl element = elements.get(row.getElementId());
            if (element != null) {
                element.getDynamicAttributes().add(attribute(row, element, row.getCode(), row.getName(), row.getType()));
            }
        }
    }

    /**
     * The raw type defaults to LITERAL when the row names no reference type.
     */
    private HyperonDomainAttribute attribute(ValueRow row, HyperonDomainObjectImpl element, String code, String name, String type) {
        HyperonDomainAttribute attribute = new HyperonDomainAttribute();
        attribute.setId(row.getId());
        attribute.setCode(code);
        attribute.setName(name);
        attribute.setType(type);
        attribute.setRawType(rawType(row.getRefType(), RawType.LITERAL));
        attribute.setRawValue(row.getValue());
        attribute.setDomainObject(element);
        attribute.setValueProvider(attributeValueProvider);
        return attribute;
    }

    private static void addReferences(List<ReferenceRow> references, Map<Integer, HyperonDomainObjectImpl> elements,
                                      Map<Integer, HyperonDomainObjectTypeImpl> collections, MpTreeDomain tree) {
        // Each row hangs the referenced element on parent under the reference collection's code. A
        // row with an unknown parent or collection is skipped. A path that finds nothing, or finds
        // only the root, marks the tree invalid instead of failing the build, and the remaining
        // references are still added.
        for (ReferenceRow row : references) {
            HyperonDomainObjectImpl parent = elements.get(row.getParentId());
            HyperonDomainObjectTypeImpl collection = collections.get(row.getCollectionId());
            if (parent == null || collection == null) {
                continue;
            }
            HyperonDomainObject referenced = tree.getObjectsByPath(row.getElementPath());
            if (referenced == null || referenced == tree.getRoot()) {
                tree.markInvalid("element " + parent.getFullPath() + " refers to a missing element: " + row.getElementPath());
            } else {
                parent.addReference(collection.getCode(), (HyperonDomainObjectImpl) referenced);
            }
        }
    }

    /**
     * Null or blank gives whenNone. Otherwise the trimmed text must be exactly an enum constant
     * name, so " LITERAL " gives LITERAL; any other text makes RawType.valueOf throw
     * IllegalArgumentException.
     */
    private static RawType rawType(String refType, RawType whenNone) {
        return refType == null || refType.trim().isEmpty() ? whenNone : RawType.valueOf(refType.trim());
    }
}
