/*
 * Exports the whole domain configuration of a profile as a tree of element models plus a flat list
 * of elements in other versions. getDomainConfiguration loads the root domain object from the
 * cache, builds a region-code-to-active-version map and hands both to createDomainModel.
 * createDomainModel walks the cached tree recursively, turning each child into a nested model or,
 * under a non-root parent, into references. Whenever a child belongs to a region,
 * processOtherVersions fetches the versions of its collection and buildChildOtherVersions
 * assembles them into their own subtrees. The set of processed collection ids and the
 * other-versions list are created once per export and shared by every recursive call, so a
 * collection whose versions were already gathered is not fetched again.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectTypeImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementWorkSessionAwareService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainConfigExportService;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementRefModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.DomainModelFactory;

/**
 * Implementacja serwisu eksportującego konfigurację z domen w modelu eksportu wskazujecy drzewo domen "root" oraz drzewa alternatywnych wersji
 */
@Service
@Qualifier("fullExport")
class DomainConfigExportServiceImpl implements DomainConfigExportService {

    /**
     * Path passed to the domain cache to get the root object from which the whole tree is walked.
     */
    private static final String DOMAIN_ROOT_PATH = "/";

    private final DomainCacheService domainCacheService;
    private final RegionService regionService;
    private final DomainElementWorkSessionAwareService domainElementService;

    @Autowired
    DomainConfigExportServiceImpl(DomainCacheService domainCacheService, RegionService regionService,
                                  DomainElementWorkSessionAwareService domainElementService) {
        this.domainCacheService = domainCacheService;
        this.regionService = regionService;
        this.domainElementService = domainElementService;
    }

    /**
     * Returns a model carrying only the profile code when the cache has no root for that profile.
     * Otherwise the root's own children become root elements, and everything gathered by
     * processOtherVersions during the walk becomes other-version elements. References returned for
     * the top level are always empty, because createDomainModel never builds references while its
     * parent is the root.
     */
    @Override
    public DomainElementsModel getDomainConfiguration(String profileCode) {
        DomainElementsModel result = new DomainElementsModel(profileCode);
        HyperonDomainObjectImpl domain = domainCacheService.getDomainForProfile(profileCode, DOMAIN_ROOT_PATH);
        if (domainConfigurationExists(domain)) {
            // Built once and passed down unchanged, so every version lookup in this export
            // resolves regions against the same active versions.
            Map<String, Integer> mapOfRegionCodeAndActiveVersion = getRegionAndActiveVersion(profileCode);
            final Set<Integer> processedCollectionsIds = new HashSet<>();
            final Collection<DomainElementModel> otherVersionsForPath = new ArrayList<>();
            CreateDomainResult createDomainResult = createDomainModel(domain, otherVersionsForPath, mapOfRegionCodeAndActiveVersion, processedCollectionsIds);
            result.addRootElements(createDomainResult.models);
            result.addOtherVersionElements(otherVersionsForPath);
        }
        return result;
    }

    /**
     * Maps each region the profile sees to its switched version; for example, a region with code
     * R1 switched to version 3 gives the entry R1→3. Collectors.toMap throws IllegalStateException
     * if two regions share a code.
     */
    private Map<String, Integer> getRegionAndActiveVersion(String profileCode) {
        List<RegionMyViewDto> userActiveRegions = regionService.getAllRegionsMyViewBy(profileCode);
        return userActiveRegions.stream()
                .collect(Collectors.toMap(RegionDto::getCode, r -> Integer.valueOf(r.getSwitchedVersion())));
    }

    private boolean domainConfigurationExists(HyperonDomainObjectImpl domain) {
        return domain != null;
    }

