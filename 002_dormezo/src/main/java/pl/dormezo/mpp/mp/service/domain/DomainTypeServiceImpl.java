/*
 * Manages per-profile domain type definitions: type headers, their collections and attributes,
 * their display order, code-uniqueness checks and archiving. Persistence goes through the DAOs,
 * and the converters map between entities and DTOs. Saving an attribute with any action other than
 * NO_CHANGES pushes its default value into existing domain elements. For each collection of the
 * attribute's type, every element version is loaded and grouped by region version and then by
 * code. One element per group is rewritten through the element service, with the work-session copy
 * preferred over the head. Profile-scoped calls read the current profile code from LoginHelper at
 * call time.
 */
package pl.dormezo.mpp.mp.service.domain;

import static java.util.stream.Collectors.toMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.AbstractCommonDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.service.converter.DomainTypeAttributeConverter;
import pl.dormezo.mpp.mp.service.converter.DomainTypeCollectionConverter;
import pl.dormezo.mpp.mp.service.converter.DomainTypeConverter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Service for managing domain types.
 */
@Service
public class DomainTypeServiceImpl implements DomainTypeService {

    private final static Logger log = LoggerFactory.getLogger(DomainTypeServiceImpl.class);

    /**
     * Prepended to the epoch milliseconds to build the string passed to every markAsArchive call;
     * for example, a time of 12345 gives "_12345".
     */
    public static final String TIMESTAMP_PREFIX = "_";

    /**
     * Key that stands in for a null group name in the map built by getAttributeOrder.
     * saveAttributeOrder recognises it and updates the null group's order instead of a named
     * group.
     */
    public static final String NULL_REPLACEMENT = "<...>";

    @Autowired
    private DomainTypeDao dtDao;

    @Autowired
    private DomainTypeCollectionDao dtcDao;

    @Autowired
    private DomainTypeAttributeDao dtaDao;

    @Autowired
    private DomainElementDao deDao;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private DomainCacheService dCacheService;

    @Autowired
    private DomainElementService deService;

    @Autowired
    private DomainElementWorkSessionAwareService domainElementWorkSessionAwareService;

    @Autowired
    private DomainTypeConverter dtConverter;

    @Autowired
    private DomainTypeCollectionConverter dtcConverter;

    @Autowired
    private DomainTypeAttributeConverter dtaConverter;

    @Override
    @Transactional
    public DomainTypeDto saveHeader(DomainTypeDto dto) {
        // The converter skips relationships, so only header fields are persisted, stamped with the
        // current profile code. The returned DTO is built from the entity that save returns, not
        // from the input.
        DomainType model = dtDao.save(dtConverter.toModelWithoutRelationship(dto, LoginHelper.getCurrentProfileCode()));
        return dtConverter.toDto(model);
    }

    @Override
    public List<DomainTypeDto> getTypeHeaderList() {
        return dtDao.findAllByProfile(LoginHelper.getCurrentProfileCode());
    }

    @Override
    @Transactional
    public void remove(DomainTypeDto data) {
        // The type is archived first, then all of its attributes by type id, each with the current
        // date and a prefixed timestamp string. Collections of the type are not touched here.
        dtDao.markAsArchive(data.getId(), new Date(), TIMESTAMP_PREFIX + Long.toString(new Date().getTime()));
        dtaDao.markAsArchiveByTypeId(data.getId(), new Date(), TIMESTAMP_PREFIX + Long.toString(new Date().getTime()));
    }

    @Override
    @Transactional
    public void setAsRoot(Integer dtId) {
        // The profile's previous root is cleared before the new one is set. In the reverse order,
        // the profile-wide reset would also clear the root just assigned.
        dtDao.removePreviousRoot(LoginHelper.getCurrentProfileCode());
        dtDao.setRoot(dtId);
    }

    @Override
    public List<DomainTypeCollectionDto> getCollectionList(Integer typeId) {
        return dtcDao.findAllByTypeId(typeId);
    }

    @Override
    @Transactional
    public DomainTypeCollectionDto save(DomainTypeCollectionDto dto) {
        DomainTypeCollection model = dtcConverter.toModel(dto);
        // Both the owning type and the type the collection holds are loaded by id and attached to
        // the model before it is saved.
        model.setType(dtDao.findOne(dto.getTypeId()));
        model.setCollectionType(dtDao.findOne(dto.getCollectionTypeId()));
        DomainTypeCollection saved = dtcDao.save(model);
        return dtcConverter.toDtoWithTypeData(saved);
    }

