/*
 * Keeps one profile's domain tree and its collection types, and resolves elements by path. A path
 * is trimmed, stripped of outer slashes and split into tokens, and each token is matched among the
 * current element's children starting from the root. Types are stored under a
 * "parentType/collection" key built by typeKey, and root collections are also listed separately.
 * Defects are only collected through markInvalid and reported through isValid and getProblems.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;

/**
 * The cached domain of one profile (head or a user's session view): the root element with the
 * element tree below it, and the collection types. Elements are found by path, a "/"-separated
 * list of tokens "collection[code]"; an element of a single collection may be named by the
 * collection code alone.
 */
public class MpTreeDomain {

    private static final String SEPARATOR = "/";

    @Getter
    private final String profileCode;
    @Getter
    private final HyperonDomainObjectImpl root;
    /** Collection types keyed by parent type code and collection code. */
    private final Map<String, HyperonDomainObjectType> types = new LinkedHashMap<>();
    /**
     * Holds the root collections in registration order; getRootType returns a copy, so callers
     * cannot change this list.
     */
    private final List<HyperonDomainObjectType> rootTypes = new ArrayList<>();
    /**
     * Holds the defects in the order they were recorded; an empty list is what makes isValid
     * return true.
     */
    private final List<String> problems = new ArrayList<>();

    public MpTreeDomain(String profileCode, HyperonDomainObjectImpl root) {
        this.profileCode = profileCode;
        this.root = root;
    }

    /**
     * @return the path token of an element, e.g. "risks" and "R1" give "risks[R1]"
     */
    public static String fullTokenResolver(String collectionCode, String elementCode) {
        return collectionCode + "[" + elementCode + "]";
    }

    /**
     * Registers a collection type; a collection of the root type is a root collection.
     */
    public void addType(HyperonDomainObjectTypeImpl type) {
        // Registering a type with the same parent and code as an earlier one replaces the earlier
        // entry in the map.
        types.put(typeKey(type.getParentTypeCode(), type.getCode()), type);
        if (type.isRootCollection()) {
            rootTypes.add(type);
        }
    }

    public List<HyperonDomainObjectType> getRootType() {
        return new ArrayList<>(rootTypes);
    }

    /**
     * @return the collection with the given code in the given parent type, or null
     */
    public HyperonDomainObjectType getType(String parentTypeCode, String collectionCode) {
        return types.get(typeKey(parentTypeCode, collectionCode));
    }

    private static String typeKey(String parentTypeCode, String collectionCode) {
        // A null parent code becomes empty, so a root collection "risks" has the key "/risks" and
        // a child collection of type "P" has "P/risks".
        return StringUtils.defaultString(parentTypeCode) + SEPARATOR + collectionCode;
    }

    public boolean isRootPath(String path) {
        // Returns true alike for null, blank, "/" or "//": after trimming, stripping every leading
        // and trailing slash leaves nothing.
        return StringUtils.isBlank(path) || StringUtils.strip(path.trim(), SEPARATOR).isEmpty();
    }

    /**
     * @return the element at the path, the root for "/", or null when no element is there
     */
    public HyperonDomainObject getObjectsByPath(String path) {
        if (root == null) {
            return null;
        }
        HyperonDomainObjectImpl current = root;
        if (isRootPath(path)) {
            return current;
        }
        // E.g. " /products[P1]/risks/ " becomes "products[P1]/risks", split into the tokens
        // "products[P1]" and "risks"; empty tokens from a doubled slash are skipped below.
        for (String token : StringUtils.strip(path.trim(), SEPARATOR).split(SEPARATOR)) {
            if (token.isEmpty()) {
                continue;
            }
            current = findChild(current, token);
            // The walk stops at the first token with no match, so a partly valid path gives null
            // rather than the deepest element found.
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private static HyperonDomainObjectImpl findChild(HyperonDomainObjectImpl parent, String token) {
        String collectionCode = token;
        String elementCode = null;
        int open = token.indexOf('[');
        // Only a bracket after at least one character counts, so "[R1]" or "risks[R1" is taken
        // whole as a collection code.
        if (open > 0 && token.endsWith("]")) {
            collectionCode = token.substring(0, open);
            elementCode = token.substring(open + 1, token.length() - 1);
        }
        for (HyperonDomainObject child : parent.getChildren(collectionCode)) {
            // Without an element code the first child of the collection wins, which names the
            // element of a single-element collection.
            if (elementCode == null || elementCode.equals(child.getCode())) {
                return (HyperonDomainObjectImpl) child;
            }
        }
        return null;
    }

    /**
     * Replaces the root-level element at the path by the given one; a null element only removes
     * it.
     */
    public void reloadRootElement(String childPath, HyperonDomainObjectImpl element) {
        HyperonDomainObject old = getObjectsByPath(childPath);
        // A path that resolves to the root, such as "/", removes nothing, and the new element is
        // then only added.
        if (old != null && old != root) {
            root.removeChild((HyperonDomainObjectImpl) old);
        }
        if (element != null) {
            root.addChild(element);
        }
    }

    /**
     * Records a defect found while building or refreshing the tree (e.g. a reference to a missing
     * element); a tree with defects is not valid.
     */
    public void markInvalid(String problem) {
        problems.add(problem);
    }

    public boolean isValid() {
        return problems.isEmpty();
    }

    public List<String> getProblems() {
        return new ArrayList<>(problems);
    }
}
