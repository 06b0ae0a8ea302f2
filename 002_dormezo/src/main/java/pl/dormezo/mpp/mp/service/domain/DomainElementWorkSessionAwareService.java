/*
 * Declares element DTO lookups across all versions, one variant filtered by current region
 * version, region code and an element map, plus a child lookup by id.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

public interface DomainElementWorkSessionAwareService {

    List<DomainElementDto> getAllElementsInAllVersions(int code);
    List<DomainElementDto> getAllElementsInAllVersionsWithoutUnassigned(int rootTypeId, Integer currentRegionVersion, String currentRegionCode, Map<String, Integer> elements);

    List<DomainElementDto> findAllChildElements(Integer id);

}
