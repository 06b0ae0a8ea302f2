/*
 * Holds one region version with its region id, region code and profile code. It can be filled from
 * raw values, from the Builder or from the empty constructor, and turned into a RegionVersionDto.
 * Equality uses identity and state fields but not profile or description.
 */
package pl.dormezo.mpp.mp.manager.model;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

public class VersionData{

    private int id;
    private int regionId;
    private String regionCode;

    private String number;
    private boolean active;
    private String profile;
    private String description;

    public VersionData() {
    }

    public VersionData(Integer id, Integer regionId, String regionCode, String profile, String number, Integer active, String description) {
        this.id = id;
        this.regionId = regionId;
        this.regionCode = regionCode;
        this.profile = profile;
        this.number = number;
        // Only the value 1 counts as active; 0, 2 or any other number gives false.
        this.active = active == 1;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public int getRegionId() {
        return regionId;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getNumber() {
        return number;
    }

    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * The DTO gets every field except profile.
     */
    public RegionVersionDto toDto() {
        RegionVersionDto dto = new RegionVersionDto();

        dto.setId(id);
        dto.setRegionId(regionId);
        dto.setRegionCode(regionCode);
        dto.setNumber(number);
        dto.setActive(active);
        dto.setDescription(description);

        return dto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionData)) return false;

        VersionData that = (VersionData) o;

        // profile and description are not compared, so two objects differing only in those are
        // equal.
        if (id != that.id) return false;
        if (regionId != that.regionId) return false;

        if (!number.equals(that.number)) return false;
        if (!regionCode.equals(that.regionCode)) return false;
        return active == that.active;
    }

    @Override
    public int hashCode() {
        // Built from the two int fields that equals also checks, so equal objects share a hash;
        // for example, id 5 and regionId 3 give 31*5+3 = 158.
        return 31 * id + regionId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example output: "VersionData[R1/2, active=1, rv.id=5, r.id=3, r.profile=P]".
        sb.append("VersionData[").append(regionCode).append('/').append(number);
        sb.append(", active=").append(active ? "1" : "0");
        sb.append(", rv.id=").append(id);
        sb.append(", r.id=").append(regionId);
        sb.append(", r.profile=").append(profile);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Fills one VersionData in place; build returns that same instance without a copy, so later
     * with-calls on the builder change the object already returned.
     */
    public static class Builder {

        private VersionData ver = new VersionData();

        public Builder withId(int id) {
            ver.id = id;
            return this;
        }

        public Builder withRegionId(int regionId) {
            ver.regionId = regionId;
            return this;
        }

        /**
         * Region code and profile are set together, matching how they are read from a region and
         * its profile.
         */
        public Builder withRegionCode(String regionCode, String profile) {
            ver.regionCode = regionCode;
            ver.profile = profile;
            return this;
        }

        public Builder withNumber(String number) {
            ver.number = number;
            return this;
        }

        public Builder withActive(boolean active) {
            ver.active = active;
            return this;
        }

        public Builder withDescription(String description) {
            ver.description = description;
            return this;
        }

        public VersionData build() {
            return ver;
        }
    }
}
