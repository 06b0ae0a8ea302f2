/*
 * Maps one extra attribute row tied to a required domain element. The public limits serve both as
 * column sizes and as bean validation bounds, so schema and validation agree, and changing a limit
 * changes both.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.validation.constraints.Size;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * An extra (dynamic) attribute of one domain element, not declared by its type. The value is a
 * literal or a reference to a parameter or function, as told by refType.
 */
@Entity
public class DomainElementExtraAttr extends Identifiable {

    public static final int MAX_CODE_LENGTH = 100;

    public static final int MAX_NAME_LENGTH = 255;

    /**
     * A required link that is loaded lazily: getDomainElement may return a proxy that is only
     * filled when one of its fields is used.
     */
    @ManyToOne(fetch = LAZY, optional = false)
    private DomainElement domainElement;

    /**
     * Enforced twice: NOT NULL in the column and at most MAX_CODE_LENGTH characters by validation.
     */
    @Column(nullable = false, length = MAX_CODE_LENGTH)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    /**
     * No length is given, so JPA's default of 255 applies, which matches MAX_NAME_LENGTH.
     */
    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column(length = L100)
    private String attrType;

    @Column(nullable = true)
    @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType refType;

    /**
     * Nullable and bounded by LONG_FIELD_LENGTH; nothing here checks that the value suits refType.
     */
    @Column(nullable = true, length = LONG_FIELD_LENGTH)
    private String attrValue;

    public DomainElement getDomainElement() {
        return domainElement;
    }

    public void setDomainElement(DomainElement domainElement) {
        this.domainElement = domainElement;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttrType() {
        return attrType;
    }

    public void setAttrType(String attrType) {
        this.attrType = attrType;
    }

    public DomainObjectTypeAttributeValueType getRefType() {
        return refType;
    }

    public void setRefType(DomainObjectTypeAttributeValueType refType) {
        this.refType = refType;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }
}
