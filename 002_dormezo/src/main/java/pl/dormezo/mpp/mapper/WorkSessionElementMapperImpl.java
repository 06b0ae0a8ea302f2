/*
 * Converts a WorkSessionElementJPA into the WorkSessionElement DTO. Scalar fields are copied
 * directly. The session id, region version id and region code are read through three private
 * helpers that return null at any missing link. The session id and the element id are written only
 * when non-null, so the DTO keeps its own default for them otherwise. The region version id and
 * region code are written even when null.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;

public class WorkSessionElementMapperImpl implements WorkSessionElementMapper {

    @Override
    public WorkSessionElement toDto(WorkSessionElementJPA model) {
        if (model == null) {
            return null;
        } else {
            WorkSessionElement workSessionElement = new WorkSessionElement();
            workSessionElement.setElementCode(model.getCode());
            workSessionElement.setRegionVersionId(modelRegionVersionId(model));
            // The session id goes through a null check because the setter is skipped when the
            // element has no session or the session has no id. The DTO then keeps whatever its
            // constructor set.
            Integer sessionId = modelWorkSessionId(model);
            if (sessionId != null) {
                workSessionElement.setSessionId(sessionId);
            }

            workSessionElement.setRegion(modelRegionVersionRegionCode(model));
            workSessionElement.setElementType(model.getType());
            // Same pattern for the element's own id: an unsaved element with a null id leaves the
            // DTO's id at its default.
            if (model.getId() != null) {
                workSessionElement.setId(model.getId());
            }

            workSessionElement.setCreateDate(model.getCreateDate());
            workSessionElement.setOperationDate(model.getOperationDate());
            workSessionElement.setOperation(model.getOperation());
            workSessionElement.setElementId(model.getElementId());
            workSessionElement.setBaseElementId(model.getBaseElementId());
            workSessionElement.setGroupId(model.getGroupId());
            return workSessionElement;
        }
    }

    /**
     * Walks element.regionVersion.id, returning null at the first missing link.
     */
    private Integer modelRegionVersionId(WorkSessionElementJPA workSessionElementJPA) {
        if (workSessionElementJPA == null) {
            return null;
        } else {
            RegionVersion regionVersion = workSessionElementJPA.getRegionVersion();
            if (regionVersion == null) {
                return null;
            } else {
                Integer id = regionVersion.getId();
                return id == null ? null : id;
            }
        }
    }

    /**
     * Walks element.workSession.id, returning null when the session or its id is absent.
     */
    private Integer modelWorkSessionId(WorkSessionElementJPA workSessionElementJPA) {
        if (workSessionElementJPA == null) {
            return null;
        } else {
            WorkSessionJPA workSession = workSessionElementJPA.getWorkSession();
            if (workSession == null) {
                return null;
            } else {
                Integer id = workSession.getId();
                return id == null ? null : id;
            }
        }
    }

    /**
     * Walks element.regionVersion.regionCode. When the element has no region version, both region
     * and regionVersionId on the DTO are null.
     */
    private String modelRegionVersionRegionCode(WorkSessionElementJPA workSessionElementJPA) {
        if (workSessionElementJPA == null) {
            return null;
        } else {
            RegionVersion regionVersion = workSessionElementJPA.getRegionVersion();
            if (regionVersion == null) {
                return null;
            } else {
                String regionCode = regionVersion.getRegionCode();
                return regionCode == null ? null : regionCode;
            }
        }
    }
}
