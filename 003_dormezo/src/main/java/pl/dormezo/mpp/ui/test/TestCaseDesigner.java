/*
 * Keeps the test case being edited in the GUI and the result of its last run, and routes edits
 * through itself so that the single registered listener hears of added, removed or modified test
 * elements and arguments. Parameters, attributes and functions are added only when no element of
 * that type and name exists, and adding a parameter or function also adds the arguments it needs.
 * createNewTestCase or openTestCase must run before any edit, since the test case field starts
 * null. A run binds the work session for the call, stores the result, and turns properties that
 * evaluation reported missing into new sandbox arguments.
 */
package pl.dormezo.mpp.ui.test;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.sandbox.SandboxProperty;
import pl.dormezo.mpp.mp.sandbox.TrackedProperty;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.sandbox.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;

/**
 * Class that represents behaviour of test case presented on GUI. Following interaction method are provided:
 * <ul>
 *     <li>row adding and removing</li>
 *     <li>row moving</li>
 *     <li>running and clearing</li>
 * </ul>
 *
 * <p>Designer allows to return list of current parameters and function arguments.</p>
 *
 */
public class TestCaseDesigner {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestCaseDesigner.class);

    /**
     * Event codes passed to the fire methods, whose switches map each code to one listener
     * callback; any other value is ignored.
     */
    public static final int EVENT_REMOVED = 1;
    public static final int EVENT_ADDED = 2;
    public static final int EVENT_MODIFIED = 3;
    public static final String ELEMENT_TYPE_PARAMETER = "parameter";
    public static final String ELEMENT_TYPE_FUNCTION = "function";
    public static final String ELEMENT_TYPE_ATTRIBUTE = "attribute";
    /**
     * Built once and removed from each function's argument list in addFunctionArgument's caller,
     * so the removal depends on how FunctionFormalArgumentDto defines equality.
     */
    private static final FunctionFormalArgumentDto IGNORED_DEFAULT_CONTEXT = FunctionFormalArgumentDto.newDefaultContext();

    /**
     * Only one listener is held; registerListener replaces it, and while it is null, events are
     * silently dropped.
     */
    private TestCaseDesignerListener listener;

    private TestRunningService testRunner;

    private TestCase testCase;

    /**
     * Null before the first run and after clearDesigner, which is why getTestElementResult must
     * check it.
     */
    private TestCaseResult testResult;

    public TestCaseDesigner(TestRunningService testRunner, TestCaseDesignerListener listener) {
        this.testRunner = testRunner;
        if (listener != null) {
            registerListener(listener);
        }
    }

    /**
     * If the parameter is already present nothing happens, not even argument creation. Otherwise
     * each input level with a non-blank property becomes a sandbox argument with a null value;
     * addSandboxArgument skips existing codes, so two parameters sharing a property yield one
     * argument.
     */
    public void addParameterToTest(ParameterDto parameter){
        if(!containsTestElement(ELEMENT_TYPE_PARAMETER, parameter.getCode())) {
            TestElement element = testCase.addTestElement(TestElementType.PARAMETER, parameter.getCode());
            fireTestElementEvent(EVENT_ADDED, element);

            for (InputLevelDto level : parameter.getInputLevels()) {
                if (StringUtils.isNotBlank(level.getProperty())) {
                    addSandboxArgument(level.getProperty(), level.getType(), null);
                }
            }
        }
    }

    public void addAttributeToTest(HyperonDomainAttribute attr){
        // The same resolved code serves both as the presence key and as the new element's name.
        if(!containsTestElement(ELEMENT_TYPE_ATTRIBUTE, MpElementDecorator.AttributeDecorator.attributeCodeResolver(attr))) {
            TestElement element = testCase.addTestElement(attr, MpElementDecorator.AttributeDecorator.attributeCodeResolver(attr));
            fireTestElementEvent(EVENT_ADDED, element);
        }
    }

    public void addFunctionToTest(FunctionDto function) {
        if(!containsTestElement(ELEMENT_TYPE_FUNCTION, function.getName())) {
            // addTestElement looks the element up again and fires the added event itself.
            addTestElement(ELEMENT_TYPE_FUNCTION, function.getName());

            List<FunctionFormalArgumentDto> arguments = FunctionImplDto.getArguments(function);
            // The remaining formal arguments are added without a presence check, each firing its
            // own added event.
            arguments.remove(IGNORED_DEFAULT_CONTEXT);
            for (FunctionFormalArgumentDto fa : arguments) {
                addFunctionArgument(new FunctionArgumentValueSource(function.getName(), fa));
            }
        }
    }

    public void addTestElement(String elementType, String elementName) {
        TestElement element = testCase.getTestElement(elementType, elementName);
        if (element == null) {
            element = testCase.addTestElement(elementType, elementName);
            fireTestElementEvent(EVENT_ADDED, element);
        }
    }

    /**
     * Events fire only when the test case reports a real removal. The element's stored result is
     * dropped, then each of its function arguments is announced as removed before the element
     * itself.
     */
    public void removeTestElement(TestElement element) {
        if (testCase.removeTestElement(element)) {
            if (testResult != null) {
                testResult.removeTestElementResult(element);
            }
            for (FunctionArgumentValueSource arg : element.getFunctionArguments()) {
                fireParameterEvent(EVENT_REMOVED, arg);
            }
            fireTestElementEvent(EVENT_REMOVED, element);
        }
    }

    /**
     * An existing argument with this code is left untouched, even if the given type or value
     * differ.
     */
    public void addSandboxArgument(String code, String type, String value) {
        TestArgument parameter = testCase.getTestArgument(code);
        if (parameter == null) {
            parameter = testCase.addSandboxArgument(code, type, value);
            fireParameterEvent(EVENT_ADDED, parameter);
        }
    }

    private void addFunctionArgument(FunctionArgumentValueSource testParameter) {
        testCase.addFunctionArgument(testParameter);
        fireParameterEvent(EVENT_ADDED, testParameter);
    }

    public void removeTestArgument(TestArgument parameter) {
        if (testCase.removeTestArgument(parameter)) {
            fireParameterEvent(EVENT_REMOVED, parameter);
        }
    }

    /**
     * SessionManager.unbind sits in finally, so the session is released even when the runner
     * throws. After the run, each element's evaluation result is scanned so that missing
     * properties become sandbox arguments for the next run.
     */
    public void runTestCase(WorkSession session, boolean verify, SimulationTolerance tolerance) {
        LOGGER.debug("enter runTestCase, testcase={}", testCase);
        try {
            SessionManager.bind(session);
            testResult = testRunner.runTestCase(testCase, verify, tolerance);
            LOGGER.debug("leave runTestCase, result={}", testResult);

            for (TestElement element : testCase.getTestElements()) {
                TestElementResult ter = testResult.getTestElementResult(element);
                handleTestElementEvaluationResult(ter.getEvaluationResult());
            }
        }
        finally {
            SessionManager.unbind();
        }
    }

    /**
     * A null result is skipped. For each tracked property with status MISSING, its name and type
     * are used and its value is turned into text: an Integer 42 becomes "42", while null stays
     * null. Codes already present are not added again.
     */
    private void handleTestElementEvaluationResult(EvaluationResult result) {
        if (result != null) {
            for (TrackedProperty tp : result.getTrackedProperties()) {
                PropertyEvaluationStatus status = tp.getStatus();
                SandboxProperty property = tp.getProperty();

                if (status == PropertyEvaluationStatus.MISSING) {
                    Object value = property.getValue();
                    addSandboxArgument(property.getName(), property.getType(), value == null ? null : String.valueOf(value));
                }
            }
        }
    }

    public List<TestElement> getTestElements() {
        return testCase.getTestElements();
    }

    public List<TestArgument> getTestArguments() {
        return testCase.getTestArguments();
    }

    /**
     * Returns null until a test case has been run.
     */
    public TestElementResult getTestElementResult(TestElement element) {
        if (testResult == null) return null;
        return testResult.getTestElementResult(element);
    }

    public boolean containsTestElement(String elementType, String elementName) {
        return testCase.containsTestElement(elementType, elementName);
    }

    public TestArgument getTestArgument(String code) {
        return testCase.getTestArgument(code);
    }

    public void registerListener(TestCaseDesignerListener listener) {
        this.listener = listener;
    }

    /**
     * Delivery is synchronous, so listener code runs inside the calling edit method.
     */
    private void fireTestElementEvent(int type, TestElement element) {
        if (listener != null) {
            switch (type) {
                case EVENT_REMOVED:
                    listener.testElementRemoved(element);
                    break;
                case EVENT_ADDED:
                    listener.testElementAdded(element);
                    break;
                case EVENT_MODIFIED:
                    listener.testElementModified(element);
                    break;
            }
        }
    }

    /**
     * Public entry for callers that changed an argument themselves, since the designer has no
     * method that modifies arguments.
     */
    public void fireParameterModified(TestArgument argument) {
        fireParameterEvent(EVENT_MODIFIED, argument);
    }

    private void fireParameterEvent(int type, TestArgument parameter) {
        if (listener != null) {
            switch (type) {
                case EVENT_REMOVED:
                    listener.testParameterRemoved(parameter);
                    break;
                case EVENT_ADDED:
                    listener.testParameterAdded(parameter);
                    break;
                case EVENT_MODIFIED:
                    listener.testParameterModified(parameter);
                    break;
            }
        }
    }

    /**
     * Unlike the other edits, a move fires no listener event; the meaning of the index is left to
     * TestCase.
     */
    public void moveTestElement(TestElement testElement, int destinationIndex) {
        testCase.moveTestElement(testElement, destinationIndex);
    }

    /**
     * The previous result is discarded along with the old case, so results never refer to a
     * different test case.
     */
    public void createNewTestCase() {
        clearDesigner();
        testCase = new TestCase();
    }

    public void openTestCase(TestCase testCase) {
        clearDesigner();
        this.testCase = testCase;
    }

    /**
     * Both fields are nulled; its callers assign a new test case right after.
     */
    private void clearDesigner() {
        testCase = null;
        testResult = null;
    }

    public TestCase getTestCase() {
        return testCase;
    }

    /**
     * Delegates to TestElement.testElementId so callers can build the same element key without a
     * TestElement instance.
     */
    public static String generateTestElementKey(String type, String name) {
        return TestElement.testElementId(type, name);
    }

    /**
     * Specific test element designer listener.
     *
     */
    public interface TestCaseDesignerListener {
        /**
         * Callbacks are invoked from fireTestElementEvent and fireParameterEvent after the test
         * case has already been changed.
         */
        void testElementAdded(TestElement element);

        void testElementRemoved(TestElement element);

        void testElementModified(TestElement element);

        void testParameterAdded(TestArgument argument);

        void testParameterRemoved(TestArgument argument);

        void testParameterModified(TestArgument argument);
    }

}
