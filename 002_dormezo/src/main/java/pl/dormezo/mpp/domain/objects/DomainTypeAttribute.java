/*
 * Definition of one attribute of a DomainType, with its kind, code, display order, optional group
 * and default reference. Each DomainElementAttribute points at one of these through typeAttribute,
 * and values is the inverse side of that link. values cascades every operation, so removing a
 * definition also removes the values that point at it.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;

import pl.dormezo.mpp.domain.mp.IdentifiableChangeMarker;

@Entity
public class DomainTypeAttribute extends IdentifiableChangeMarker {

    public static final int MAX_CODE_LENGTH = 100;

    public static final int MAX_NAME_LENGTH = 255;

    /**
     * Private limit used only for the groupName column length.
     */
    private static final int MAX_GROUP_LENGTH = 100;


    @ManyToOne(fetch = LAZY, optional = false)
    private DomainType type;

    /**
     * Required, and stored by DtaType constant name.
     */
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private DtaType attrtype;

    /**
     * unique = false lets the same code repeat across rows; the column allows 200 characters, but
     * validation caps code at 100.
     */
    @Column(nullable = false, length = MAX_CODE_LENGTH * 2, unique = false)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    /**
     * attrOrder and groupOrder are primitive ints, so an unset order is stored as 0.
     */
    @Column(nullable = false)
    private int attrOrder;

    /**
     * Same enum and text pairing as refType and refName on DomainElementAttribute; both may be
     * null.
     */
    @Column(nullable = true)
    @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType defaultRefType;

    /**
     * No length is given, so the provider's default applies, unlike the 4000 characters of
     * refName.
     */
    @Column(nullable = true)
    private String defaultRefName;

    @Column(nullable = true, length = MAX_GROUP_LENGTH)
    private String groupName;

    @Column(nullable = false)
    private boolean archive;

    @Column(nullable = false)
    private int groupOrder;

    @OneToMany(mappedBy = DomainElementAttribute_.TYPE_ATTRIBUTE, fetch = LAZY, cascade = CascadeType.ALL)
    private List<DomainElementAttribute> values = new ArrayList<>();

    public DomainType getType() {
        return type;
    }

    public void setType(DomainType type) {
        this.type = type;
    }

    public DtaType getAttrtype() {
        return attrtype;
    }

    public void setAttrtype(DtaType attrtype) {
        this.attrtype = attrtype;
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

    public int getAttrOrder() {
        return attrOrder;
    }

    public void setAttrOrder(int attrOrder) {
        this.attrOrder = attrOrder;
    }

    public DomainObjectTypeAttributeValueType getDefaultRefType() {
        return defaultRefType;
    }

    public void setDefaultRefType(DomainObjectTypeAttributeValueType defaultRefType) {
        this.defaultRefType = defaultRefType;
    }

    public String getDefaultRefName() {
        return defaultRefName;
    }

    public void setDefaultRefName(String defaultRefName) {
        this.defaultRefName = defaultRefName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(int groupOrder) {
        this.groupOrder = groupOrder;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }
}
