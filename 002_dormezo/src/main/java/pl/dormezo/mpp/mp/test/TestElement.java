/*
 * Holds one tested element in the form Jackson reads and writes it. Type, name and expected value
 * are serialized, while the id and the function arguments are ignored, so arguments must be linked
 * again after reading. The id is derived on each call from the current type and name. The nested
 * subclass adds an attribute definition that is both transient and ignored, so JSON carries only
 * the base fields.
 */
package pl.dormezo.mpp.mp.test;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;

/**
 * An element of a test case: a parameter, function or domain attribute to evaluate, with the
 * expected value and, for a function, its argument values. The element's id is
 * "&lt;type&gt;@&lt;name&gt;".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestElement {

    /**
     * TestElementType uses these as its codes, so changing one also changes which abbreviations
     * TestElementType.get accepts.
     */
    public static final String ELEMENT_TYPE_PARAMETER = "parameter";
    public static final String ELEMENT_TYPE_FUNCTION = "function";
    public static final String ELEMENT_TYPE_ATTRIBUTE = "attribute";

    private static final String ID_SEPARATOR = "@";

    private String type;

    private String name;

    private String expectedValue;

    /**
     * Starts as an empty mutable list, so a new or JSON-read element reports no arguments rather
     * than null until the setter replaces the list.
     */
    private List<FunctionArgumentValueSource> functionArguments = new ArrayList<>();

    /**
     * Needed for Jackson reading; type and name stay null until their setters run.
     */
    public TestElement() {
    }

    public TestElement(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Id of an element, e.g. "parameter@P_AGE".
     */
    public static String testElementId(String type, String name) {
        // Plain concatenation, so a null part shows as the text "null", e.g. type null and name
        // P_AGE give "null@P_AGE".
        return type + ID_SEPARATOR + name;
    }

    /**
     * Ignored so the derived id is neither written to JSON nor expected when reading.
     */
    @JsonIgnore
    public String getId() {
        return testElementId(type, name);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpectedValue() {
        return expectedValue;
    }

    public void setExpectedValue(String expectedValue) {
        this.expectedValue = expectedValue;
    }

    /**
     * Argument values of the function of this element (linked by the test case, not stored with
     * the element).
     */
    @JsonIgnore
    public List<FunctionArgumentValueSource> getFunctionArguments() {
        return functionArguments;
    }

    @JsonIgnore
    public void setFunctionArguments(List<FunctionArgumentValueSource> functionArguments) {
        // Keeps the given list itself, so caller and element share it; a null list is stored and
        // later returned as null.
        this.functionArguments = functionArguments;
    }

    @Override
    public String toString() {
        // E.g. type "parameter", name "P_AGE", expected "18" give TestElement[parameter@P_AGE,
        // expected=18].
        return "TestElement[" + getId() + ", expected=" + expectedValue + "]";
    }

    /**
     * An element that evaluates a domain attribute. The attribute definition comes from the domain
     * cache and is not stored with the test case: a stored element is read back as a plain
     * element and rebuilt from the cache.
     */
    public static class AttributeTestElement extends TestElement {

        /**
         * Transient and ignored together, so the definition never goes out with the element by
         * Java serialization or by JSON.
         */
        @JsonIgnore
        private transient HyperonDomainAttribute attribute;

        public AttributeTestElement(HyperonDomainAttribute attribute, String name) {
            // The type is always the attribute code; only the name comes from the caller.
            super(ELEMENT_TYPE_ATTRIBUTE, name);
            this.attribute = attribute;
        }

        @JsonIgnore
        public HyperonDomainAttribute getAttribute() {
            return attribute;
        }
    }
}
