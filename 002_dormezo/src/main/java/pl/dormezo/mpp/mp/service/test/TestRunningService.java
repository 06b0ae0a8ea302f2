/*
 * Runs a test case against the simulation service and records a verdict for each of its elements.
 * A Sandbox is filled once from the test parameters and shared by all elements. Each element is
 * simulated as a parameter, function or attribute through MpService, checked against its expected
 * value by Verify, and added to one TestCaseResult. The sandbox is reset after each element so
 * evaluation state does not carry over to the next one. A RuntimeException in one element is
 * recorded as that element's error, and the remaining elements still run.
 */
package pl.dormezo.mpp.mp.service.test;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.sandbox.SandboxInspector;
import pl.dormezo.mpp.mp.sandbox.TrackedProperty;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.sandbox.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.service.function.rhino.logger.SimulationLogger;
import pl.dormezo.mpp.mp.test.TestCase;
import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;
import pl.dormezo.mpp.utils.Messages;

/**
 * Service for running test case.
 */
@Service
public class TestRunningService {

    private final Logger logger = LoggerFactory.getLogger(TestRunningService.class);


    /**
     * Performs the actual simulation of parameters, functions and attributes against a sandbox.
     */
    @Autowired
    private MpService service;

    /**
     * Handed to every Sandbox created in prepareSandbox.
     */
    @Autowired
    private SandboxInspector sandboxInspector;

    /**
     * Run test case. If result has expected value then check it.
     *
     * @param testCase test data as test elements and test parameters.
     * @return test case results
     */
    public TestCaseResult runTestCase(TestCase testCase) {
        // Verification is on and the tolerance is null, so numbers must match exactly once both
        // are rounded to six decimal places.
        return runTestCase(testCase, true, null);
    }

    /**
     * With verifyResultValue false, every element whose evaluation status is OK counts as SUCCESS
     * whatever its expected value. A null tolerance means exact comparison after rounding. Each
     * call builds and returns a new result object.
     */
    public TestCaseResult runTestCase(TestCase testCase, boolean verifyResultValue, SimulationTolerance tolerance) {

        TestCaseResult testResult = createTestResult();

        doRunTestCase(testCase, testResult, verifyResultValue, tolerance);

        return testResult;
    }

    private void doRunTestCase(TestCase testCase, TestCaseResult testResult, boolean verifyResultValue, SimulationTolerance tolerance) {

        // The sandbox is built once per test case from the test parameters and reused for every
        // element.
        Sandbox sandbox = prepareSandbox(testCase);
        for (TestElement testElement : testCase.getTestElements()) {
            doRunTestElement(testElement, testResult, sandbox, verifyResultValue, tolerance, testCase.getColumnDelimiter());

            sandbox.reset(); //Important! reset the state of Sandbox after evaluation testElement
        }
    }