    @Override
    @Transactional
    public void remove(DomainTypeCollectionDto dto) {
        dtcDao.markAsArchive(dto.getId(), new Date(), TIMESTAMP_PREFIX + Long.toString(new Date().getTime()));
    }

    @Override
    public List<DomainTypeAttributeDto> getAttributeList(Integer typeId) {
        return dtaDao.findAllByTypeId(typeId);
    }

    @Override
    @Transactional
    public DomainTypeAttributeDto save(DomainTypeAttributeDto dto, DomainTypeAttributeActions action,
                                       DomainTypeValueDto previousDefault) {
        DomainTypeAttribute model = dtaConverter.toModel(dto);
        model.setType(dtDao.findOne(dto.getTypeId()));
        DomainTypeAttribute saved = dtaDao.save(model);
        // Propagation runs after the save and inside the same transaction, so it reads the stored
        // default ref type and name from the saved entity.
        processDomainAttributes(saved, action, previousDefault);
        return dtaConverter.toDtoWithTypeData(saved);
    }

    @Override
    @Transactional
    public int clearAttribute(DomainTypeAttributeDto attribute) {
        // Returns how many elements were changed. An element counts only if it had a non-blank
        // value for this attribute code; elements with no entry or a blank one are not saved. For
        // example, with three elements of which one holds a blank value, the result is 2.
        List<DomainElementDto> elements = dCacheService.findElementsOfCollectionType(attribute.getTypeCode());
        int counter = 0;
        for (DomainElementDto dto : elements) {
            List<DomainElementAttributeDto> dtoAttr = dto.getAttributes();
            DomainElementAttributeDto removed = getRemoved(attribute, dto);
            if (removed != null) {
                dtoAttr.remove(removed);
                dto.setAttributes(dtoAttr);
                deService.save(dto);
                counter++;
            }
        }
        // After the elements are cleaned, the attribute's default value is cleared with a date
        // derived from its own modified date.
        Date lastUpdate = DateUtil.touch(attribute.getModifiedDate());
        dtaDao.clearDefaultValue(attribute.getId(), lastUpdate);
        return counter;
    }

    /**
     * Matches by code, and only the first entry with that code decides. A blank value yields null,
     * so clearAttribute leaves that element alone.
     */
    private DomainElementAttributeDto getRemoved(DomainTypeAttributeDto attribute, DomainElementDto dto) {
        DomainElementAttributeDto removed = null;
        for (DomainElementAttributeDto elementAttr : dto.getAttributes()) {
            if (elementAttr.getCode().equals(attribute.getCode())) {
                if (StringUtils.isNotBlank(elementAttr.getValue())) {
                    removed = elementAttr;
                }
                break;
            }
        }
        return removed;
    }

    private void processDomainAttributes(DomainTypeAttribute saved, DomainTypeAttributeActions action,
                                         DomainTypeValueDto previousDefault) {
        // Returning here skips the element loading entirely when the default value is not to be
        // propagated.
        if (action == DomainTypeAttributeActions.NO_CHANGES) {
            return;
        }
        List<DomainElementDto> elements = getDomainElementsToProcess(saved.getType().getCollections());
        for (DomainElementDto dto : elements) {
            processAttributesOfDomainElement(saved, action, previousDefault, dto);
        }
    }

