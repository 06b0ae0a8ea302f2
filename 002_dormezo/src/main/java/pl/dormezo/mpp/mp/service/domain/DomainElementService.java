package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Operacje dla DME
 */
public interface DomainElementService {

    DomainElementBasicDto save(DomainElementBasicDto domainElementDto);

    void remove(DomainElementBasicDto domainElementDto);

    String getFullPathToElement(Integer elementId, boolean withRoot);

    void revertDomainElementModification(Integer id, MpOperation mpVersionOperation);

    void cloneObject(DomainElementDto value);

    DomainElementBasicDto saveAttributes(DomainElementDto domainElement, List<DomainElementAttributeDto> value);

    DomainElementBasicDto saveExtraAttr(DomainElementDto domainElement, List<DomainElementExtraAttrDto> value);

    DomainElement importCompleteElement(DomainElementDto element, DomainElement domainRoot);

    /**
     * Progress is reported through the listener while the elements are processed.
     */
    void setNewVersionForObjects(List<Integer> elementsId, List<RegionVersionDto> selectedVersion,
                                 ProcessProgressListener listener);

    DomainElementDto detachRegionFromProduct(Integer productId);

    void saveReferences(List<Integer> elementsId, Integer referenceId, Integer regionVersionId);

    /**
     * Overload of remove for a reference, given together with a version id.
     */
    void remove(DomainReferenceDto reference, Integer oVersionId);

    List<String> findPathsToReloadForReference(Integer id);

    boolean isElementInReference(Integer id);

    /**
     * Returns a long count, unlike countAllDescendant, which returns an int.
     */
    long countByRegionVersion(int oVersionId);

    /**
     * The source and target versions are DTOs, and progress goes to the listener.
     */
    void copyObjectsToNewVersion(RegionVersionDto source, RegionVersionDto target, ProcessProgressListener listener);

    int countAllDescendant(int regionVersionId, Integer objectId);

    void makeDeepCopy(String sourceVT, DomainReferenceDto root);

    DomainElement importReferences(List<DomainReference> references, DomainElement domainRoot, boolean isSuperpack);

    /**
     * Finds all domain objects which has attribute with given ID.
     *
     * @param attrId Attribute ID
     * @return List of objects.
     */
    List<DomainElementInfo> findAllElementsWithAttr(int attrId);

    /**
     * Finds only objects in open session which has attribute with given ID.
     *
     * @param attrId Attribute ID
     * @return List of objects.
     */
    List<DomainElementInfo> findElementsInOpenSessionWithAttr(int attrId);

    /**
     * Finds all domain objects which has collection.
     *
     * @param collectionId Collection node ID
     * @return List of objects.
     */
    List<DomainElementInfo> findAllElementsWithColl(Integer collectionId);

    /**
     * Rebases element
     *
     * @param element   rebased element
     */
    void rebaseElement(WorkSessionRebaseElement element);

    /**
     * Find all elements at root level (with attached region) in specified version.
     *
     * @param version version which the root objects are attached
     * @return List of root elements
     */
    List<DomainElementBasicDto> findRootElementInVersion(RegionVersion version);

    /**
     * Find code of element.
     *
     * @param id of element to check
     * @return element code
     */
    String getElementCode(Integer id);

    /**
     * Ids come as a set, so each id is asked for only once.
     */
    List<DomainElementDto> findElementsByIds(Set<Integer> elementIds);

    /**
     * Gives an empty Optional instead of null when no element has this id.
     */
    Optional<DomainElementDto> findElementById(int id);

    /**
     * Gives an empty Optional instead of null when nothing matches the version and code.
     */
    Optional<DomainElementDto> findCurrentlyVisibleElementBy(int versionId, String elementCode);
}
