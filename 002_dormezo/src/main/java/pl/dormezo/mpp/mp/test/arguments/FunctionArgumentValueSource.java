/*
 * Holds one named argument of a function as a test argument, keyed by the code
 * "functionName#argumentName". It can be built from a formal argument description, which also
 * fills in the type and keeps the description. It can also be built from a bare name pair or a
 * parsed code, which leaves the type and description unset, so isComplete reports false until they
 * are supplied. Jackson writes each instance once and refers to repeats by argumentName. The code,
 * the formal argument and the completeness flag are left out of JSON.
 */
package pl.dormezo.mpp.mp.test.arguments;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

/**
 * Name of function argument and default value of this argument (it it exists).
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "argumentName")
public class FunctionArgumentValueSource implements TestArgument {

    /**
     * Separates function name from main argument.
     */
    public static final String NAME_ARGUMENT_SEPARATOR = "#";
    /**
     * Name of function.
     */
    protected String functionName;

    /**
     * Type of argument.
     */
    protected String type;

    /**
     * Name of argument.
     */
    protected String argumentName;

    /**
     * Value that is set by user.
     */
    protected String value;

    private FunctionFormalArgumentDto formalArgument;

    /**
     * Parses a code of the form getCode produces and returns null when the code has no "#" at all.
     * Only the first "#" splits: "calc#amount#x" gives function "calc" and argument "amount#x",
     * and "calc#" gives an empty argument name. Type and formal argument stay null here.
     */
    public static FunctionArgumentValueSource fromCode(String code) {
        if (!code.contains(NAME_ARGUMENT_SEPARATOR)) {
            return null;
        }
        String[] functionNameAndArg = code.split(NAME_ARGUMENT_SEPARATOR, 2);
        return new FunctionArgumentValueSource(functionNameAndArg[0], functionNameAndArg[1], null);
    }

    public FunctionArgumentValueSource() {
    }

    public FunctionArgumentValueSource(@NotNull String functionName,
                                       @NotNull FunctionFormalArgumentDto argument,
                                       String value) {
        this.functionName = functionName;
        this.argumentName = argument.getName();
        this.value = value;
        // The type is stored as the canonical name of the formal argument's type, which is the
        // string form the TestArgument contract asks for.
        this.type = argument.getType().getCanonicalName();
        this.formalArgument = argument;
    }

    public FunctionArgumentValueSource(@NotNull String functionName,
                                       @NotNull FunctionFormalArgumentDto argument) {
        this(functionName, argument, null);
    }

    /**
     * Leaves type and formal argument null, so an instance made this way is not complete until
     * setType and setFormalArgument are called.
     */
    public FunctionArgumentValueSource(@NotNull String functionName,
                                       @NotNull String argumentName,
                                       String value) {
        this.functionName = functionName;
        this.argumentName = argumentName;
        this.value = value;
    }

    @JsonIgnore
    @Override
    public String getCode() {
        // Derived on each call rather than stored, so it follows any change to the name fields and
        // is never serialized.
        return functionName + NAME_ARGUMENT_SEPARATOR + argumentName;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getArgumentName() {
        return argumentName;
    }


    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @JsonIgnore
    public FunctionFormalArgumentDto getFormalArgument() {
        return formalArgument;
    }

    public void setFormalArgument(FunctionFormalArgumentDto formalArgument) {
        this.formalArgument = formalArgument;
    }

    public String getFunctionName() {
        return functionName;
    }

    @JsonIgnore
    public boolean isComplete() {
        // True only when both the formal argument and the type are present; the formal-argument
        // constructors set both at once.
        return getFormalArgument() != null && getType() != null;
    }
}
