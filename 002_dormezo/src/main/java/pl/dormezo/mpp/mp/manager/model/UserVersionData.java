/*
 * Pairs a user name with a VersionData built from raw column values. Lombok generates equals,
 * hashCode and toString over both fields.
 */
package pl.dormezo.mpp.mp.manager.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class UserVersionData {
    private final String user;
    private final VersionData versionData;

    public UserVersionData(String user, Integer id, Integer regionId, String regionCode, String profile, String
            number, Integer active, String description) {

        this.user = user;
        // active is passed on as an Integer; the VersionData constructor maps only 1 to true.
        this.versionData = new VersionData(id, regionId, regionCode, profile, number, active, description);
    }

    public String getUser() {
        return user;
    }

    public VersionData getVersionData() {
        return versionData;
    }
}
