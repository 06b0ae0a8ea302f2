/*
 * Value of one DomainTypeAttribute for one DomainElement. Both links are required, so a value row
 * cannot exist without its element and its attribute definition. The element owns these rows
 * through its attributes list, which cascades every operation and removes orphans.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * Represents a value of the Atrybut Inny (non extra-attribute) with type DtaType.business.
 * code of this object comes from code of DomainTypeAttribute so it can be access via
 * <code>deAttribute.getTypeAttribute().getCode()</code>
 */
@Entity
public class DomainElementAttribute extends Identifiable {

    @ManyToOne(fetch = LAZY, optional = false)
    private DomainElement domainElement;

    @ManyToOne(fetch = LAZY, optional = false)
    private DomainTypeAttribute typeAttribute;

    /**
     * Stored by constant name, so renaming a DomainObjectTypeAttributeValueType constant breaks
     * existing rows; null is allowed.
     */
    @Column(nullable = true)
    @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType refType;

    /**
     * Holds up to 4000 characters, far more than any code or name limit in this package.
     */
    @Column(nullable = true, length = 4000)
    private String refName;

    public DomainElement getDomainElement() {
        return domainElement;
    }

    public void setDomainElement(DomainElement domainElement) {
        this.domainElement = domainElement;
    }

    public DomainTypeAttribute getTypeAttribute() {
        return typeAttribute;
    }

    public void setTypeAttribute(DomainTypeAttribute typeAttribute) {
        this.typeAttribute = typeAttribute;
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return refType;
    }

    public void setRefType(DomainObjectTypeAttributeValueType refType) {
        this.refType = refType;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }
}
