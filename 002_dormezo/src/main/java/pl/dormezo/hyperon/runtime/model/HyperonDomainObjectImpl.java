/*
 * Holds one element of the cached domain tree. Its children sit in one insertion-ordered set, and
 * a map from collection code to ids marks which of them are references. A child whose id is in
 * that map counts as referenced even if its parent points here. The add and remove methods keep
 * the set and the map in step by removing by id first, and paths are built recursively through the
 * parent links.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A cached domain element and its place in the tree. The children set holds the real children
 * (whose parent this element is) and the elements this one references in its collections; the
 * references are kept by collection code. The root element has no collection and the path "/".
 */
@Getter
@Setter
public class HyperonDomainObjectImpl implements HyperonDomainObject {

    /**
     * The only path that ends with a slash; parentPrefix adds one to every other parent path
     * before the child's token.
     */
    private static final String ROOT_PATH = "/";

    private Integer id;
    private String code;
    private String name;
    private HyperonDomainObjectTypeImpl collection;
    private HyperonDomainObjectImpl parent;
    private Integer parentId;
    private MpRegionCached region;
    private boolean head;
    /** Id of the work session the element was created or changed in (for a head, the one that published it). */
    private Integer sessionId;
    private Integer copyFrom;
    private List<HyperonDomainAttribute> attributes = new ArrayList<>();
    /** Attributes added to this element only, beyond those its type defines. */
    private List<HyperonDomainAttribute> dynamicAttributes = new ArrayList<>();

    /**
     * There is no setter, so the set changes only through the add and remove methods, and
     * insertion order is kept for getChildren. Membership uses object identity because equals is
     * not overridden here, which is why removal goes by id.
     */
    @Setter(lombok.AccessLevel.NONE)
    private final Set<HyperonDomainObjectImpl> children = new LinkedHashSet<>();
    /**
     * Maps a collection code to the ids referenced in it; an id may appear under several codes.
     */
    @Setter(lombok.AccessLevel.NONE)
    private final Map<String, Set<Integer>> references = new HashMap<>();

    public boolean isRoot() {
        return collection == null;
    }

    @Override
    public String getCollectionCode() {
        return collection == null ? null : collection.getCode();
    }

    @Override
    public String getCollectionType() {
        return collection == null ? null : collection.getCollectionType();
    }

    public String getTypeCode() {
        return getCollectionType();
    }

    public String getTypeNature() {
        return collection == null ? null : collection.getTypeNature();
    }

    public HyperonDomainObjectTypeImpl getTypeCollection() {
        return collection;
    }

    /**
     * Paths of elements in single collections end with the collection code alone.
     */
    @Override
    public String getPath() {
        if (isRoot()) {
            return ROOT_PATH;
        }
        // In a multiple collection the token comes from MpTreeDomain.fullTokenResolver. In a
        // single one it is the collection code alone, so element I1 of single collection "insured"
        // under parent path P gives P + "/insured".
        String token = collection.isMultiple() ? MpTreeDomain.fullTokenResolver(collection.getCode(), code)
                : collection.getCode();
        // An element without a parent object is placed under the root, so every path starts with
        // "/".
        return parentPrefix(parent == null ? ROOT_PATH : parent.getPath()) + token;
    }

    /**
     * @return the path in which every element, in single collections too, is named by its code,
     *         e.g. "/policy[P1]/insured[I1]"
     */
    public String getFullPath() {
        if (isRoot()) {
            return ROOT_PATH;
        }
        return parentPrefix(parent == null ? ROOT_PATH : parent.getFullPath())
                + MpTreeDomain.fullTokenResolver(collection.getCode(), code);
    }

    /**
     * Example: "/" stays "/" and "/risks[R1]" becomes "/risks[R1]/", so children of the root get
     * no double slash.
     */
    private static String parentPrefix(String parentPath) {
        return parentPath.endsWith("/") ? parentPath : parentPath + "/";
    }

    @Override
    public HyperonDomainAttribute getAttribute(String attributeCode) {
        // Type attributes are searched before dynamic ones, so the first attribute with the code
        // wins; the result is null when neither list has it.
        for (HyperonDomainAttribute attr : attributes) {
            if (attr.getCode().equals(attributeCode)) {
                return attr;
            }
        }
        for (HyperonDomainAttribute attr : dynamicAttributes) {
            if (attr.getCode().equals(attributeCode)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Adds a real child: this element becomes its parent.
     */
    public void addChild(HyperonDomainObjectImpl child) {
        // Removing by id first drops any older object with this id and clears its reference
        // entries, so the new child is held once and counts as real.
        removeChildById(child.getId());
        // Only this element's set changes; a previous parent still lists the child until that
        // parent's removeChild is called.
        child.setParent(this);
        child.setParentId(id);
        children.add(child);
    }

    /**
     * Adds real children, e.g. the not-referenced children of a rebuilt element's old node.
     */
    public void addChildren(Collection<HyperonDomainObjectImpl> newChildren) {
        for (HyperonDomainObjectImpl child : newChildren) {
            addChild(child);
        }
    }

    /**
     * Adds an element, whose real parent is another one, as referenced in the given collection.
     */
    public void addReference(String collectionCode, HyperonDomainObjectImpl referenced) {
        // The referenced element's parent fields are left alone; only its id in the map marks it
        // as a reference here.
        references.computeIfAbsent(collectionCode, k -> new HashSet<>()).add(referenced.getId());
        children.add(referenced);
    }

    /**
     * Detaches the child, whether real or referenced.
     */
    public void removeChild(HyperonDomainObjectImpl child) {
        removeChildById(child.getId());
    }

    private void removeChildById(Integer childId) {
        children.removeIf(c -> java.util.Objects.equals(c.getId(), childId));
        for (Set<Integer> ids : references.values()) {
            ids.remove(childId);
        }
    }

    /**
     * Puts a rebuilt child in place of the child with the same id.
     */
    public void reload(HyperonDomainObjectImpl child) {
        addChild(child);
    }

    @Override
    public boolean isRealChild(Integer childId) {
        for (HyperonDomainObjectImpl child : children) {
            if (java.util.Objects.equals(child.getId(), childId)) {
                // The first child with the id decides: its parent must be this element, and no
                // collection may list its id as a reference.
                return child.getParent() == this && !isReference(childId);
            }
        }
        return false;
    }

    private boolean isReference(Integer childId) {
        for (Set<Integer> ids : references.values()) {
            if (ids.contains(childId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isReferenceInCollection(String collectionCode, Integer childId) {
        Set<Integer> ids = references.get(collectionCode);
        return ids != null && ids.contains(childId);
    }

    @Override
    public List<HyperonDomainObject> getChildren(String collectionCode) {
        List<HyperonDomainObject> result = new ArrayList<>();
        for (HyperonDomainObjectImpl child : children) {
            // A child is listed when it is referenced under collectionCode, or when it is a real
            // child whose own collection has that code. collectionCode must not be null once a
            // real child is checked.
            if (isReferenceInCollection(collectionCode, child.getId())
                    || (isRealChild(child.getId()) && collectionCode.equals(child.getCollectionCode()))) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public Set<HyperonDomainObjectImpl> getNotRefChildren() {
        Set<HyperonDomainObjectImpl> result = new LinkedHashSet<>();
        for (HyperonDomainObjectImpl child : children) {
            if (isRealChild(child.getId())) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getFullPath() + "#" + id;
    }
}