    /**
     * Walks one level of the cached tree and returns the models and references found under parent.
     * Under a non-root parent, a child that the parent holds by reference becomes references only
     * and is not descended into. Every other child is recursed into and wrapped with its own
     * references and children. Because the root check comes first, direct children of the root are
     * always exported as full models.
     */
    private CreateDomainResult createDomainModel(HyperonDomainObjectImpl parent, Collection<DomainElementModel> otherVersionsForPath, Map<String, Integer> mapOfRegionCodeAndActiveVersion, Set<Integer> processedCollectionsIds) {
        Collection<DomainElementModel> models = new ArrayList<>();
        Collection<DomainElementRefModel> references = new ArrayList<>();
        for (HyperonDomainObjectImpl child : parent.getChildren()) {
            // Runs before the reference check, so even a child later exported only as a reference
            // still has its collection's other versions gathered.
            if (containsRegion(child)) {
                processOtherVersions(parent, otherVersionsForPath, child, mapOfRegionCodeAndActiveVersion, processedCollectionsIds);
            }

            if (!parent.isRoot()) {
                Collection<DomainElementRefModel> childReferences = getReferencesFromChild(parent, child);
                if (!childReferences.isEmpty()) {
                    references.addAll(childReferences);
                    // Skips recursion, so a referenced child contributes only its references and
                    // none of its subtree.
                    continue;
                }
            }

            CreateDomainResult createDomainResult = createDomainModel(child, otherVersionsForPath, mapOfRegionCodeAndActiveVersion, processedCollectionsIds);
            DomainElementModel model = DomainModelFactory.create(child)
                    .addReferences(createDomainResult.references)
                    .addChildren(createDomainResult.models);
            models.add(model);
        }
        return new CreateDomainResult(models, references);
    }

    /**
     * True only for a region with a non-blank code; a null region or a blank code means no
     * other-version lookup is made for this child.
     */
    private boolean containsRegion(HyperonDomainObjectImpl child) {
        return child.getRegion() != null && StringUtils.isNotBlank(child.getRegion().getRegionCode());
    }

    private List<DomainElementDto> fetchDomainElementsBasedOn(Integer collectionId, String regionCode, Integer parentId, Map<String, Integer> mapOfRegionCodeAndActiveVersion) {
        return domainElementService.getAllElementsInAllVersionsWithoutUnassigned(collectionId, parentId, regionCode, mapOfRegionCodeAndActiveVersion);
    }

    /**
     * Adds one reference for each child type of the parent's collection that matches the child's
     * collection type and under whose code the parent lists the child's id. An empty result makes
     * the caller treat the child as a nested element.
     */
    private Collection<DomainElementRefModel> getReferencesFromChild(HyperonDomainObjectImpl parent, HyperonDomainObjectImpl child) {
        Collection<DomainElementRefModel> references = new ArrayList<>();
        for (HyperonDomainObjectType childrenType : parent.getTypeCollection().getChildrenTypes()) {
            if (isSameType(child, childrenType)) {
                if (parent.isReferenceInCollection(childrenType.getCode(), child.getId())) {
                    references.add(new DomainElementRefModel(childrenType.getCode(), child.getTypeCode(), child.getCode(), child.getPath()));
                }
            }
        }
        return references;
    }

    /**
     * Appends the versions of the child's collection, limited to the child's region and parent id,
     * to the shared list. Nothing is fetched when the collection id was already recorded. Nothing
     * is fetched either when the collection has no children types and the parent is not the root.
     */
    private void processOtherVersions(HyperonDomainObjectImpl parent, Collection<DomainElementModel> otherVersionsForPath, HyperonDomainObjectImpl child, Map<String, Integer> mapOfRegionCodeAndActiveVersion, Set<Integer> processedCollectionsIds) {

        // The cast requires getCollection to return a HyperonDomainObjectTypeImpl; any other type
        // throws ClassCastException.
        HyperonDomainObjectTypeImpl collection = ((HyperonDomainObjectTypeImpl) child.getCollection());

        if (wasCollectionAlreadyProcessed(processedCollectionsIds, collection)) {
            return;
        }

        if (collectionWithChildrenTypes(collection) ||
                parentIsRootAndCollectionWithoutChildrenTypes(parent, collection)) {

            List<DomainElementModel> parentDomainElements = buildChildOtherVersions(collection.getId(), mapOfRegionCodeAndActiveVersion, processedCollectionsIds, child.getRegion().getRegionCode(), child.getParentId());
            if (!parentDomainElements.isEmpty()) {
                otherVersionsForPath.addAll(parentDomainElements);
            }

        }

    }

