package pl.dormezo.mpp.mp.sandbox.definition;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

/**
 * Provides a sandbox attribute's data type definition. It can be either based on tordetra's type
 * (name of type defined in tordetra engine) or on sandbox type (collection/map of attributes).
 */
@Embeddable
public class SandboxAttributeDataType {

    /**
     * Reference to complex type. It may be null, if tordetra type is not null
     */
    @ManyToOne(fetch=FetchType.LAZY)
    private SandboxType sandboxType;

    /**
     * One of tordetra engine defined types.
     * It may be null, if complex type is not null
     */
    @Column(length=512, nullable=true)
    private String tordeTraTypeName;

    /**
     * It indicates the attribute data type definition source. Can be one of values:
     * <ul>
     * <li>SMART_PARAM: definition is based on tordetra's type</li>
     * <li>SANDBOX_DEFINITION: definition is based on sandbox type</li>
     * </ul>
     */
    @Enumerated(EnumType.STRING)
    private TypeDefinitionSource typeDefinedBy;

    /**
     * The setters are independent. Keeping typeDefinedBy consistent with whichever of sandboxType
     * or tordeTraTypeName is set is left to the caller.
     */
    public void setSandboxType(SandboxType sandboxType) {
        this.sandboxType = sandboxType;
    }

    public void setTordeTraTypeName(String tordeTraTypeName) {
        this.tordeTraTypeName = tordeTraTypeName;
    }

    public void setTypeDefinedBy(TypeDefinitionSource typeDefinedBy) {
        this.typeDefinedBy = typeDefinedBy;
    }

    public SandboxType getSandboxType() {
        return sandboxType;
    }

    public String getTordeTraTypeName() {
        return tordeTraTypeName;
    }

    /**
     * May be null until set. SandboxAttribute.toString prints it as given.
     */
    public TypeDefinitionSource getTypeDefinedBy() {
        return typeDefinedBy;
    }

}