    private void processAttributesOfDomainElement(DomainTypeAttribute saved, DomainTypeAttributeActions action,
                                                  DomainTypeValueDto previousDefault, DomainElementDto dto) {
        // Works on a copy of the attributes so the checks below can remove entries freely. The
        // copy, with the new entry appended, is what gets saved. An element is saved only when its
        // case matches. ADD_NEW_DEFAULT appends without removing any existing entry. SET_TO_ALL
        // first drops every entry for the attribute, so the new one replaces them.
        List<DomainElementAttributeDto> attributes = new ArrayList<>(dto.getAttributes());
        switch (action) {
            case ADD_NEW_DEFAULT:
                addToElements(dto, saved, attributes);
                break;
            case SET_ONLY_FOR_EMPTY:
                if (isEmpty(attributes, saved)) {
                    addToElements(dto, saved, attributes);
                }
                break;
            case SET_ONLY_EQUAL_TO_OLD:
                if (isEqualAndRemove(attributes, saved, previousDefault)) {
                    addToElements(dto, saved, attributes);
                }
                break;
            case SET_EMPTY_OR_EQUAL_TO_OLD:
                if (isEqualOrEmpty(attributes, saved, previousDefault)) {
                    addToElements(dto, saved, attributes);
                }
                break;
            case SET_TO_ALL:
                removePrevious(attributes, saved);
                addToElements(dto, saved, attributes);
                break;
            case SET_NOT_EQUAL_TO_OLD:
                if (isNotEqual(attributes, saved, previousDefault)) {
                    addToElements(dto, saved, attributes);
                }
                break;
        }
    }

    private List<DomainElementDto> getDomainElementsToProcess(List<DomainTypeCollection> collections) {
        // Pipeline: for each collection, all element versions, then one group per region version,
        // then one chosen element per code within that group, all flattened into a single list.
        return collections.stream()
                .map(collection -> domainElementWorkSessionAwareService.getAllElementsInAllVersions(collection
                        .getId()))
                .flatMap(this::getElementsSeparatedByRegionVersion)
                .flatMap(this::getElementsToProcess)
                .collect(Collectors.toList());
    }

    private Stream<Map.Entry<Integer, Collection<DomainElementDto>>> getElementsSeparatedByRegionVersion(Collection<DomainElementDto> elements) {
        return separateElementsByRegionVersion(elements).entrySet().stream();
    }

    private Map<Integer, Collection<DomainElementDto>> separateElementsByRegionVersion(Collection<DomainElementDto> elements) {
        // The merge function collects elements that share a region version into one list. The
        // HashMap gives no defined order of region versions.
        return elements.stream()
                .collect(toMap(DomainElementBasicDto::getRegionVersionId,
                        element -> {
                            Collection<DomainElementDto> collection = new ArrayList<>();
                            collection.add(element);
                            return collection;
                        }, (oldValues, newValues) -> {
                            oldValues.addAll(newValues);
                            return oldValues;
                        }, HashMap::new));
    }

    private Stream<DomainElementDto> getElementsToProcess(Map.Entry<Integer, Collection<DomainElementDto>> entry) {
        Collection<DomainElementDto> elements = entry.getValue();
        // For each code, the first non-head element wins. Otherwise the head element is used. If a
        // group holds neither, an IllegalArgumentException "Missing head" is thrown.
        Map<String, Collection<DomainElementDto>> integerCollectionMap = separateElementsByCode(elements);
        Collection<DomainElementDto> result = new ArrayList<>();

        for (Map.Entry<String, Collection<DomainElementDto>> entryForCode : integerCollectionMap.entrySet()) {
            Collection<DomainElementDto> gropedByCodeElements = entryForCode.getValue();
            DomainElementDto domainElementDto =  findSessionElement(gropedByCodeElements)
                    .orElseGet(() -> findHeadElement(gropedByCodeElements));
            // The source label is taken from isHead, so any element that is not head is logged as
            // coming from the work session.
            log.debug("Element with code {}/{} - from {} will be processed",
            		domainElementDto.getCode(),
                    domainElementDto.getRegionNumber(),
            		domainElementDto.isHead() ? "head" : "work session");
            result.add(domainElementDto);
        }
        return result.stream();
    }

    private Map<String, Collection<DomainElementDto>> separateElementsByCode(Collection<DomainElementDto> elements) {
        // Same grouping as by region version, but keyed by element code, so all versions of one
        // element land in one list.
        return elements.stream()
                .collect(toMap(AbstractCommonDto::getCode,
                        element -> {
                            Collection<DomainElementDto> collection = new ArrayList<>();
                            collection.add(element);
                            return collection;
                        }, (oldValues, newValues) -> {
                            oldValues.addAll(newValues);
                            return oldValues;
                        }, HashMap::new));
    }

    private Optional<DomainElementDto> findSessionElement(Collection<DomainElementDto> elements) {
        return elements.stream().filter(DomainElementBasicDto::isNotHead).findFirst();
    }

    private DomainElementDto findHeadElement(Collection<DomainElementDto> elements) {
        return elements.stream().filter(DomainElementBasicDto::isHead).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing head"));
    }

