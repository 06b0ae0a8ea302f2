package pl.dormezo.mpp.mp.sandbox.definition;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents complex type defined in Sandbox.
 * <p>
 * SandboxType consists of SandboxAttributes that can be primitives, complex sandbox types or tordetra types.
 * <p>
 * SandboxType specified as contextModel=false is model for collection in property dictionary.
 * SandboxType specified as contextModel=true is model for context in property dictionary.
 */
@Entity
public class SandboxType extends BaseSandboxTypesDefinitionEntity {

    /**
     * ManyToOne with SandboxTypesDefinition
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private SandboxTypesDefinition definition;

    /**
     * OneToMany with SandboxAttribute
     */
    @OneToMany(mappedBy = "type", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<SandboxAttribute> definiedAttributes = new HashSet<>();

    /**
     * Indicates that this type is a context model.
     * Value false means that this is a collection model.
     */
    @Column(nullable = false)
    private boolean contextModel;
    
    /**
     * At most 50 characters.
     */
    @Column(length = 50)
    private String gmoTableName;

    @SuppressWarnings("unused")
    protected SandboxType() {}

    public SandboxType(String name, String description) {
        super(name, description);
    }

    protected void setDefinition(SandboxTypesDefinition model) {
        this.definition = model;
    }

    public SandboxTypesDefinition getDefinition() {
        return definition;
    }

    /**
     * SandboxAttribute.type owns the relation (mappedBy), so the link is persisted only because
     * setType is called here.
     */
    public void addAttribute(SandboxAttribute attribute) {
        definiedAttributes.add(attribute);
        attribute.setType(this);
    }
    
    /**
     * The attribute's own type reference is left as is. Orphan removal deletes the removed
     * attribute when changes are flushed.
     */
    public void removeAttribute(SandboxAttribute attribute) {
        definiedAttributes.remove(attribute);
    }
    
    /**
     * Removes every attribute whose id equals attrId.
     */
    public void removeAttribute(int attrId) {
        definiedAttributes.removeIf(attr -> attr.getId() == attrId);
    }

    public SandboxAttribute getAttributeByName(String attributeName) {
        return getByName(attributeName, definiedAttributes);
    }

    public boolean existsAttributeWithName(String attributeName) {
        return contains(attributeName, definiedAttributes);
    }

    /**
     * Returns the live set, and attributes added through it do not get their type set.
     */
    public Set<SandboxAttribute> getDefiniedAttributes() {
        return definiedAttributes;
    }

    public boolean isContextModel() {
        return contextModel;
    }

    /**
     * False marks a collection model, true a context model.
     */
    public void setContextModel(boolean contextModel) {
        this.contextModel = contextModel;
    }

    public String getGmoTableName() {
        return gmoTableName;
    }

    public void setGmoTableName(String gmoTableName) {
        // Blank or whitespace-only names are stored as null.
        if (StringUtils.isBlank(gmoTableName)) {
            this.gmoTableName = null;
        } else {
            this.gmoTableName = gmoTableName;
        }
    }

}
