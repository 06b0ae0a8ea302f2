/*
 * Maps one formal argument row: a name, a data type stored by its enum name, and an optional class
 * name that refines it. The owning implementation's argument list writes the link and position
 * columns. This class holds only the signature, and its equals, hashCode and toString work on that
 * signature alone, so argument lists from two implementations can be compared item by item.
 */
package pl.dormezo.mpp.domain.mp.functions;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import pl.dormezo.mpp.domain.mp.Identifiable;

/**
 * A formal argument of a function implementation. Rows of functionformalargument are linked to the
 * implementation by function_id and ordered by ordercolumn (both kept by the implementation's
 * argument list).
 */
@Entity
public class FunctionFormalArgument extends Identifiable {

    @Column(length = 40)
    private String name;

    /**
     * Stored as the constant's name, so renaming a FunctionArgumentDataType constant means
     * existing rows no longer map to it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "datatype", length = CODE_FIELD_LENGTH)
    private FunctionArgumentDataType dataType;

    @Column(name = "class", length = L200)
    private String specifiedClassCanonicalName;

    /**
     * JPA needs this no-argument constructor to instantiate rows when loading them.
     */
    public FunctionFormalArgument() {
    }

    public FunctionFormalArgument(String name, FunctionArgumentDataType dataType, String specifiedClassCanonicalName) {
        this.name = name;
        this.dataType = dataType;
        this.specifiedClassCanonicalName = specifiedClassCanonicalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FunctionArgumentDataType getDataType() {
        return dataType;
    }

    public void setDataType(FunctionArgumentDataType dataType) {
        this.dataType = dataType;
    }

    public String getSpecifiedClassCanonicalName() {
        return specifiedClassCanonicalName;
    }

    public void setSpecifiedClassCanonicalName(String specifiedClassCanonicalName) {
        this.specifiedClassCanonicalName = specifiedClassCanonicalName;
    }

    /**
     * Arguments are equal when name, data type and class name are; the id takes no part, so a
     * stored argument equals a new one with the same signature.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FunctionFormalArgument)) {
            return false;
        }
        FunctionFormalArgument that = (FunctionFormalArgument) o;
        return Objects.equals(name, that.name)
                && dataType == that.dataType
                && Objects.equals(specifiedClassCanonicalName, that.specifiedClassCanonicalName);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals. Because those fields are mutable, changing
        // one while the argument sits in a hash set or is used as a map key leaves it in the wrong
        // bucket.
        return Objects.hash(name, dataType, specifiedClassCanonicalName);
    }

    @Override
    public String toString() {
        // The class part appears only when it is set. For example, name amount with no class gives
        // FunctionFormalArgument[amount, T], where T is the data type.
        return "FunctionFormalArgument[" + name + ", " + dataType
                + (specifiedClassCanonicalName != null ? ", " + specifiedClassCanonicalName : "") + "]";
    }
}
