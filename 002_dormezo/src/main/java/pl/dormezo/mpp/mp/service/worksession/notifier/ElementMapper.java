/*
 * Turns one work-session element into an ElementOperationLog holding one operation for the
 * element's session. The log carries the element's code, type and region, plus the region version
 * number and profile code where they can be found. PublishNotificationSender maps every element of
 * a published session through this class before merging the results into per-URL logs.
 */
package pl.dormezo.mpp.mp.service.worksession.notifier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.region.RegionService;

@Component
class ElementMapper {
  private RegionService regionService;
  private DomainElementDao domainElementDao;

  ElementMapper(RegionService regionService, DomainElementDao domainElementDao) {
    this.regionService = regionService;
    this.domainElementDao = domainElementDao;
  }

  /**
   * The region version lookup, the navigation to its profile and the domain element lookup all run
   * in one read-only transaction. With no region version id and a type other than DOMAIN_OBJECT,
   * profile and version stay null and are left out of the JSON.
   */
  @Transactional(readOnly = true)
  public ElementOperationLog mapToElementOperationLog(WorkSessionElement element) {
    Integer regionVersionId = element.getRegionVersionId();

    String regionVersion = null;
    String profile = null;
    if (regionVersionId != null) {
      RegionVersion version = regionService.findVersionById(regionVersionId);
      regionVersion = version.getNumber();
      profile = version.getRegion().getProfile().getCode();
    } else if (element.getElementType() == MpElementType.DOMAIN_OBJECT) {
      profile = domainElementDao.findOne(element.getElementId()).getProfile().getCode();
    }

    ElementOperationLog log = new ElementOperationLog(element.getElementCode(),
      element.getElementType(),
      profile,
      element.getRegion(),
      regionVersion);
    log.addOperation(new ElementOperation(element.getSessionId(), element.getOperation()));

    return log;
  }
}
