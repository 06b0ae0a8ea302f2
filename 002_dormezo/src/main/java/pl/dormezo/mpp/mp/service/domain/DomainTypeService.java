/*
 * Declares the operations on domain types, their collections and their attributes. These cover
 * saving and removing at each level, choosing the root type and checking code uniqueness and
 * whether removal is allowed. They also cover listing element information for a given id and
 * storing display order. Collections are listed by type id and attributes by collection id,
 * following that hierarchy.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;

public interface DomainTypeService {

    DomainTypeDto saveHeader(DomainTypeDto header);

    List<DomainTypeDto> getTypeHeaderList();

    /**
     * The remove overloads are told apart only by the DTO type passed: type header, collection or
     * attribute.
     */
    void remove(DomainTypeDto dto);

    void setAsRoot(Integer id);

    List<DomainTypeCollectionDto> getCollectionList(Integer typeId);

    DomainTypeCollectionDto save(DomainTypeCollectionDto dto);

    void remove(DomainTypeCollectionDto dto);

    List<DomainTypeAttributeDto> getAttributeList(Integer domainTypeCollectionId);

    int clearAttribute(DomainTypeAttributeDto domainTypeAttributeDto);

    void remove(DomainTypeAttributeDto domainTypeAttributeDto);

    DomainTypeAttributeDto save(DomainTypeAttributeDto attributeDto, DomainTypeAttributeActions actions, DomainTypeValueDto defaultValue);

    boolean isUniqueCodeInCollection(int typeId, String newCode, int oldCode);

    boolean isUniqueCodeInAttribute(Integer attributeId, String newCode, int oldCode);

    boolean isUniqueCode(String code, int typeId);

    /**
     * Order lists are given as ids here, while the last saveAttributeOrder overload takes codes
     * plus a map of default attribute value order.
     */
    void saveCollectionOrder(Integer domainTypeId, List<Integer> order);

    void saveAttributeOrder(Integer domainTypeCollectionId, List<Integer> order);

    boolean isTypeValidToRemove(DomainTypeDto type);

    boolean isNoRootSet();

    boolean isEmptyDomain();

    boolean isMoreThanOneElementPerCollection(int id);

    List<DomainElementInfo> getElementsAttr(int id);

    List<DomainElementInfo> getElementsInOpenSessionAttr(int id);

    List<DomainElementInfo> getElementsColl(Integer id);

    /**
     * Returns the same Map shape that the code-based saveAttributeOrder accepts as
     * defaultAttrValueOrder, keyed by String.
     */
    Map<String, List<String>> getAttributeOrder(Integer collectionId);

    void saveAttributeOrder(Integer collectionId, List<String> codesOrder, Map<String, List<String>> defaultAttrValueOrder);
}
