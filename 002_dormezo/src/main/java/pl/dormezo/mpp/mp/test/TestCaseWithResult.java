/*
 * Pairs a test case with the result of its last run for the runner's table, and gives each
 * instance a numeric id drawn from one counter shared across the process.
 */
package pl.dormezo.mpp.mp.test;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test case on the runner's list, with the result of its last run (null before a run).
 */
public class TestCaseWithResult {

    /**
     * Shared by all instances; incrementAndGet is atomic, so ids start at 1 and stay distinct even
     * when rows are created from several threads.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /** Identifies the row of the runner's table (its bean id), unique while the program runs. */
    private final Integer id = IDS.incrementAndGet();

    private final TestCase testCase;

    private TestCaseResult testResult;

    public TestCaseWithResult(TestCase testCase) {
        this.testCase = testCase;
    }

    public Integer getId() {
        return id;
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

    /**
     * Milliseconds the last run took over all its elements, null before a run.
     */
    public Long getEvaluationTime() {
        if (testResult == null) {
            return null;
        }
        // Sums the per-element times: results of 3 and 5 ms give 8, and a run with no elements
        // gives 0 rather than null.
        long time = 0;
        for (TestElement element : testResult.getTestElements()) {
            time += testResult.getTestElementResult(element).getEvaluationTime();
        }
        return time;
    }
}
