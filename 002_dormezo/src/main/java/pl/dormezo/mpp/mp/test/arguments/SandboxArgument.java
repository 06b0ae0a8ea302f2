/*
 * A plain test argument identified by its own code, with a type and a value that setValue may
 * replace. Jackson writes each instance once and refers to repeats by code.
 */
package pl.dormezo.mpp.mp.test.arguments;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;

/**
 * Test argument used in sandbox, identified by its code.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "code")
public class SandboxArgument implements TestArgument {

    protected String code;
    protected String type;
    protected String value;

    public SandboxArgument() {
    }

    public SandboxArgument(InputLevelDto level) {
        // Takes code and type from the input level and starts with no value.
        this(level.getCode(), level.getType(), null);
    }

    public SandboxArgument(String code, String type, String value) {
        this();
        this.code = code;
        this.type = type;
        this.value = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The type is not included in this text.
        return SandboxArgument.class.getSimpleName() + ": {code=" + code + ", value:" + value + "}";
    }
}
