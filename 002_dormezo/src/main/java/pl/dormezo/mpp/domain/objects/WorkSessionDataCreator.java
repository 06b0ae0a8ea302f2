/*
 * Static factories that set WorkSessionData flags for each kind of change.
 */
package pl.dormezo.mpp.domain.objects;

import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

public class WorkSessionDataCreator {

    private WorkSessionDataCreator() {
    }

    /**
     * Import data has no session, region version or source id, and is marked head and not
     * archived.
     */
    public static WorkSessionData createForImport() {
        WorkSessionData data = new WorkSessionData();
        data.setArchive(false);
        data.setHead(true);
        return data;
    }

    /**
     * Same as an existing object, but with a null copyFromId because nothing is copied.
     */
    public static WorkSessionData createForNewObject(WorkSession workSession, RegionVersion version) {
        return createForExistingObject(workSession, null, version);
    }

    /**
     * Session copy of object objectId: not head and not archived. A null workSession throws
     * NullPointerException.
     */
    public static WorkSessionData createForExistingObject(WorkSession workSession, Integer objectId, RegionVersion regionVersion) {
        WorkSessionData data = new WorkSessionData();
        data.setWorkSessionId(workSession.getId());
        data.setArchive(false);
        data.setHead(false);
        data.setCopyFromId(objectId);
        data.setRegionVersion(regionVersion);
        return data;
    }

    /**
     * Differs from createForExistingObject only by archive = true, which marks the deletion.
     */
    public static WorkSessionData createForDeletingObject(WorkSession workSession, Integer objectId, RegionVersion regionVersion) {
        WorkSessionData data = new WorkSessionData();
        data.setWorkSessionId(workSession.getId());
        data.setArchive(true);
        data.setHead(false);
        data.setCopyFromId(objectId);
        data.setRegionVersion(regionVersion);
        return data;
    }

}
