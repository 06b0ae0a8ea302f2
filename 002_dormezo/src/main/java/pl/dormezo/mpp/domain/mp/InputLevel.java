/*
 * Input level of a parameter. It adds matching settings (matcher, reverse flag, property, level
 * creator and union flag) to the shared level fields and links back to its owning Parameter. Rows
 * carry the discriminator value input. The parameter_id_in foreign key is the column that
 * Parameter.inputParameterLevels maps through mappedBy, so this side is the one that writes the
 * link.
 */
package pl.dormezo.mpp.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("input")
public class InputLevel
        extends ParameterLevel {

    @Column(length = 30)
    private String matcher;

    /**
     * Explicit column name because the field name alone would not give reverse_matcher.
     */
    @Column(name = "reverse_matcher")
    private boolean reverseMatcher;

    private String property;

    @Column(length = Identifiable.L100)
    private String levelCreator;

    /**
     * union is an SQL reserved word, so the column is named union_flag.
     */
    @Column(name = "union_flag")
    private boolean union;

    /**
     * Kept out of JSON so that serializing a Parameter with its levels does not recurse back into
     * the Parameter. optional = true lets a level exist without an owner.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "parameter_id_in")
    private Parameter parameter;

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public String getMatcher() {
        return matcher;
    }

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public boolean isUnion() {
        return union;
    }

    public void setUnion(boolean union) {
        this.union = union;
    }

    public String getLevelCreator() {
        return levelCreator;
    }

    public void setLevelCreator(String levelCreator) {
        this.levelCreator = levelCreator;
    }

    public boolean isReverseMatcher() {
        return reverseMatcher;
    }

    public void setReverseMatcher(boolean reverseMatcher) {
        this.reverseMatcher = reverseMatcher;
    }

    @Override
    public Type getLevelType() {
        return Type.INPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("InputLevel[").append(getCode());
        sb.append(", type=").append(getType());
        sb.append(", orderNo=").append(getOrderNo());
        sb.append(", type=").append(getLevelType());
        sb.append(", prop=").append(getProperty());
        // levelCreator is printed only when set, while union is always printed.
        if (levelCreator != null) {
            sb.append(", levelCreator=").append(levelCreator);

        }
        sb.append(", union=").append(isUnion());
        sb.append(']');
        return sb.toString();
    }
}