    /**
     * Scans in order, and the first entry for this attribute with a non-null ref type decides. If
     * it matches the previous default by ref type and ref name, the result is false; if it holds
     * any other value, true. An entry that matches the previous default is decided on even with a
     * null ref type. Entries with a null ref type that do not match it are skipped. If no deciding
     * entry exists, the result is false, so elements without a value are not updated. Nothing is
     * removed, so the new entry is appended beside the old one.
     */
    private boolean isNotEqual(List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved,
                               DomainTypeValueDto previousDefault) {
        for (DomainElementAttributeDto dto : attributes) {
            if (dto.getId() == saved.getId() && dto.getRefType() == previousDefault.getRefType()
                    && dto.getRefName().equals(previousDefault.getRefName())) {
                return false;
            } else if (dto.getId() == saved.getId() && dto.getRefType() != null) {
                return true;
            }
        }
        return false;
    }

    private void removePrevious(List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved) {
        // Drops every entry for this attribute id, not just the first.
        attributes.removeIf(dto -> dto.getId() == saved.getId());
    }

    private boolean isEqualOrEmpty(List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved,
                                   DomainTypeValueDto previousDefault) {
        // Scans in order, mirroring isNotEqual. An entry equal to the previous default is removed
        // through the iterator so the new entry replaces it, and the result is true. Any other set
        // value gives false. When no entry for the attribute carries a ref type, the result is
        // true.
        for (Iterator<DomainElementAttributeDto> it = attributes.iterator(); it.hasNext(); ) {
            DomainElementAttributeDto dto = it.next();
            if (dto.getId() == saved.getId() && dto.getRefType() == previousDefault.getRefType()
                    && dto.getRefName().equals(previousDefault.getRefName())) {
                it.remove();
                return true;
            } else if (dto.getId() == saved.getId() && dto.getRefType() != null) {
                return false;
            }
        }
        return true;
    }

    private boolean isEqualAndRemove(List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved,
                                     DomainTypeValueDto previousDefault) {
        // Removes every entry equal to the previous default in ref type and ref name. It returns
        // true only if at least one was removed; for example, an element holding a different value
        // keeps it and is not saved.
        return attributes.removeIf(dto -> dto.getId() == saved.getId() && dto.getRefType() == previousDefault
                .getRefType() && dto.getRefName().equals(previousDefault.getRefName()));
    }

    private boolean isEmpty(List<DomainElementAttributeDto> attributes, DomainTypeAttribute saved) {
        // Entries for this attribute with a null ref type count as empty. Only a non-null ref type
        // means a value is present.
        for (DomainElementAttributeDto dto : attributes) {
            if (dto.getId() == saved.getId() && dto.getRefType() != null) {
                return false;
            }
        }
        return true;
    }

    private void addToElements(DomainElementDto dto, DomainTypeAttribute saved,
                               List<DomainElementAttributeDto> attributes) {
        // The new entry carries only the attribute id and the value string built from the type
        // attribute's default ref type and ref name.
        DomainElementAttributeDto attr = new DomainElementAttributeDto();
        attr.setId(saved.getId());
        attr.setValue(
                new DomainTypeValueDto(saved.getDefaultRefType(), saved.getDefaultRefName())
                        .getValue());
        attributes.add(attr);
        // The element service receives the whole modified copy, so any removals made by the checks
        // are saved together with the new entry.
        deService.saveAttributes(dto, attributes);
    }

    @Override
    @Transactional
    public void remove(DomainTypeAttributeDto dto) {
        dtaDao.markAsArchive(dto.getId(), new Date(), TIMESTAMP_PREFIX + Long.toString(new Date().getTime()));
    }

    @Override
    public boolean isUniqueCodeInCollection(int typeId, String code, int id) {
        // True when the DAO count for this type, code and id is zero.
        return dtcDao.countBy(typeId, code, id) == 0;
    }

    @Override
    public boolean isUniqueCodeInAttribute(Integer typeId, String code, int id) {
        return dtaDao.countBy(typeId, code, id) == 0;
    }

    @Override
    public boolean isUniqueCode(String code, int id) {
        return dtDao.countByCode(LoginHelper.getCurrentProfileCode(), code, id) == 0;
    }

