/*
 * Hand-written read access returning all unarchived region versions and user-to-version links, for
 * every user or for one.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

public interface UserVersionCustomDao {

    List<VersionData> getAllRegionVersions();

    List<UserVersionData> getUserRegionVersions();

    List<UserVersionData> getUserRegionVersions(String user);
}
