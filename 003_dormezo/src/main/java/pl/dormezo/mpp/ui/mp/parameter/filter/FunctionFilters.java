/*
 * Holds a saved function filter written with type FUNCTION. FilterSerializator always builds it
 * with one part null, and Jackson rebuilds it through the annotated constructor.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A saved function filter: either one function, named by its code, or a filter over many
 * functions. The other part is null.
 */
public final class FunctionFilters {

    /**
     * Both parts are read as null when their members are missing, e.g. when the text was saved
     * with another type.
     */
    private final String singleFunctionCode;
    private final ManyParamFunFilter manyFunctions;

    @JsonCreator
    FunctionFilters(@JsonProperty("singleFunctionCode") String singleFunctionCode,
                    @JsonProperty("manyFunctions") ManyParamFunFilter manyFunctions) {
        this.singleFunctionCode = singleFunctionCode;
        this.manyFunctions = manyFunctions;
    }

    public String getSingleFunctionCode() {
        return singleFunctionCode;
    }

    public ManyParamFunFilter getManyFunctions() {
        return manyFunctions;
    }
}
