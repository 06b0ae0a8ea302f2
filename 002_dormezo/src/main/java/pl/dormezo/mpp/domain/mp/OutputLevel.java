/*
 * Output level of a parameter, stored under the discriminator value output, with array and
 * external flags on top of the shared level fields. Its parameter_id_out foreign key backs
 * Parameter.outputParameterLevels and is separate from the input levels' column. The
 * back-reference is kept out of JSON to avoid a Parameter-to-level-to-Parameter cycle.
 */
package pl.dormezo.mpp.domain.mp;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue("output")
public class OutputLevel
    extends ParameterLevel {

    private boolean array;

    private boolean external;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "parameter_id_out")
    private Parameter parameter;

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    @Override
    public Type getLevelType() {
        return Type.OUTPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("OutputLevel[").append(getCode());
        sb.append(", type=").append(getType());
        sb.append(", orderNo=").append(getOrderNo());
        sb.append(", type=").append(getLevelType());
        // Each flag is printed only when true, so a plain level shows neither.
        if (array) {
            sb.append(", array");
        }
        if (external) {
            sb.append(", external");
        }
        sb.append(']');
        return sb.toString();
    }
}
