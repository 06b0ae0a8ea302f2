/*
 * Lists the four outcomes a test element can have, each tied to the style name of the label that
 * displays it.
 */
package pl.dormezo.mpp.mp.test;

/**
 * Outcome of testing one element, with the style name of the label that shows it.
 */
public enum TestResultType {
    /**
     * Evaluated, and the value is the expected one (or nothing was verified).
     */
    SUCCESS("test-result-success"),
    /**
     * Evaluated, but the value differs from the expected one.
     */
    FAILURE("test-result-failure"),
    /**
     * Evaluated, but no expected value was given.
     */
    NO_EXPECTED("test-result-no-expected"),
    /**
     * Not evaluated: the evaluation failed or threw.
     */
    ERROR("test-result-error");

    /**
     * Public and final, read directly with no getter.
     */
    public final String labelStyleName;

    TestResultType(String labelStyleName) {
        this.labelStyleName = labelStyleName;
    }
}
