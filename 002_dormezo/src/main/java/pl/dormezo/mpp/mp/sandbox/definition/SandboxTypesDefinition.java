/*
 * Persists a named property dictionary model as a set of SandboxTypes. addType and removeType keep
 * both sides of the bidirectional link in step. Lookups by id and name go through helpers
 * inherited from the base entity.
 */
package pl.dormezo.mpp.mp.sandbox.definition;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

/**
 * Represents model of property dictionary.
 */
@Entity
public class SandboxTypesDefinition extends BaseSandboxTypesDefinitionEntity {
    
    /**
     * Starts out null. addType creates it on first use, and removeType and the getter must
     * tolerate null.
     */
    @OneToMany(mappedBy = "definition", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<SandboxType> definiedTypes;

    @SuppressWarnings("unused")
    protected SandboxTypesDefinition() { }
    
    public SandboxTypesDefinition(String name, String description) {
        super(name, description);
    }

    public void addType(SandboxType type) {
        if (definiedTypes == null) {
            definiedTypes = new HashSet<>();
        }
        definiedTypes.add(type);
        type.setDefinition(this);
    }

    public void removeType(SandboxType type) {
        // The back-reference is cleared only when the type was actually in this set, so removing a
        // foreign type leaves its own definition link untouched.
        if (definiedTypes != null && definiedTypes.remove(type)) {
            type.setDefinition(null);
        }
    }

    public SandboxType getDefinedTypeById(Integer typeId) {
        return getById(typeId, definiedTypes);
    }

    public SandboxType getDefinedTypeByName(String typeName) {
        return getByName(typeName, definiedTypes);
    }

    public boolean existsTypeWithName(String typeName) {
        return contains(typeName, definiedTypes);
    }

    public Set<SandboxType> getDefiniedTypes() {
        return definiedTypes;
    }

    /**
     * Replaces the set as given without setting the types' definition back-references.
     */
    public void setDefiniedTypes(Set<SandboxType> definiedTypes) {
        this.definiedTypes = definiedTypes;
    }
    
}
