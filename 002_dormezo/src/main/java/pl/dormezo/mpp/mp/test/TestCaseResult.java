/*
 * Collects the per-element results of one run in a LinkedHashMap keyed by TestElement, so
 * iteration follows the order results were first put. Counts and success are derived by scanning
 * the values on each call. Putting a result for an element already present replaces its value but
 * keeps its original position.
 */
package pl.dormezo.mpp.mp.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Results of one run of a test case, one per tested element, in the order of evaluation.
 */
public class TestCaseResult {

    private final Map<TestElement, TestElementResult> results = new LinkedHashMap<>();

    public void addTestElementResult(TestElement element, TestElementResult result) {
        results.put(element, result);
    }

    /**
     * Records an element whose evaluation threw.
     */
    public void addTestError(TestElement element, RuntimeException exception, long evaluationTime) {
        results.put(element, new TestElementResult(exception, evaluationTime));
    }

    public TestElementResult getTestElementResult(TestElement element) {
        return results.get(element);
    }

    public void removeTestElementResult(TestElement element) {
        results.remove(element);
    }

    /**
     * The evaluated elements, in the order of evaluation.
     */
    public Collection<TestElement> getTestElements() {
        // Returns a copy of the keys, so callers can iterate while results are added or removed.
        return new ArrayList<>(results.keySet());
    }

    public int getTotalCount() {
        return results.size();
    }

    public int getFailuresCount() {
        return count(TestResultType.FAILURE);
    }

    public int getErrorsCount() {
        return count(TestResultType.ERROR);
    }

    /**
     * Successful when no element failed or ended with an error.
     */
    public boolean isSuccessful() {
        // A result with no elements counts as successful.
        return getFailuresCount() == 0 && getErrorsCount() == 0;
    }

    /**
     * One linear pass per call with an enum identity comparison, so isSuccessful scans the results
     * twice.
     */
    private int count(TestResultType type) {
        int count = 0;
        for (TestElementResult result : results.values()) {
            if (result.getResultType() == type) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        return "TestCaseResult[total=" + getTotalCount() + ", failures=" + getFailuresCount()
                + ", errors=" + getErrorsCount() + "]";
    }
}
