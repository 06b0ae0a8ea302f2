/*
 * Persists one attribute of a SandboxType: its name and description, an embedded data type, a
 * multivalue flag, optional GMO mapping values and an optional suggested-values configuration.
 * Type links are set through SandboxType.addAttribute, which calls the protected setType. The
 * configuration is cascaded with the attribute and shares its primary key.
 */
package pl.dormezo.mpp.mp.sandbox.definition;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;

/**
 * Represents different types of attribute that can be used in property dictionary.
 * <p>
 * SandboxAttribute's data type is described by
 * See Also: {@link SandboxAttributeDataType}
 */
@Entity
public class SandboxAttribute extends BaseSandboxTypesDefinitionEntity {

    /**
     * ManyToOne with SandboxType
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private SandboxType type;

    /**
     * Data type of this attribute's value.
     * See {@link SandboxAttributeDataType}
     */
    @Embedded
    private SandboxAttributeDataType dataType;

    /**
     * Indicates that this property is multivalue property
     */
    private boolean multivalue;

    /**
     * Stored under the enum constant's name in a column limited to 10 characters.
     */
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    private SandboxAttrGmoPersistence gmoPersistence;

    @Column(length = 40)
    private String gmoColumnName;

	/**
	 * The configuration of this sandbox attribute's suggested values. Can be null if suggested values are not
	 * configured for this sandbox attribute.
	 */
	@OneToOne(cascade = CascadeType.ALL, optional = true)
	@PrimaryKeyJoinColumn
	private SuggestedValueConfiguration suggestedValueConfiguration;

	/**
	 * Needed by the persistence provider. It leaves dataType null, which toString cannot handle.
	 */
	@SuppressWarnings("unused")
    protected SandboxAttribute() {}

    public SandboxAttribute(String name, SandboxAttributeDataType dataType, String description) {
        super(name, description);
        this.dataType = dataType;
    }
    
    /**
     * Uses the name as the description as well.
     */
    public SandboxAttribute(String name, SandboxAttributeDataType dataType) {
        this(name, dataType, name);
    }

    /**
     * The collection flag is stored as multivalue. The description defaults to the name.
     */
    public SandboxAttribute(String name, SandboxAttributeDataType dataType, boolean collection) {
        this(name, dataType, name);
        
        multivalue = collection;
    }

    public void setDataType(SandboxAttributeDataType dataType) {
        this.dataType = dataType;
    }

    public SandboxAttributeDataType getDataType() {
        return dataType;
    }

    public SandboxType getType() {
        return type;
    }

    protected void setType(SandboxType type) {
        this.type = type;
    }

    public boolean isMultivalue() {
        return multivalue;
    }

    public void setMultivalue(boolean multivalue) {
        this.multivalue = multivalue;
    }

    public String getGmoColumnName() {
        return gmoColumnName;
    }

    /**
     * Blank input, including whitespace only, is stored as null rather than as an empty string.
     */
    public void setGmoColumnName(String gmoColumnName) {
        if (StringUtils.isBlank(gmoColumnName)) {
            this.gmoColumnName = null;
        } else {
            this.gmoColumnName = gmoColumnName;
        }
    }

    public SandboxAttrGmoPersistence getGmoPersistence() {
        return gmoPersistence;
    }

    public void setGmoPersistence(SandboxAttrGmoPersistence gmoPersistence) {
        this.gmoPersistence = gmoPersistence;
    }

	public SuggestedValueConfiguration getSuggestedValueConfiguration() {
		return suggestedValueConfiguration;
	}

	/**
	 * Copies this attribute's id onto the configuration to match the shared primary key join. The
	 * argument must not be null, because setId is called on it.
	 */
	public void setSuggestedValueConfiguration(SuggestedValueConfiguration suggestedValueConfiguration) {
		this.suggestedValueConfiguration = suggestedValueConfiguration;
		this.suggestedValueConfiguration.setId(getId());
	}

    @Override
    public String toString() {
        // Requires a non-null dataType, otherwise calling getTypeDefinedBy throws.
        return super.toString() + "(" + dataType.getTypeDefinedBy() + ")";
    }

}
