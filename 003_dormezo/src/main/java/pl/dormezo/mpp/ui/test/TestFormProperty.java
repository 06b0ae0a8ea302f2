/*
 * Mutable holder that pairs a test argument with a form property, with a getter and setter for
 * each. The two-argument constructor chains to the empty one and then sets both fields.
 */
package pl.dormezo.mpp.ui.test;

import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;

public class TestFormProperty {
    private FormProperty property;
    private TestArgument parameter;

    public TestFormProperty() {
    }

    public TestFormProperty(TestArgument parameter, FormProperty property) {
        this();
        this.property = property;
        this.parameter = parameter;
    }

    public FormProperty getProperty() {
        return property;
    }

    public void setProperty(FormProperty property) {
        this.property = property;
    }

    public TestArgument getParameter() {
        return parameter;
    }

    public void setParameter(TestArgument parameter) {
        this.parameter = parameter;
    }
}