    private void doRunTestElement(TestElement testElement, TestCaseResult testResult, Sandbox sandbox, boolean verifyResultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {

        // Binding before evaluation ties SimulationLogger output to this element's
        // EvaluationResult. The finally block unbinds even when evaluation throws, so the binding
        // never outlives the element.
        SimulationLogger.bind(sandbox.getResult());

        try {
            doRunTestElementInternal(testElement, testResult, sandbox, verifyResultValue, tolerance, columnDelimiter);
        } finally {
            SimulationLogger.unbind();
        }
    }

    private void doRunTestElementInternal(TestElement testElement, TestCaseResult testResult, Sandbox sandbox, boolean verifyResultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {

        // The start time is read only when an exception is caught, to report elapsed milliseconds
        // with the error. Normal results carry the sandbox's own evaluation time instead.
        long st = System.nanoTime();
        try {

            Object resultValue = simulateValue(testElement, sandbox);
            TestElementResult result = analyseAndPrepareTestElementResult(testElement, sandbox.getResult(), resultValue, sandbox.getResult().getEvaluationTime(), verifyResultValue, tolerance, columnDelimiter);
            testResult.addTestElementResult(testElement, result);

            // Runs after the result is stored and mutates that same object, so the missing-data
            // exception still appears in testResult.
            checkMissedInSandbox(sandbox, result);

        } catch (RuntimeException ex) {
            // Catches failures from simulation or result analysis. The error goes into the result,
            // and the caller's loop goes on to reset the sandbox and run the next element.
            testResult.addTestError(testElement, ex, catchTime(st));
        }
    }

    /**
     * Acts only on INVALID evaluations. It joins the names of MISSING tracked properties with
     * commas, keeping the trailing comma (for example "age,sex,"). If any are found, it attaches a
     * message exception to the result.
     */
    private void checkMissedInSandbox(Sandbox sandbox, TestElementResult result) {

        if (sandbox.getResult().getStatus() == EvaluationStatus.INVALID) {
            StringBuilder missing = new StringBuilder();
            for (TrackedProperty property : sandbox.getResult().getTrackedProperties()) {
                if (property.getStatus() == PropertyEvaluationStatus.MISSING) {
                    missing.append(property.getProperty().getName()).append(',');
                }
            }

            if (missing.length() > 0) {
                result.setResultException(new RuntimeException(Messages.message("tester.missingTestData", missing.toString())));
            }
        }
    }

    /**
     * Only an OK status leads to comparing values; any other status yields ERROR with no result
     * value. With verification on, an expected value that is null or an empty String gives
     * NO_EXPECTED rather than FAILURE.
     */
    private TestElementResult analyseAndPrepareTestElementResult(TestElement testElement, EvaluationResult evaluationResult, Object resultValue, long et, boolean verifyResultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        TestElementResult result;
        EvaluationStatus status = evaluationResult.getStatus();
        switch (status) {
            case OK:
                Object expectedValue = testElement.getExpectedValue();
                if (verifyResultValue) {
                    if (StringUtils.isEmpty(expectedValue)) {
                        return new TestElementResult(TestResultType.NO_EXPECTED, evaluationResult, resultValue, et);
                    }

                    boolean verified = doVerify(testElement.getExpectedValue(), resultValue, tolerance, columnDelimiter);
                    result = new TestElementResult(verified ? TestResultType.SUCCESS : TestResultType.FAILURE, evaluationResult, resultValue, et);
                } else {
                    result = new TestElementResult(TestResultType.SUCCESS, evaluationResult, resultValue, et);
                }
                break;
            default:
                result = new TestElementResult(TestResultType.ERROR, evaluationResult, et);
                break;
        }
        return result;
    }

    /** Verification errors are logged and treated as a failed check. */
    private boolean doVerify(Object rawExpectedValue, Object resultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {
        boolean res = false;
        try {
            res = _doVerify(rawExpectedValue, resultValue, tolerance, columnDelimiter);
        } catch (RuntimeException e) {
            logger.warn("failed to verify test result",e );
        }
        return res;
    }

    /**
     * For table results (ParamValue), the raw expected text is parsed into a ParamValue using the
     * column delimiter, with the result passed in as the template. Otherwise, or when that parse
     * yields null, the raw expected value goes to Verify unchanged. A non-String expected value
     * here raises ClassCastException, which doVerify turns into false.
     */
    private boolean _doVerify(Object rawExpectedValue, Object resultValue, SimulationTolerance tolerance, ColumnDelimiter columnDelimiter) {

        ParamValue expectedValue = null;

        if (resultValue instanceof ParamValue) {
            final ParamValueTransformer.TransformAttributes transformAttributes = new ParamValueTransformer.TransformAttributes((String) rawExpectedValue, columnDelimiter);
            expectedValue = ParamValueTransformer.transformStringToParamValue(transformAttributes, (ParamValue) resultValue);
        }
        return Verify.verify(expectedValue == null ? rawExpectedValue : expectedValue, resultValue, tolerance);
    }

    private Sandbox prepareSandbox(TestCase testCase) {
        // A new sandbox is created on each call, and the parameters are set in the order the test
        // case lists them.
        Sandbox sx = new Sandbox(this.sandboxInspector);
        for (SandboxArgument tp : testCase.getTestParameters()) {
            sx.set(tp.getCode(), tp.getType(), tp.getValue());
        }
        return sx;
    }

    private TestCaseResult createTestResult() {
        return new TestCaseResult();
    }

    /**
     * Truncates to whole milliseconds; for example, 2,500,000 ns elapsed gives 2.
     */
    private static long catchTime(long startPointTimeNano) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startPointTimeNano);
    }

    /**
     * Only AttributeTestElement supplies a domain attribute; for other elements attr stays null,
     * and only the ATTRIBUTE branch uses it.
     */
    public Object simulateValue(TestElement testElement, Sandbox sandbox) {
        String testElementType = testElement.getType();
        String testElementName = testElement.getName();
        List<FunctionArgumentValueSource> argumentSources = testElement.getFunctionArguments();
        HyperonDomainAttribute attr = null;
        if (testElement instanceof TestElement.AttributeTestElement) {
            TestElement.AttributeTestElement ate = (TestElement.AttributeTestElement) testElement;
            attr = ate.getAttribute();
        }
        return simulateValue(testElementType, testElementName, sandbox, argumentSources, attr);
    }

    /**
     * Passes an empty argument list and a null attribute, so it is meant for parameter and
     * function types.
     */
    public Object simulateValueNoFunctionArguments(String type, String name, Sandbox sandbox) {
        return simulateValue(type, name, sandbox, Collections.emptyList(), null);
    }

    private Object simulateValue(String type, String name, Sandbox sandbox, Collection<FunctionArgumentValueSource> arguments, HyperonDomainAttribute attr) {
        Object resultValue;
        //----------------- Simulate the value.
        final TestElementType elementType = TestElementType.get(type);
        // Any type other than the three handled ones ends in a HyperonRuntimeException that names
        // the raw type string.
        switch (elementType) {
            case PARAMETER:
                resultValue = service.simulateParameter(name, sandbox);
                break;
            case FUNCTION:
                resultValue = service.simulateFunction(name, sandbox, arguments);
                break;
            case ATTRIBUTE:
                resultValue = service.simulateAttribute(attr, sandbox);
                break;
            default:
                throw new HyperonRuntimeException("Simulate: unknown element type: " + type);
        }
        return resultValue;
    }

}
