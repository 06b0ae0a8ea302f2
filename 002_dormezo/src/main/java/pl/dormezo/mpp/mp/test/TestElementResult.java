/*
 * Records one evaluation outcome; every field but the exception is final. The shorter constructors
 * delegate to the full one. The exception constructor fixes the type to ERROR and leaves the
 * evaluation result and value null, so an error result must be inspected through its exception.
 */
package pl.dormezo.mpp.mp.test;

import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;

/**
 * Outcome of evaluating one test element: the result type, the evaluated value with the
 * evaluation details, the time taken (ms) and the exception of a failed evaluation.
 */
public class TestElementResult {

    private final TestResultType resultType;

    private final EvaluationResult evaluationResult;

    private final Object resultValue;

    private final long evaluationTime;

    /**
     * Not final: set only by the exception constructor or the setter, and null otherwise.
     */
    private RuntimeException resultException;

    public TestElementResult(TestResultType resultType, EvaluationResult evaluationResult, Object resultValue, long evaluationTime) {
        this.resultType = resultType;
        this.evaluationResult = evaluationResult;
        this.resultValue = resultValue;
        this.evaluationTime = evaluationTime;
    }

    /**
     * A result without a value.
     */
    public TestElementResult(TestResultType resultType, EvaluationResult evaluationResult, long evaluationTime) {
        this(resultType, evaluationResult, null, evaluationTime);
    }

    /**
     * The result of an evaluation that threw.
     */
    public TestElementResult(RuntimeException resultException, long evaluationTime) {
        // Always ERROR, with no evaluation result and no value; only the time is kept.
        this(TestResultType.ERROR, null, null, evaluationTime);
        this.resultException = resultException;
    }

    public TestResultType getResultType() {
        return resultType;
    }

    public EvaluationResult getEvaluationResult() {
        return evaluationResult;
    }

    public Object getResultValue() {
        return resultValue;
    }

    public long getEvaluationTime() {
        return evaluationTime;
    }

    public RuntimeException getResultException() {
        return resultException;
    }

    public void setResultException(RuntimeException resultException) {
        this.resultException = resultException;
    }

    @Override
    public String toString() {
        // The exception part appears only when one is set, e.g. TestElementResult[SUCCESS,
        // value=42, time=5].
        return "TestElementResult[" + resultType + ", value=" + resultValue + ", time=" + evaluationTime
                + (resultException != null ? ", exception=" + resultException : "") + "]";
    }
}
