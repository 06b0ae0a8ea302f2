/*
 * Region data extended with two version numbers: the one the user has switched to and the one
 * visible globally. The user's version falls back to the visible one when it is absent, so the two
 * differ only when the user has chosen a version other than the system one.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.util.Date;

/**
 * DTO zawierające informacje o numerach wersji widocznych przez użytkownika oraz  globalnie.
 */
public class RegionMyViewDto extends RegionDto {

    public static final String PROPERTY_SWITCH = "switchedVersion";
    public static final String PROPERTY_VISIBLE = "visibleVersion";

    private String switchedVersion;

    private String visibleVersion;

    public RegionMyViewDto() {
    }

    public RegionMyViewDto(Integer id, String code, String description, Date createdDate, String createdBy) {
        super(id, code, description, createdDate, createdBy);
    }

    public RegionMyViewDto(Integer id, String code, String description, Date createdDate, String createdBy, String userVersion,
            String visibleVersion) {
        super(id, code, description, createdDate, createdBy);
        this.switchedVersion = userVersion == null ? visibleVersion : userVersion;
        this.visibleVersion = visibleVersion;
    }

    /**
     * Throws NullPointerException when switchedVersion is null, as it is after the no-argument or
     * five-argument constructors.
     */
    public boolean isNotSystemVersion() {
        return !switchedVersion.equals(visibleVersion);
    }

    public String getSwitchedVersion() {
        return switchedVersion;
    }

    public String getVisibleVersion() {
        return visibleVersion;
    }
}
