/*
 * Holds the settings that a write records in the CONFIG sheet: a verification type fixed at
 * construction and an optional tolerance text set by chaining.
 */
package pl.dormezo.mpp.mp.service.test;

/**
 * Configuration of writes process.
 *
 */
public class TestCaseReaderWriterConfig {

    public enum VerificationType {
        
        NONE, NO_TOLERANCE, ABSOLUTE, PERCENT;
        
        /**
         * Only ABSOLUTE and PERCENT use a tolerance; NONE, NO_TOLERANCE and null give false.
         */
        public static boolean isToleranceActive(VerificationType selected) {
            return selected == ABSOLUTE || selected == PERCENT;
        }
    }
    
    /** Type of the verification of the results */
    private final VerificationType verificationType;
    /** Admissible tolerance level for the verification */
    private String tolerance;
    
    public TestCaseReaderWriterConfig(VerificationType verificationType) {
        this.verificationType = verificationType;
    }
    
    /**
     * Sets the tolerance on this same instance and returns it, so the call can be chained after
     * the constructor.
     */
    public TestCaseReaderWriterConfig withTolerance(String tolerance) {
        this.tolerance = tolerance;
        return this;
    }
    
    public VerificationType getVerificationType() {
        return verificationType;
    }
    
    public String getTolerance() {
        return tolerance;
    }
}
