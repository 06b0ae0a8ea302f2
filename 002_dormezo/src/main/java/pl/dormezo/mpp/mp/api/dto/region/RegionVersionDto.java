/*
 * Serializable holder for one version of a region, identified for display and lookup by the region
 * code and version number joined with a slash. Bean validation requires the version number. A
 * shared comparator sorts versions by region code and then by number, both compared as strings.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ObjectUtils;

public class RegionVersionDto implements Serializable {

    private static final long serialVersionUID = 7894516533742306037L;

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_NUMBER = "number";
    public static final String PROPERTY_DESC = "description";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_CREATED_BY = "createdBy";
    public static final String PROPERTY_ACTIVE = "active";
    /**
     * Null-safe at both levels: nullsFirst puts null DTOs ahead of the rest, and
     * ObjectUtils.compare puts null codes or numbers first. Numbers compare as text, so "10" sorts
     * before "9".
     */
    public static final Comparator<RegionVersionDto> REGION_CODE_NUMBER_ORDER =
            Ordering.from((Comparator<RegionVersionDto>) (o1, o2) -> {
                final int regionCodeCompare = ObjectUtils.compare(o1.regionCode, o2.regionCode);
                if (regionCodeCompare != 0) {
                    return regionCodeCompare;
                }
                return ObjectUtils.compare(o1.number, o2.number);
            }).nullsFirst();

    private Integer id;
    private Integer regionId;
    @NotNull(message = "{common.notNull}")
    private String number;
    private String description;
    private Date createdDate;
    private String createdBy;
    private boolean active;
    private String regionCode;
    /**
     * Set only through setEditionDisable. copy() does not carry it over, so every copy starts with
     * editing enabled.
     */
    private boolean isEditionDisable;

    public RegionVersionDto() {
    }
    
    /**
     * The copy is shallow: the createdDate instance is shared with the original.
     */
    public RegionVersionDto copy () {
    	RegionVersionDto rv = new RegionVersionDto();
    	rv.setId(id);
    	rv.setRegionId(regionId);
    	rv.setNumber(number);
    	rv.setActive(active);
    	rv.setCreatedBy(createdBy);
    	rv.setCreatedDate(createdDate);
    	rv.setDescription(description);
    	rv.setRegionCode(regionCode);
    	return rv;
    }

    public String toString() {
        // Debug form that includes both ids: region "R1", number "2", id 7 and region id 3 give
        // "R1/2 (id=7,rid=3)".
        return regionCode + "/" + number + " (id=" + this.id + ",rid=" + this.regionId + ")";
    }

    /**
     * Reads through the getters, while getUid reads the fields directly. Both give the same
     * "code/number" text, with null parts printed as "null".
     */
    public String getPresentationString() {
        return getRegionCode() + "/" + getNumber();
    }

    public String getUid() {
        return this.regionCode + "/" + this.number;
    }

	public Integer getId() {
		return id;
	}

	public Integer getRegionId() {
		return regionId;
	}

	public String getNumber() {
		return number;
	}

	public String getDescription() {
		return description;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public boolean isActive() {
		return active;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public boolean isEditionDisable() {
		return isEditionDisable;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setRegionId(Integer regionId) {
		this.regionId = regionId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public void setEditionDisable(boolean isEditionDisable) {
		this.isEditionDisable = isEditionDisable;
	}

    
}
