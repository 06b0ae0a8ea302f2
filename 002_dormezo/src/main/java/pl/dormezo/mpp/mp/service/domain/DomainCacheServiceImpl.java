/*
 * Answers read queries and a few change requests against a per-profile in-memory domain tree held
 * by a GUIMpDomainCache, and turns cached domain objects and collection types into DTOs for
 * callers. The cache is handed in through setup after construction and is shared by every method.
 * Most lookups take the profile from LoginHelper's current profile code, and a few take it as an
 * argument. Tree-wide searches start at the root path "/" and walk children depth first, carrying
 * a map keyed by element id so that an element reachable from several parents is processed once.
 * Listings put real children first, sorted by code, and append references after them. The DAO is
 * used only as a fallback when the cache gives nothing.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementReferenceDto;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;

/**
 * As a Spring service with default singleton scope, one instance and its domainCache reference are
 * shared by all callers after setup has run.
 */
@Service
public class DomainCacheServiceImpl implements DomainCacheService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainCacheServiceImpl.class);
    /**
     * Used in two places only: the root-collection fallback in findCollectionOfRootType and the
     * collection-code fallback in getCollectionTypeCode.
     */
    private final DomainTypeCollectionDao dtcDao;

    /**
     * Null until setup is called. The package-private getDomain(profile, path) returns null in
     * that case, but most other methods dereference this field directly, so setup must run before
     * them.
     */
    private GUIMpDomainCache domainCache;
    /**
     * Orders flat element lists in getSubCollectionFromCache by code, using case-sensitive
     * String.compareTo.
     */
    private Comparator<DomainElementBasicDto> byCodeComparator = new ByCodeComparator();
    /**
     * Orders tree lists in findCollectionElements by code, real children and references
     * separately.
     */
    private Comparator<DomainTreeElementDto> comparator = new TreeElementComparator();
    /**
     * Builds complete element DTOs for getCompleteDomainElement, findOfCollectionTypeInChildren
     * and getHead.
     */
    private DomainElementConverter deConverter = new DomainElementConverter();

    @Autowired
    public DomainCacheServiceImpl(final DomainTypeCollectionDao dtcDao) {
        this.dtcDao = dtcDao;
    }


    /**
     * Must be called before any query that reads domainCache without a null check. Calling it
     * again replaces the cache for all later calls.
     */
    @Override
    public void setup(final GUIMpDomainCache domainCache) {
        this.domainCache = domainCache;
        LOGGER.info("domain cache ready to use");
    }

    /**
     * Returns the children of one collection under the element: real children sorted by code,
     * followed by references sorted by code. A null element gives an empty list.
     */
    @Override
    @Transactional(readOnly = true)
    public List<DomainElementBasicDto> findCollectionElements(final HyperonDomainObjectImpl domainElement,
                                                              final String collectionCode, final String collectionParentTypeCode) {
        return getSubCollectionFromCache(domainElement, collectionCode, collectionParentTypeCode);
    }

    /**
     * Resolves the path under the current profile. Returns null when no cache is set up yet or the
     * path is unknown, otherwise a complete DTO. The elapsed time is logged at trace level.
     */
    @Override
    @Transactional
    public DomainElementDto getCompleteDomainElement(final String elementPath) {
        final long start = System.currentTimeMillis();

        final HyperonDomainObject model = getDomain(LoginHelper.getCurrentProfileCode(), elementPath);

        if (model == null) {
            return null;
        }
        DomainElementDto result = deConverter.toCompleteDto((HyperonDomainObjectImpl) model);

        LOGGER.trace("cached element collect in time {}", System.currentTimeMillis() - start);

        return result;
    }

    /**
     * Builds one tree DTO per root collection type of the current profile. Only types that pass
     * fulfillFilter with "/" as the parent path are kept. The DAO is queried only when nothing was
     * kept, forceFromDB is true and the filter is blank. For example, the filter "abc" with no
     * match returns an empty list without touching the database.
     */
    @Override
    public List<DomainTreeElementDto> findCollectionOfRootType(final boolean forceFromDB, final String filter) {
        List<DomainTreeElementDto> result = new ArrayList<>();
        for (HyperonDomainObjectType objType : getRootCollection(LoginHelper.getCurrentProfileCode())) {
            final HyperonDomainObjectTypeImpl dto = (HyperonDomainObjectTypeImpl) objType;
            // The type's own id becomes the tree element id, and its code is used both as the
            // element code and as the collection code.
            final DomainTreeElementDto treeElement = new DomainTreeElementDto(dto.getId().intValue(), dto.getCode(),
                    dto.getName(),
                    dto.isVisible(), dto.isMultiple(), dto.getCode(), dto.getParentTypeCode(), true, true).withOrder(dto.getOrder());
            if (fulfillFilter(treeElement, filter, "/")) {
                result.add(treeElement);
            }
        }

        // The DAO list is returned as the DAO orders it. Only the cache-built list is sorted.
        if (result.isEmpty() && forceFromDB && StringUtils.isBlank(filter)) {
            result = dtcDao.findCollectionOfRootType(LoginHelper.getCurrentProfileCode());
        } else {
            // CollectionOrder sorts by the order value first and by code when the orders are
            // equal.
            result.sort(new CollectionOrder());
        }

        return result;
    }

    /**
     * A blank filter accepts everything. Otherwise the DTO's code is matched case-insensitively.
     * Failing that, each element of the collection with dto.getId() under parentPath is checked by
     * its built path and then by its whole cached subtree. For example, parentPath "/", collection
     * "risk" and element code "A1" build "/risk[A1]", which the filter "a1" matches.
     */
    @Override
    public boolean fulfillFilter(final DomainTreeElementDto dto, final String filter, final String parentPath) {
        if (StringUtils.isBlank(filter)) {
            return true;
        }

        if (StringUtils.containsIgnoreCase(dto.getCode(), filter)) {
            return true;
        }

        // The two-argument overload passes no filter, so the inner filtering accepts every child
        // and this call does not re-enter the filter search.
        final List<DomainTreeElementDto> elements = findCollectionElements(parentPath, dto.getId());
        // Makes "/x" and "/x/" both yield the prefix "/x/" before the collection code is appended.
        final String normalizedParent = parentPath + (parentPath.endsWith("/") ? "" : "/");
        for (final DomainTreeElementDto element : elements) {
            final StringBuilder elementPath = new StringBuilder(normalizedParent)
                    .append(element.getCollectionCode())
                    .append("[")
                    .append(element.getCode())
                    .append("]");

            if (StringUtils.containsIgnoreCase(elementPath, filter)) {
                return true;
            }

            // Each element's subtree is searched with its own fresh visited map, so the marks from
            // one element do not hide nodes while another element is searched.
            if (fulfillFilter(getDomain(elementPath.toString()).getChildren(), filter, new HashMap<>())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches the given objects and all their descendants depth first for a path containing the
     * filter, ignoring case. It stops at the first hit. A blank filter returns true even for an
     * empty collection, while a non-blank filter on an empty collection returns false. The visited
     * map is shared across the whole search.
     */
    public boolean fulfillFilter(final Collection<HyperonDomainObjectImpl> domainObject, final String filter,
                                 final Map<Integer, Boolean> visited) {
        if (StringUtils.isBlank(filter)) {
            return true;
        }

        for (final HyperonDomainObjectImpl child : domainObject) {

            if (isElementAlreadyVisited(visited, child.getId())) {
                continue;
            }

            // The child is marked before its own children are searched, so a reference that leads
            // back to it ends the recursion instead of looping.
            markElementVisited(child.getId(), visited);

            if (StringUtils.containsIgnoreCase(child.getPath(), filter)) {
                return true;
            }

            if (fulfillFilter(child.getChildren(), filter, visited)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same listing with no filter, so every child of the collection is eligible.
     */
    @Override
    public List<DomainTreeElementDto> findCollectionElements(final String parentPath, final Integer collectionId) {
        return findCollectionElements(parentPath, collectionId, null);
    }

    /**
     * Resolves the collection code from the id and the parent element from the path, then lists
     * that parent's children in the collection. Real children are matched by collection id and
     * references by collection code. The result holds real children sorted by code, then
     * references sorted by code. It is empty when the parent is unknown or has no children.
     */
    @Override
    public List<DomainTreeElementDto> findCollectionElements(final String parentPath, final Integer collectionId, final String filter) {
        final long start = System.currentTimeMillis();
        List<DomainTreeElementDto> result = new ArrayList<>();
        List<DomainTreeElementReferenceDto> references = new ArrayList<>();

        final String collectionCode = getCollectionTypeCode(collectionId);

        final HyperonDomainObject element = getDomain(LoginHelper.getCurrentProfileCode(), parentPath);

        if (element != null && !((HyperonDomainObjectImpl) element).getChildren().isEmpty()) {
            for (final HyperonDomainObjectImpl child : ((HyperonDomainObjectImpl) element).getChildren()) {
                // Wrapping the single child lets the subtree filter apply to it and its
                // descendants. A null or blank filter accepts every child.
                if (!fulfillFilter(Collections.singletonList(child), filter, new HashMap<>())) {
                    continue;
                }

                final HyperonDomainObjectTypeImpl collection = (HyperonDomainObjectTypeImpl) child.getCollection();
                // Because of the else-if, a child counted as a reference here is never listed
                // again as a real child. A child matching neither test is left out.
                if (((HyperonDomainObjectImpl) element).isReferenceInCollection(collectionCode, child.getId())) {
                    references.add(new DomainTreeElementReferenceDto(child.getId().intValue(), child.getCode(), child.getName(),
                            child.getPath(),
                            collection.isVisible(),
                            collection.isMultiple(),
                            collection.getCode(),
                            collection.getParentTypeCode()));
                } else if (((HyperonDomainObjectImpl) element).isRealChild(child.getId()) && collection.getId().equals(collectionId)) {
                    result.add(new DomainTreeElementDto(child.getId().intValue(), child.getCode(), child.getName(),
                            collection.isVisible(),
                            collection.isMultiple(),
                            collection.getCode(),
                            collection.getParentTypeCode(), false, true));
                }
            }
        }
        // Both lists are sorted separately before concatenation, so every reference stays after
        // every real child whatever its code.
        result.sort(comparator);
        references.sort(comparator);
        result.addAll(references);
        LOGGER.trace("cached tree elements collected in time {} ms", System.currentTimeMillis() - start);

        return result;
    }

    /**
     * Looks first in the cached tree of the current profile, starting at the root, then falls back
     * to the DAO by id. It returns null when neither source knows the id. The id is unboxed to
     * int, so callers must not pass a null Integer.
     */
    private String getCollectionTypeCode(final int collectionId) {
        // When no cache is set up, the root is null and searchInChild returns the empty string at
        // once, so the DAO answers.
        final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) getDomain(LoginHelper.getCurrentProfileCode(), "/");
        String result = searchInChild(root, collectionId, new HashMap<>());
        if (StringUtils.isBlank(result)) {
            DomainTypeCollection collection = dtcDao.findOne(collectionId);
            if (collection != null) {
                result =  collection.getCode();
            }
        }
        return result;
    }

    /**
     * Depth-first search for the code of the collection with this id. It returns the empty string
     * when nothing matches, and the caller treats a blank result as a miss and asks the database.
     * A node is marked visited before its children are searched, so shared elements are searched only once.
     */
    private String searchInChild(final HyperonDomainObjectImpl root, final int collectionId, final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(root, visited)) {
            return "";
        }

        for (final HyperonDomainObjectImpl child: root.getChildren()) {
            final HyperonDomainObjectTypeImpl coll = (HyperonDomainObjectTypeImpl) child.getCollection();
            // The type id is unboxed for a numeric comparison with the int argument.
            if (coll.getId() == collectionId) {
                return coll.getCode();
            }

            markElementVisited(root.getId(), visited);

            // The first non-blank code found in any subtree ends the whole search. Children are
            // tried in the iteration order of the cached set.
            final String result = searchInChild(child, collectionId, visited);
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }

        return "";
    }


    /**
     * An unknown path resolves to null, and the delegate then returns an empty list.
     */
    @Override
    public List<DomainTreeElementDto> findSubCollections(final String fullPath) {
        final HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) getDomain(LoginHelper.getCurrentProfileCode(), fullPath);
        return findSubCollections(element);
    }

    /**
     * Lists the child collection types defined for the element's collection type, not the
     * element's actual children. The last DTO flag records whether the element holds any child of
     * that type. An element that is null or has no collection gives an empty list.
     */
    @Override
    public List<DomainTreeElementDto> findSubCollections(final HyperonDomainObjectImpl element) {
        List<DomainTreeElementDto> result = new ArrayList<>();
        if (element == null || element.getCollection() == null) {
            return result;
        }
        for (final HyperonDomainObjectType subColl : element.getCollection().getChildrenTypes()) {
            final HyperonDomainObjectTypeImpl coll = (HyperonDomainObjectTypeImpl) subColl;
            result.add(new DomainTreeElementDto(coll.getId().intValue(), coll.getCode(), coll.getName(), coll.isVisible(),
                    coll.isMultiple(),
                    coll.getCode(), coll.getParentTypeCode(), true, hasChildrenOfCollection(element.getChildren(), coll)).withOrder(coll.getOrder()));
        }

        result.sort(new CollectionOrder());

        return result;
    }

    /**
     * The element must be non-null and have a collection. Each child type is looked up again in
     * the cache by its code and the parent's collection type. The count is the size of the
     * collection listing, which includes references, so 3 real children plus 1 reference give 4.
     */
    @Override
    @Transactional(readOnly = true)
    public List<DomainElementCollectionDto> findElementSubCollections(final HyperonDomainObjectImpl element) {
        List<DomainElementCollectionDto> result = new ArrayList<>();
        final String parentCollectionType = element.getCollectionType();
        for (final HyperonDomainObjectType subColl : element.getCollection().getChildrenTypes()) {
            final HyperonDomainObjectTypeImpl coll = (HyperonDomainObjectTypeImpl) domainCache.getCollection(LoginHelper.getCurrentProfileCode(), subColl.getCode
                    (), parentCollectionType);
            result.add(new DomainElementCollectionDto(coll.getId().intValue(), coll.getCode(), coll.getName(),
                    coll.isVisible(),
                    coll.isMultiple(),
                    coll.getCode(), coll.getParentTypeCode(), true, findCollectionElements(element, coll.getCode(), parentCollectionType).size()).withOrder
                    (coll.getOrder()));
        }

        result.sort(new CollectionOrder());

        return result;
    }


    /**
     * Children with a negative id are not counted. A match needs the child collection's collection
     * type to equal that of the given type.
     */
    private static boolean hasChildrenOfCollection(final Set<HyperonDomainObjectImpl> children, final HyperonDomainObjectTypeImpl coll) {
        for (final HyperonDomainObjectImpl child : children) {
            if (child.getId() < 0) {
                continue;
            }
            if (child.getCollection().getCollectionType().equals(coll.getCollectionType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the current profile's cache has no collection with this code under this
     * parent type.
     */
    @Override
    public DomainTreeElementDto getCollection(final String collectionCode, final String parentTypeCode) {
        final HyperonDomainObjectTypeImpl coll = (HyperonDomainObjectTypeImpl) domainCache.getCollection(LoginHelper.getCurrentProfileCode(), collectionCode,
                parentTypeCode);
        if (coll != null) {
            return new DomainTreeElementDto(coll.getId().intValue(), coll.getCode(), coll.getName(),
                    coll.isVisible(),
                    coll.isMultiple(),
                    coll.getCode(), coll.getParentTypeCode(), true, true).withOrder(coll.getOrder());
        }

        return null;
    }

    /**
     * Returns a two-element array holding the collection code (String) and its visibility
     * (Boolean) for the first element found, depth first from the root, whose id or copyFrom value
     * equals elementId. It returns null when there is none.
     */
    @Override
    public Object[] findCollectionCodeAndVisibility(final Integer elementId) {
        final HyperonDomainObjectImpl parent = (HyperonDomainObjectImpl) domainCache.getDomain(LoginHelper.getCurrentProfileCode(), "/");
        return processChildren(elementId, parent, new HashMap<>());
    }

    /**
     * Gathers complete DTOs of every real child of the given collection type anywhere in the
     * current profile's tree, in traversal order.
     */
    @Override
    public List<DomainElementDto> findElementsOfCollectionType(final String collectionTypeCode) {
        List<DomainElementDto> result = new ArrayList<>();
        final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) domainCache.getDomain(LoginHelper.getCurrentProfileCode(), "/");
        findOfCollectionTypeInChildren(collectionTypeCode, result, root, new HashMap<>());
        return result;
    }

    /**
     * With a blank parent collection code, the collection type comes from the element at
     * parentPath, which must exist. Otherwise it comes from the named collection, which must
     * exist. Candidates are real children of that type whose path is not a leading part of the
     * parent path, sorted by path.
     */
    @Override
    public List<DomainReferenceDto> findElementsToCopy(final String parentPath, final String collectionCode, final String collectionParentCode) {
        String collectionType;
        if (StringUtils.isBlank(collectionParentCode)) {
            final HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) domainCache.getDomain(LoginHelper.getCurrentProfileCode(), parentPath);
            collectionType = element.getCollectionType();
        } else {
            final HyperonDomainObjectTypeImpl collection = (HyperonDomainObjectTypeImpl) domainCache.getCollection(LoginHelper.getCurrentProfileCode(),
                    collectionCode, collectionParentCode);
            collectionType = collection.getTypeCode();
        }

        List<DomainReferenceDto> result = new ArrayList<>();
        final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) domainCache.getDomain(LoginHelper.getCurrentProfileCode(), "/");
        findElementsOfCollectionTypeWithoutPredecessors(collectionType, result, root, "/".equals(parentPath) ? "#" : parentPath, new HashMap<>());
        result.sort(new ReferencesByPath());
        return result;
    }


    /**
     * Resolves the collection type as findElementsToCopy does, then lists real children of that
     * type anywhere in the tree, sorted by path. Two kinds are left out: elements the parent
     * already references in this collection, and the element that would sit at parentPath plus
     * collectionCode plus "[code]". The LinkedHashSet keeps the path order and collapses entries
     * that DomainReferenceDto.equals treats as equal.
     */
    @Override
    public Set<DomainReferenceDto> findElementsToReference(final String parentPath, final String collectionCode, final String collectionParentCode) {
        final String profile = LoginHelper.getCurrentProfileCode();
        String collectionType;
        if (StringUtils.isBlank(collectionParentCode)) {
            final HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) domainCache.getDomain(profile, parentPath);
            collectionType = element.getCollectionType();
        } else {
            final HyperonDomainObjectTypeImpl collection = (HyperonDomainObjectTypeImpl) domainCache.getCollection(profile, collectionCode, collectionParentCode);
            collectionType = collection.getTypeCode();
        }

        List<DomainReferenceDto> result = new ArrayList<>();
        final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) domainCache.getDomain(profile, "/");

        final HyperonDomainObjectImpl parent = (HyperonDomainObjectImpl) domainCache.getDomain(profile, parentPath);
        final Set<String> referencesToSkip = new HashSet<>();
        // parentPath must resolve to a cached element, because its children are read without a
        // null check.
        for (final HyperonDomainObjectImpl child : parent.getChildren()) {
            if (parent.isReferenceInCollection(collectionCode, child.getId())) {
                referencesToSkip.add(child.getPath());
            }
        }

        // The parent path and collection code are joined with nothing between them. For example,
        // "/p[P1]/" and "risk" give "/p[P1]/risk", so a candidate with code "R2" is dropped when
        // its path is "/p[P1]/risk[R2]".
        findElementsOfCollectionTypeWithoutCurrentElement(collectionType, result, root, parentPath + collectionCode, referencesToSkip, new HashMap<>());
        result.sort(new ReferencesByPath());
        return new LinkedHashSet<>(result);
    }

    /**
     * Collects the codes used in one collection of the element at parentPath: real children whose
     * collection code matches, and references in that collection. The child whose id equals
     * elementIdToSkip is left out. A null skip id excludes nothing, and an unknown parent gives an
     * empty set.
     */
    @Override
    public Set<String> findChildrenCodes(final String parentPath, final String collectionCode, Integer elementIdToSkip) {
        final HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) domainCache.getDomain(LoginHelper.getCurrentProfileCode(), parentPath);

        Set<String> result = new HashSet<>();
        if (element == null) {
            return result;
        }

        for (final HyperonDomainObjectImpl child : element.getChildren()) {
            if (child.getId().equals(elementIdToSkip)) {
                continue;
            }

            if ((element.isRealChild(child.getId()) && child.getCollection().getCode().equals(collectionCode))
                    || element.isReferenceInCollection(collectionCode, child.getId())) {
                result.add(child.getCode());
            }
        }
        return result;
    }

    /**
     * The same unchanged parentPath is passed down at every depth, so each candidate is compared
     * against parentPath plus its own bracketed code, whatever its depth.
     */
    private void findElementsOfCollectionTypeWithoutCurrentElement(final String collectionTypeCode, final List<DomainReferenceDto> result,
                                                                   final HyperonDomainObjectImpl parent, final String parentPath,
                                                                   final Set<String> referencesToSkip, final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) {
            return;
        }

        visited.put(parent.getId(), true);

        for (final HyperonDomainObjectImpl element : parent.getChildren()) {
            // A skipped element's subtree is not searched either, because the continue also
            // bypasses the recursive call below.
            if (referencesToSkip.contains(element.getPath())) {
                continue;
            }

            final StringBuilder tmpPath = new StringBuilder(parentPath);
            tmpPath.append("[").append(element.getCode()).append("]");
            if (collectionTypeCode.equals(element.getCollectionType()) && parent.isRealChild(element.getId())
                    && !tmpPath.toString().equals(element.getPath())) {
                final DomainReferenceDto selected = new DomainReferenceDto(element.getId().intValue(), element.getCode(), element.getName(), element.isHead(),
                        null);
                selected.setPath(element.getPath());
                result.add(selected);
            }

            // The search descends into every remaining child, matched or not. The visited map
            // stops it from revisiting shared elements.
            findElementsOfCollectionTypeWithoutCurrentElement(collectionTypeCode, result, element, parentPath, referencesToSkip, visited);
        }
    }

    /**
     * Leaves out every element whose path is a leading part of parentPath. For example, with
     * parentPath "/x[A]/y[B]", an element with path "/x[A]" is excluded, while "/x[C]" is kept.
     */
    private void findElementsOfCollectionTypeWithoutPredecessors(final String collectionTypeCode, final List<DomainReferenceDto> result,
                                                                 final HyperonDomainObjectImpl parent, final String parentPath,
                                                                 final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) {
            return;
        }

        markElementVisited(parent.getId(), visited);

        for (final HyperonDomainObjectImpl element : parent.getChildren()) {
            if (collectionTypeCode.equals(element.getCollectionType()) && parent.isRealChild(element.getId())
                    && !parentPath.startsWith(element.getPath())) {
                final DomainReferenceDto selected = new DomainReferenceDto(element.getId().intValue(), element.getCode(), element.getName(), element.isHead(),
                        null);
                selected.setPath(element.getPath());
                result.add(selected);
            }

            findElementsOfCollectionTypeWithoutPredecessors(collectionTypeCode, result, element, parentPath, visited);
        }
    }

    /**
     * Matching children are converted in the order they are met. Recursion continues below each
     * child whether or not it matched.
     */
    private void findOfCollectionTypeInChildren(final String collectionTypeCode, final List<DomainElementDto> result, final HyperonDomainObjectImpl parent,
                                                final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) {
            return;
        }

        markElementVisited(parent.getId(), visited);

        for (final HyperonDomainObjectImpl element : parent.getChildren()) {
            if (collectionTypeCode.equals(element.getCollectionType()) && parent.isRealChild(element.getId())) {
                result.add(deConverter.toCompleteDto(element));
            }

            findOfCollectionTypeInChildren(collectionTypeCode, result, element, visited);
        }
    }

    /**
     * Children are checked before recursion goes deeper into that branch. The first match in
     * depth-first order wins, and null means no match anywhere.
     */
    private Object[] processChildren(final Integer elementId, final HyperonDomainObjectImpl parent, final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) {
            return null;
        }

        markElementVisited(parent.getId(), visited);

        for (final HyperonDomainObjectImpl child : parent.getChildren()) {
            if (child.getId().equals(elementId) || (child.getCopyFrom() != null && child.getCopyFrom().equals(elementId))) {
                final HyperonDomainObjectTypeImpl collDto = (HyperonDomainObjectTypeImpl) child.getCollection();
                return new Object[]{collDto.getCode(), collDto.isVisible()};
            } else {
                final Object[] result = processChildren(elementId, child, visited);
                if (result != null) {
                    return result;
                }
            }

        }
        return null;
    }

    /**
     * A missing node and one already visited both end a branch, which keeps every traversal finite
     * on a tree whose elements are shared.
     */
    private boolean noFurtherActionPossible(final HyperonDomainObjectImpl domainObject, final Map<Integer, Boolean> visited) {
        return domainObject == null || isElementAlreadyVisited(visited, domainObject.getId());
    }

    /**
     * A missing key and a stored false both count as not visited.
     */
    private boolean isElementAlreadyVisited(final Map<Integer, Boolean> visited, final Integer elementId) {
        return visited.get(elementId) != null && visited.get(elementId);
    }

    private void markElementVisited(final Integer elementId, final Map<Integer, Boolean> visited) {
        visited.put(elementId, true);
    }

    /**
     * Unlike most other cache reads, this returns null instead of failing when setup has not yet
     * provided a cache.
     */
    HyperonDomainObject getDomain(final String profileCode, final String objectPath) {
        if (domainCache != null) {
            return domainCache.getDomain(profileCode, objectPath);
        }
        return null;
    }

    /**
     * Reads the cache directly, so setup must have run first.
     */
    @Override
    public List<HyperonDomainObjectType> getRootCollection(final String profileCode) {
        return domainCache.getRootCollection(profileCode);
    }

    /**
     * Lists the element's children in one collection code. References get a DomainReferenceDto
     * with a path ending in '/', and the others a DomainElementBasicDto. A null element gives an
     * empty list. Real children sorted by code come first, then references sorted by code.
     */
    private List<DomainElementBasicDto> getSubCollectionFromCache(final HyperonDomainObjectImpl domainElement,
                                                                  final String collectionCode, final String collectionParentTypeCode) {
        LOGGER.trace("getSubCollectionFromCache({},{},{})", domainElement, collectionCode, collectionParentTypeCode);
        LoginHelper.getCurrentProfileCode();
        final long start = System.currentTimeMillis();
        final List<HyperonDomainObject> children;
        if (domainElement != null) {
            children = domainElement.getChildren(collectionCode);
        } else {
            children = new ArrayList<>();
        }
        List<DomainElementBasicDto> result = new ArrayList<>();
        List<DomainReferenceDto> references = new ArrayList<>();

        for (final HyperonDomainObject child : children) {
            if (domainElement != null && domainElement.isReferenceInCollection(collectionCode, child.getId())) {
                final DomainReferenceDto ref = new DomainReferenceDto(child.getId().intValue(), child.getCode(), child.getName(),
                        ((HyperonDomainObjectImpl) child).isHead(), child.getRegion().getVersionId());
                // For a reference in a multiple collection the element path is used, and otherwise
                // its full path; either way a '/' is appended, so "/p[1]/r[2]" becomes
                // "/p[1]/r[2]/".
                if (((HyperonDomainObjectTypeImpl) ((HyperonDomainObjectImpl) child).getCollection()).isMultiple()) {
                    ref.setPath(child.getPath() + '/');
                } else {
                    ref.setPath(((HyperonDomainObjectImpl) child).getFullPath() + '/');
                }

                references.add(ref);
            } else {
                result.add(new DomainElementBasicDto(child.getId().intValue(), child.getCode(), child.getName(),
                        ((HyperonDomainObjectImpl) child).isHead(), child.getRegion().getVersionId()));
            }
        }

        result.sort(byCodeComparator);
        references.sort(byCodeComparator);
        result.addAll(references);

        LOGGER.trace("getSubCollectionFromCache {}/{} time {}", domainElement, collectionCode, System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Ascending by order value, then by code. For example, orders 2 and 1 put the order-1 entry
     * first, and two entries with order 3 sort "A" before "B".
     */
    private final class CollectionOrder implements Comparator<DomainTreeElementDto> {
        @Override
        public int compare(DomainTreeElementDto o1, DomainTreeElementDto o2) {
            int result = o1.getOrder() - o2.getOrder();
            if (result == 0) {
                return o1.getCode().compareTo(o2.getCode());
            }
            return result;
        }
    }

    /**
     * Plain lexicographic comparison of paths, so siblings sharing a parent prefix end up next to
     * each other.
     */
    private final class ReferencesByPath implements Comparator<DomainReferenceDto> {
        @Override
        public int compare(final DomainReferenceDto o1, final DomainReferenceDto o2) {
            return o1.getPath().compareTo(o2.getPath());
        }
    }

    /**
     * Case-sensitive, so "B" sorts before "a".
     */
    private final class ByCodeComparator implements Comparator<DomainElementBasicDto> {
        @Override
        public int compare(final DomainElementBasicDto o1, final DomainElementBasicDto o2) {
            return o1.getCode().compareTo(o2.getCode());
        }
    }

    private final class TreeElementComparator implements Comparator<DomainTreeElementDto> {
        @Override
        public int compare(final DomainTreeElementDto o1, final DomainTreeElementDto o2) {
            return o1.getCode().compareTo(o2.getCode());
        }
    }

    /**
     * Gathers the attributes of the root's descendants in the current profile, depth first. The
     * root's own attributes are not read. No cache or no root gives an empty list.
     */
    @Override
    public List<HyperonDomainAttribute> findAllAttributes() {
        final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) getDomain(LoginHelper.getCurrentProfileCode(), "/");
        List<HyperonDomainAttribute> result = new ArrayList<>();
        findAttributes(root, result, new HashMap<>());
        return result;
    }

    /**
     * A null or empty profile set falls back to the current profile. Otherwise the results of all
     * profiles are joined in the set's iteration order, each profile walked with its own visited
     * map.
     */
    @Override
    public List<HyperonDomainAttribute> findAllAttributes(final Set<String> profiles) {
        if (CollectionUtils.isEmpty(profiles)) {
            return findAllAttributes();
        }

        List<HyperonDomainAttribute> result = new ArrayList<>();

        for (final String profile : profiles) {
            final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) getDomain(profile, "/");

            // A profile without a cached root contributes nothing, since the traversal stops on a
            // null node.
            findAttributes(root, result, new HashMap<>());
        }
        return result;
    }

    private void findAttributes(final HyperonDomainObjectImpl parent, final List<HyperonDomainAttribute> result,
                                final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) {
            return;
        }

        markElementVisited(parent.getId(), visited);

        for (final HyperonDomainObjectImpl child : parent.getChildren()) {
            result.addAll(child.getAttributes());
            findAttributes(child, result, visited);
        }
    }

    /**
     * Expects the form path{attribute}. "/a[1]/{premium}" splits into the path "/a[1]/" and the
     * attribute "premium". The final character is always dropped, and input without '{' makes
     * substring throw. The path must resolve, because its element is dereferenced directly.
     */
    @Override
    public HyperonDomainAttribute findAttribute(final String fullCode) {
        final String path = fullCode.substring(0, fullCode.indexOf('{'));
        final String attrCode = fullCode.substring(fullCode.indexOf('{') + 1, fullCode.length() - 1);
        return getDomain(LoginHelper.getCurrentProfileCode(), path).getAttribute(attrCode);
    }

    @Override
    public boolean isInvalid(final String profileCode) {
        // access the root before checking validity of the profile's cache
        this.domainCache.getDomain(profileCode, "/");
        // True when the cache reports this profile's data as not valid.
        return !domainCache.isValid(profileCode);
    }

    /**
     * Reads the head version of the element rather than the current domain view, and returns null
     * when the cache has none.
     */
    @Override
    public DomainElementDto getHead(final String profileCode, final String elementPath) {
        LOGGER.debug("enter getHead(profileCode={}, elementPath={})", profileCode, elementPath);
        final HyperonDomainObjectImpl element = (HyperonDomainObjectImpl) domainCache.getHeadDomain(profileCode, elementPath);
        if (element == null) {
            return null;
        }

        return deConverter.toCompleteDto(element);
    }

    /**
     * Compares the child ids of the head version of the parent with childId by numeric unboxing. A
     * missing parent gives false.
     */
    @Override
    public boolean isHeadElementWith(final String profileCode, final String parentPath, final int childId) {
        final HyperonDomainObjectImpl parent = (HyperonDomainObjectImpl) domainCache.getHeadDomain(profileCode, parentPath);
        if (parent == null) {
            return false;
        }

        for (final HyperonDomainObjectImpl child : parent.getChildren()) {
            if (child.getId() == childId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the path under the current profile and returns null for an unknown path.
     */
    @Override
    public HyperonDomainObjectImpl getDomain(final String elementPath) {
        return getDomainForProfile(LoginHelper.getCurrentProfileCode(), elementPath);
    }

    /**
     * Reads the cache directly, without the null guard of the package-private getDomain.
     */
    @Override
    public HyperonDomainObjectImpl getDomainForProfile(final String profileCode, final String elementPath) {
        return (HyperonDomainObjectImpl) domainCache.getDomain(profileCode, elementPath);
    }

    /**
     * The trailing separator is dropped and everything from the last "/" is cut off, so
     * "/a[1]/b[2]/" gives the parent path "/a[1]". The path must not be empty, or substring
     * throws.
     */
    @Override
    public void remove(final String path) {
        final String parentPath = StringUtils.substringBeforeLast(path.substring(0, path.length() - 1), "/");
        LOGGER.info("remove(path={}), parentPath={}", path, parentPath);
        domainCache.remove(LoginHelper.getCurrentProfileCode(), parentPath, path);
    }

    /**
     * The parent path is derived as in remove: "/p[1]/c[5]/" becomes "/p[1]". The child id and
     * previous code are passed on so the cache can reload that child.
     */
    @Override
    public void reloadChild(final String childPath, final int id, final String previousCode) {
        final String parentPath = StringUtils.substringBeforeLast(childPath.substring(0, childPath.length() - 1), "/");
        LOGGER.info("reloadChild(chilPath={}, id={}), parentPath={}, previousCode={}", childPath, id, parentPath, previousCode);

        domainCache.reload(LoginHelper.getCurrentProfileCode(), parentPath, childPath, id, previousCode);
    }

    /**
     * Lists every element reachable from the current profile's root once, in depth-first
     * pre-order, parents before their children.
     */
    @Override
    public Collection<DomainElementBasicDto> findAllElements() {
        final HyperonDomainObjectImpl root = (HyperonDomainObjectImpl) getDomain(LoginHelper.getCurrentProfileCode(), "/");
        List<DomainElementBasicDto> result = new ArrayList<>();
        findAllElements(root, result, new HashMap<>());
        return result;
    }

    private void findAllElements(final HyperonDomainObjectImpl parent, final List<DomainElementBasicDto> result, final Map<Integer, Boolean> visited) {
        if (noFurtherActionPossible(parent, visited)) {
            return;
        }

        markElementVisited(parent.getId(), visited);

        // Elements with a null or empty code are not listed, but their children are still visited.
        if (StringUtils.isNotEmpty(parent.getCode())) {
            result.add(new DomainElementBasicDto(parent.getId().intValue(), parent.getCode(), parent.getName(), parent.isHead(),
                    parent.getRegion().getVersionId()));
        }

        for (final HyperonDomainObjectImpl child : parent.getChildren()) {
            findAllElements(child, result, visited);
        }
    }
}
