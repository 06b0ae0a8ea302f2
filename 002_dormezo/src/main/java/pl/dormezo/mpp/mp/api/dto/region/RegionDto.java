/*
 * Serializable, bean-validated holder for a region: the code must be non-null and 1 to 30
 * characters long. The PROPERTY_ constants hold the bean property names of the matching fields.
 * The profile code is stored upper-cased, and copy() builds a field-by-field duplicate through the
 * setters.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class RegionDto implements Serializable {

    private static final long serialVersionUID = -6755102108010485347L;

    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_CODE = "code";
    public static final String PROPERTY_DESC = "description";
    public static final String PROPERTY_CREATED_DATE = "createdDate";
    public static final String PROPERTY_CREATED_BY = "createdBy";

    private Integer id;
    @NotNull(message = "{common.notNull}")
    @Size(min = 1, max = 30, message = "{common.incorrectCode}")
    private String code;
    private String description;
    private Date createdDate;
    private String createdBy;
    private String profileCode;

    public RegionDto() {
    }

    public RegionDto(Integer id, String code, String description, Date createdDate, String createdBy) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.createdDate = createdDate;
        this.createdBy = createdBy;
    }
    
    /**
     * Leaves description, creation data and profile code null.
     */
    public RegionDto(Integer id, String code) {
    	this.id = id;
    	this.code = code;
    }

    /**
     * Upper-cases with the default locale, so "pl1" is stored as "PL1". A null stays null instead
     * of throwing.
     */
    public void setProfileCode(String profileCode) {
        if (profileCode != null) {
            this.profileCode = profileCode.toUpperCase();
        } else {
            this.profileCode = null;
        }
    }

    /**
     * Shows only id and code: id 5 with code "R1" gives "Region#5[R1]", and null values print as
     * "null".
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder("Region");
        sb.append('#').append(id);
        sb.append('[').append(code).append(']');
        return sb.toString();
    }
    
    /**
     * The copy is shallow: the same Date instance is shared with the original, so changing it
     * through either object affects both. The profile code goes through the setter again, which
     * has no effect because it is already upper case.
     */
    public RegionDto copy() {
        RegionDto r = new RegionDto();
        r.setId(id);
        r.setCode(code);
        r.setDescription(description);
        r.setCreatedDate(createdDate);
        r.setCreatedBy(createdBy);
        r.setProfileCode(profileCode);
        return r;
    }
    
	public Integer getId() {
		return id;
	}
	
	public String getCode() {
		return code;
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
	
	public String getProfileCode() {
		return profileCode;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	public void setCode(String code) {
		this.code = code;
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
}
