/*
 * Abstract base for the input and output levels of a parameter, all stored in one table. Each
 * subclass fixes getLevelType and its discriminator value. The shared fields hold a code, a label,
 * a free type string, a foreign key and a position.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * A level (column) of a parameter matrix. Input and output levels share the parameterlevel table
 * and are told apart by the leveltype column ("input" / "output").
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "leveltype", length = 10)
public abstract class ParameterLevel extends Identifiable {

    /**
     * In-memory kind only; the stored discriminator is the leveltype text, not these constant
     * names.
     */
    public enum Type {
        INPUT, OUTPUT
    }

    /**
     * Neither code nor label is marked unique or required, so both may be null.
     */
    @Column(length = NAME_FIELD_LENGTH)
    private String code;

    @Column(length = NAME_FIELD_LENGTH)
    private String label;

    /**
     * Free text of up to 100 characters, separate from the input or output kind that getLevelType
     * returns.
     */
    @Column(length = L100)
    private String type;

    @Column(length = L200)
    private String foreignKey;

    /**
     * Position among all levels of the parameter, inputs first.
     */
    private int orderNo;

    /**
     * Tells the kind of the level, fixed by the subclass.
     */
    public abstract Type getLevelType();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }
}