    @Override
    @Transactional
    public void saveCollectionOrder(Integer typeId, List<Integer> ids) {
        // Positions start at 1 and follow the order of the given ids; for example, ids [7, 3] set
        // collection 7 to 1 and collection 3 to 2. Each entity is loaded and saved one at a time.
        int index = 1;
        for (Integer id : ids) {
            DomainTypeCollection current = dtcDao.findOne(id);
            current.setCollOrder(index++);
            dtcDao.save(current);
        }
    }

    @Override
    @Transactional
    public void saveAttributeOrder(Integer typeId, List<Integer> ids) {
        // Same numbering from 1 in list order as saveCollectionOrder, applied to attributes.
        int index = 1;
        for (Integer id : ids) {
            DomainTypeAttribute current = dtaDao.findOne(id);
            current.setAttrOrder(index++);
            dtaDao.save(current);
        }
    }

    @Override
    public boolean isTypeValidToRemove(DomainTypeDto data) {
        // Removal is refused when any collection holds this type or when active sub types are
        // counted for it. A root type is removable only when the profile's deDao.isEmpty result is
        // 0.
        if (dtcDao.countByCollectionType(data.getId()) > 0) {
            return false;
        }
        if (dtcDao.countActiveSubTypes(data.getId()) > 0) {
            return false;
        }
        if (data.isRootType()) {
            return deDao.isEmpty(LoginHelper.getCurrentProfileCode()) == 0;
        }
        return true;
    }

    @Override
    public boolean isNoRootSet() {
        return dtDao.countRoot(LoginHelper.getCurrentProfileCode()) == 0;
    }

    @Override
    public boolean isEmptyDomain() {
        return deDao.isEmpty(LoginHelper.getCurrentProfileCode()) == 0;
    }

    @Override
    public boolean isMoreThanOneElementPerCollection(int collectionId) {
        return deDao.countElementsInCollections(collectionId, LoginHelper.getCurrentProfileCode(),
                getSessionToCondition());
    }

    private Integer getSessionToCondition() {
        // When there is no work session, -1 is passed to the element count query in place of a
        // session id.
        WorkSession session = workSessionService.getWorkSession(false);
        if (session == null) {
            return -1;
        }
        return session.getId();
    }

    @Override
    public List<DomainElementInfo> getElementsAttr(int attrId) {
        return deService.findAllElementsWithAttr(attrId);
    }

    @Override
    public List<DomainElementInfo> getElementsInOpenSessionAttr(int attrId) {
        return deService.findElementsInOpenSessionWithAttr(attrId);
    }

    @Override
    public List<DomainElementInfo> getElementsColl(Integer collId) {
        return deService.findAllElementsWithColl(collId);
    }

    @Override
    public Map<String, List<String>> getAttributeOrder(Integer typeId) {
        // A LinkedHashMap keeps groups in the order they first appear in the DAO's ordered list.
        // For example, attributes a(g1), b(null), c(g1) give {g1=[a, c], <...>=[b]}.
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (DomainTypeAttribute attribute : dtaDao.findByTypeOrdered(typeId)) {
            String currentGroup = attribute.getGroupName() == null ? NULL_REPLACEMENT :
                    attribute.getGroupName();
            List<String> attributeOrder = result.computeIfAbsent(currentGroup, k -> new ArrayList<String>());
            attributeOrder.add(attribute.getCode());
        }
        return result;
    }

    @Override
    @Transactional
    public void saveAttributeOrder(Integer typeId, List<String> groupOrder, Map<String,
            List<String>> attributeOrder) {
        // Groups are numbered from 1 in the order of groupOrder. Attribute positions restart at 1
        // within each group and are updated by type and code. Every group in groupOrder needs an
        // entry in attributeOrder, because its list is iterated directly.
        int groupIndex = 1;
        for (String group : groupOrder) {
            if (group.equals(DomainTypeServiceImpl.NULL_REPLACEMENT)) {
                dtaDao.updateNullGroupOrder(typeId, groupIndex++, new Date());
            } else {
                dtaDao.updateGroupOrder(typeId, group, groupIndex++, new Date());
            }
            int attrIndex = 1;
            for (String code : attributeOrder.get(group)) {
                dtaDao.updateAttributeOrder(typeId, code, attrIndex++, new Date());
            }
        }
    }

}