    private boolean parentIsRootAndCollectionWithoutChildrenTypes(HyperonDomainObjectImpl parent, HyperonDomainObjectTypeImpl collection) {
        return collection.getChildrenTypes().isEmpty() && parent.isRoot();
    }

    private boolean collectionWithChildrenTypes(HyperonDomainObjectTypeImpl collection) {
        return !collection.getChildrenTypes().isEmpty();
    }

    private boolean wasCollectionAlreadyProcessed(Set<Integer> processedCollectionsIds, HyperonDomainObjectTypeImpl collection) {
        return processedCollectionsIds.contains(collection.getId());
    }

    /**
     * Builds one model per element returned for the collection, region and parent. Each element's
     * descendants are attached by grouping its direct children by collection and recursing with
     * the element's id as the new parent. For example, an element with id 7 whose children sit in
     * collections 20 and 21 leads to two recursive calls with parentId 7, and both 20 and 21 are
     * then recorded as processed.
     */
    private List<DomainElementModel> buildChildOtherVersions(Integer collectionId, Map<String, Integer> mapOfRegionCodeAndActiveVersion, Set<Integer> processedCollectionsIds, String regionCode, Integer parentId) {
        List<DomainElementDto> allVersions = fetchDomainElementsBasedOn(collectionId, regionCode, parentId, mapOfRegionCodeAndActiveVersion);
        List<DomainElementModel> result = new ArrayList<>();
        for (DomainElementDto elementDto : allVersions) {
            DomainElementModel domainElementModel = DomainModelFactory.create(elementDto);
            List<DomainElementDto> children = domainElementService.findAllChildElements(elementDto.getId());
            if (!children.isEmpty()) {

                Map<Integer, String> collectionsIdsAndRegionCodes = groupByCollectionIdsForRegionCodes(children);
                for (Map.Entry<Integer, String> entry : collectionsIdsAndRegionCodes.entrySet()) {
                    List<DomainElementModel> domainElementModels = buildChildOtherVersions(entry.getKey(), mapOfRegionCodeAndActiveVersion, processedCollectionsIds, entry.getValue(), elementDto.getId());
                    domainElementModel.addChildren(domainElementModels);
                }

                // Recording the child collections here stops a later region-bound child from one
                // of these collections from triggering another top-level fetch of the same
                // versions.
                processedCollectionsIds.addAll(collectionsIdsAndRegionCodes.keySet());
            }
            result.add(domainElementModel);
            // The collection id is recorded only when at least one element came back; an empty
            // result leaves it unrecorded.
            processedCollectionsIds.add(collectionId);
        }
        return result;
    }

    /**
     * Keeps one region code per child collection; when several children share a collection, the
     * merge function keeps the first child's region code.
     */
    private Map<Integer, String> groupByCollectionIdsForRegionCodes(List<DomainElementDto> children) {
        return children.stream()
                .map(DomainModelFactory::create)
                .collect(Collectors.toMap(DomainElementModel::getCollectionId, DomainElementModel::getRegionCode, (oldKey, newKey) -> oldKey));
    }

    /**
     * Compares collection types with Objects.equals, so two null collection types also count as
     * the same type.
     */
    private boolean isSameType(HyperonDomainObjectImpl child, HyperonDomainObjectType childrenType) {
        return Objects.equals(child.getCollection().getCollectionType(), childrenType.getCollectionType());
    }

    /**
     * Carries one level's results back to the caller: models become the parent's children and
     * references become the parent's references.
     */
    class CreateDomainResult {

        Collection<DomainElementModel> models;
        Collection<DomainElementRefModel> references;

        CreateDomainResult(Collection<DomainElementModel> models, Collection<DomainElementRefModel> references) {
            this.models = models;
            this.references = references;
        }
    }

}
