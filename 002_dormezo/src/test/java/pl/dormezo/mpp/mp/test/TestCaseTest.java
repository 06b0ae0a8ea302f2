package pl.dormezo.mpp.mp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestCaseTest {

    @Test
    public void functionArgumentsFollowTheirFunctionElement() {
        TestCase testCase = new TestCase();
        TestElement function = testCase.addTestElement(TestElementType.get("FUN"), "calc", "10");
        testCase.addTestArgument("calc#rate", "0.5");
        testCase.addTestArgument("client.age", "40");

        assertEquals("[function@calc]", testCase.getTestElementIds().toString());
        assertEquals("[client.age, calc#rate]", testCase.getTestArgumentsCodes().toString());
        assertEquals(1, function.getFunctionArguments().size());
        assertEquals("0.5", function.getFunctionArguments().get(0).getValue());
        assertEquals(1, testCase.getTestParameters().size());

        assertTrue(testCase.removeTestElement(function));
        assertEquals("[client.age]", testCase.getTestArgumentsCodes().toString());
    }

    @Test
    public void resultCountsFailuresAndErrors() {
        TestCase testCase = new TestCase();
        TestElement ok = testCase.addTestElement(TestElementType.PARAMETER, "p1");
        TestElement bad = testCase.addTestElement(TestElementType.PARAMETER, "p2");
        TestCaseResult result = new TestCaseResult();
        result.addTestElementResult(ok, new TestElementResult(TestResultType.NO_EXPECTED, null, "x", 1));
        assertTrue(result.isSuccessful());
        result.addTestError(bad, new IllegalStateException("boom"), 2);

        assertEquals(2, result.getTotalCount());
        assertEquals(1, result.getErrorsCount());
        assertEquals(0, result.getFailuresCount());
        assertFalse(result.isSuccessful());
    }
}
