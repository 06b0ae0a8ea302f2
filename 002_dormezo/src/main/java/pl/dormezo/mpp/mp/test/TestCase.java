/*
 * Keeps a test case's two argument lists and its element list, and keeps function elements in step
 * with the function argument values. Every change that can alter which arguments belong to which
 * function element goes through linkFunctionArguments, which rebuilds each element's argument list
 * from scratch. Arguments read from test files enter through addTestArgument, which routes each
 * one by its code to the context list or the function list. Lookups are linear scans that return
 * the first match. The getters return the live lists, so changes made directly through them skip
 * the relinking.
 */
package pl.dormezo.mpp.mp.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;

/**
 * A test case: the arguments (context values and function argument values) and the elements to
 * evaluate with their expected values. The argument values of a function are also reachable from
 * the function's element; the links are rebuilt whenever arguments or elements are replaced.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCase {

    private String name;

    /**
     * Defaults to comma when a case is built without an explicit delimiter.
     */
    private ColumnDelimiter columnDelimiter = ColumnDelimiter.COMMA;

    private List<TestElement> testElements = new ArrayList<>();

    private List<SandboxArgument> sandboxArguments = new ArrayList<>();

    private List<FunctionArgumentValueSource> functionArguments = new ArrayList<>();

    // ------------------------------------------------------------- elements

    public List<TestElement> getTestElements() {
        return testElements;
    }

    public void setTestElements(List<TestElement> testElements) {
        // Both list setters relink, so Jackson can set elements and function arguments in either
        // order; whichever comes second leaves every element linked.
        this.testElements = testElements;
        linkFunctionArguments();
    }

    /**
     * Adds an element of the given type code ("parameter", "function", "attribute").
     */
    public TestElement addTestElement(String type, String elementName) {
        return add(new TestElement(type, elementName));
    }

    public TestElement addTestElement(TestElementType type, String elementName) {
        return addTestElement(type.getCode(), elementName);
    }

    public TestElement addTestElement(TestElementType type, String elementName, String expectedValue) {
        TestElement element = addTestElement(type, elementName);
        element.setExpectedValue(expectedValue);
        return element;
    }

    public TestElement addTestElement(HyperonDomainAttribute attribute, String elementName) {
        return add(new TestElement.AttributeTestElement(attribute, elementName));
    }

    public TestElement addTestElement(HyperonDomainAttribute attribute, String elementName, String expectedValue) {
        TestElement element = addTestElement(attribute, elementName);
        element.setExpectedValue(expectedValue);
        return element;
    }

    public TestElement getTestElement(String type, String elementName) {
        return getTestElement(TestElement.testElementId(type, elementName));
    }

    /**
     * The element with the id ("type@name"), or null.
     */
    public TestElement getTestElement(String id) {
        for (TestElement element : testElements) {
            // First match wins, so if two elements share an id only the earlier one is found.
            if (element.getId().equals(id)) {
                return element;
            }
        }
        return null;
    }

    public boolean containsTestElement(String type, String elementName) {
        return getTestElement(type, elementName) != null;
    }

    /**
     * JsonIgnore on the derived views keeps them out of the serialized form, which holds only the
     * stored lists.
     */
    @JsonIgnore
    public List<String> getTestElementIds() {
        List<String> ids = new ArrayList<>(testElements.size());
        for (TestElement element : testElements) {
            ids.add(element.getId());
        }
        return ids;
    }

    /**
     * Removes the element together with its function argument values.
     *
     * @return false when the case has no such element
     */
    public boolean removeTestElement(TestElement element) {
        if (!testElements.remove(element)) {
            return false;
        }
        // Removes from the case the argument values that the last relink attached to this element;
        // the remaining elements are not relinked here.
        functionArguments.removeAll(element.getFunctionArguments());
        return true;
    }

    /**
     * Moves the element to the index in the element list.
     */
    public void moveTestElement(TestElement element, int destinationIndex) {
        if (testElements.remove(element)) {
            // The index is clamped against the list after removal. With three elements, a
            // destination of 5 becomes 2 (the end) and -1 becomes 0. An element not in the list is
            // left out rather than added.
            testElements.add(Math.max(0, Math.min(destinationIndex, testElements.size())), element);
        }
    }

    private TestElement add(TestElement element) {
        testElements.add(element);
        linkFunctionArguments();
        return element;
    }

    // ------------------------------------------------------------ arguments

    /**
     * Adds an argument read from a test file: a code "function#argument" gives a function argument
     * value, any other code a context value.
     */
    public TestArgument addTestArgument(String code, String value) {
        // fromCode yields null for a code not in function form, which sends it to the context list
        // with no type.
        FunctionArgumentValueSource functionArgument = FunctionArgumentValueSource.fromCode(code);
        if (functionArgument != null) {
            functionArgument.setValue(value);
            addFunctionArgument(functionArgument);
            return functionArgument;
        }
        return addSandboxArgument(code, null, value);
    }

    public TestArgument addSandboxArgument(String code, String type, String value) {
        SandboxArgument argument = new SandboxArgument(code, type, value);
        sandboxArguments.add(argument);
        return argument;
    }

    public void addFunctionArgument(FunctionArgumentValueSource argument) {
        functionArguments.add(argument);
        linkFunctionArguments();
    }

    /**
     * @return false when the case has no such argument
     */
    public boolean removeTestArgument(TestArgument argument) {
        // Short-circuits: the function list is searched only when no context argument was removed.
        boolean removed = sandboxArguments.remove(argument) || functionArguments.remove(argument);
        if (removed) {
            // Relinks even when a context argument was removed; that leaves the links unchanged
            // and keeps one code path.
            linkFunctionArguments();
        }
        return removed;
    }

    /**
     * The argument with the code, or null.
     */
    public TestArgument getTestArgument(String code) {
        for (TestArgument argument : getTestArguments()) {
            // Objects.equals lets a null code match an argument with a null code. Since context
            // values come first, a context argument shadows a function argument with the same
            // code.
            if (Objects.equals(argument.getCode(), code)) {
                return argument;
            }
        }
        return null;
    }

    /**
     * All arguments: context values first, then function argument values.
     */
    @JsonIgnore
    public List<TestArgument> getTestArguments() {
        // Builds a new list on each call, so adding to it changes neither argument list.
        List<TestArgument> arguments = new ArrayList<>(sandboxArguments);
        arguments.addAll(functionArguments);
        return arguments;
    }

    @JsonIgnore
    public List<String> getTestArgumentsCodes() {
        List<String> codes = new ArrayList<>();
        for (TestArgument argument : getTestArguments()) {
            codes.add(argument.getCode());
        }
        return codes;
    }

    /**
     * The context values set in the sandbox before the elements are evaluated.
     */
    @JsonIgnore
    public List<SandboxArgument> getTestParameters() {
        // Returns the same live list as getSandboxArguments; JsonIgnore keeps it from being
        // written twice.
        return sandboxArguments;
    }

    public List<SandboxArgument> getSandboxArguments() {
        return sandboxArguments;
    }

    public void setSandboxArguments(List<SandboxArgument> sandboxArguments) {
        this.sandboxArguments = sandboxArguments;
    }

    public List<FunctionArgumentValueSource> getFunctionArguments() {
        return functionArguments;
    }

    public void setFunctionArguments(List<FunctionArgumentValueSource> functionArguments) {
        this.functionArguments = functionArguments;
        linkFunctionArguments();
    }

    /**
     * Gives each function element the argument values of its function.
     */
    private void linkFunctionArguments() {
        for (TestElement element : testElements) {
            // Every element gets a new list, and a non-function element gets an empty one, so
            // links left from earlier states are always cleared.
            List<FunctionArgumentValueSource> arguments = new ArrayList<>();
            if (TestElement.ELEMENT_TYPE_FUNCTION.equals(element.getType())) {
                for (FunctionArgumentValueSource argument : functionArguments) {
                    // Matches by function name alone, so two function elements with the same name
                    // would share the same argument objects.
                    if (Objects.equals(argument.getFunctionName(), element.getName())) {
                        arguments.add(argument);
                    }
                }
            }
            element.setFunctionArguments(arguments);
        }
    }

    // ---------------------------------------------------------------- other

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ColumnDelimiter getColumnDelimiter() {
        return columnDelimiter;
    }

    public void setColumnDelimiter(ColumnDelimiter columnDelimiter) {
        this.columnDelimiter = columnDelimiter;
    }

    @Override
    public String toString() {
        return "TestCase[" + name + ", elements=" + getTestElementIds() + ", arguments=" + getTestArgumentsCodes() + "]";
    }
}
