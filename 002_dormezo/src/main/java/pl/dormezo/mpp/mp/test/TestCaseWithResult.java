package pl.dormezo.mpp.mp.test;

/**
 * A test case on the runner's list, with the result of its last run (null before a run).
 */
public class TestCaseWithResult {

    private final TestCase testCase;

    private TestCaseResult testResult;

    public TestCaseWithResult(TestCase testCase) {
        this.testCase = testCase;
    }

    public TestCase getTestCase() {
        return testCase;
    }

    public String getName() {
        return testCase.getName();
    }

    public TestCaseResult getTestResult() {
        return testResult;
    }

    public void setTestResult(TestCaseResult testResult) {
        this.testResult = testResult;
    }
}
