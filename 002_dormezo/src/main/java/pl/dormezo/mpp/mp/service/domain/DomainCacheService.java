/*
 * Declares the read side of domain data as cache lookups: finding collections and their elements
 * as tree, basic or full DTOs, resolving references to copy or reference, and fetching Hyperon
 * domain objects and attributes. A few members change state instead: setup takes a
 * GUIMpDomainCache, remove takes a region code, and reloadChild takes a detached version code, a
 * new version id and a target version code.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectType;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;

/**
 * Odczyt danych dla domeny bazując na cache
 */
public interface DomainCacheService {

    List<DomainElementBasicDto> findCollectionElements(HyperonDomainObjectImpl domain, String parentCode, String code);

    DomainElementDto getCompleteDomainElement(String code);

    List<DomainTreeElementDto> findCollectionOfRootType(boolean all, String rootTypeCode);

    List<DomainTreeElementDto> findCollectionElements(String code, Integer vrId);

    /**
     * Same lookup as the overload above with a region code added; vrId is a boxed Integer, so the
     * type allows null.
     */
    List<DomainTreeElementDto> findCollectionElements(String code, Integer vrId, String regionCode);

    List<DomainTreeElementDto> findSubCollections(String code);

    List<DomainTreeElementDto> findSubCollections(HyperonDomainObjectImpl domain);

    List<DomainElementCollectionDto> findElementSubCollections(HyperonDomainObjectImpl domain);

    DomainTreeElementDto getCollection(String parentCode, String code);

    List<HyperonDomainObjectType> getRootCollection(String rootTypeCode);

    /**
     * The untyped Object array means callers must know the position of each value and cast it
     * themselves.
     */
    Object[] findCollectionCodeAndVisibility(Integer id);

    List<DomainElementDto> findElementsOfCollectionType(String rootTypeCode);

    /**
     * Here the version id is a String, unlike the Integer version ids of the other lookups.
     */
    List<DomainReferenceDto> findElementsToCopy(String elementCode, String code, String vrId);

    void setup(GUIMpDomainCache mpCache);

    Set<DomainReferenceDto> findElementsToReference(String elementCode, String code, String regionCode);

    Set<String> findChildrenCodes(String regionCode, String code, Integer versionId);

    List<HyperonDomainAttribute> findAllAttributes();

    List<HyperonDomainAttribute> findAllAttributes(Set<String> attributeCode);

    HyperonDomainAttribute findAttribute(String code);

    boolean isInvalid(String code);

    DomainElementDto getHead(String code, String elementCode);

    boolean isHeadElementWith(String code, String elementCode, int attributeId);

    HyperonDomainObjectImpl getDomain(String code);

    HyperonDomainObjectImpl getDomainForProfile(String regionCode, String profile);

    void remove(String regionCode);

    /**
     * The final modifiers bind nothing on implementations, since final on interface parameters is
     * not part of the method signature.
     */
    void reloadChild(final String detachedVersionCode, final int newVersionId, final String targetVersionCode);

    boolean fulfillFilter(DomainTreeElementDto e, String code, String regionCode);

    Collection<DomainElementBasicDto> findAllElements();
}
