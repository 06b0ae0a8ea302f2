package pl.dormezo.mpp.mp.service.test;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.number.NumberHolder;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;

/**
 * Validate if attribute values are valid agains expected values.
 *
 */

public class SimulationTolerance {

    private static final BigDecimal PERCENT_VALUE = new BigDecimal("100");
    private static TypeConverter typeConverter = new TypeConverter();
    private final BigDecimal tolerance;
    private final VerificationType type;

    public SimulationTolerance(BigDecimal tolerance, VerificationType type) {
        this.tolerance = tolerance;
        this.type = type;
    }

    public SimulationTolerance() {
        // Absolute check with zero tolerance, so only an exactly equal number passes.
        this(BigDecimal.ZERO, VerificationType.ABSOLUTE);
    }

    /**
     * @param expected expected value
     * @param actual   actual value
     * @return true if actual is equals expected taking into account tolerance.
     */
    public boolean isValidParameter(ValueHolder expected, ValueHolder actual) {
        // Tolerance is applied only when it is active and the expected value is numeric.
        // Everything else, including text, must compare equal.
        if (VerificationType.isToleranceActive(type) && (expected instanceof NumberHolder || expected instanceof IntegerHolder)) {
            BigDecimal expectedConv = typeConverter.getDecimal(expected);
            BigDecimal actualConv = typeConverter.getDecimal(actual);
            return isValidNumber(expectedConv, actualConv);
        } else {
            return expected.compareTo(actual) == 0;
        }
    }
    
    public boolean isValidNumber(BigDecimal expected, BigDecimal actual) {
        // Equal values return early, so PERCENT with expected 0 and actual 0 never divides.
        // Expected 0 with a non-zero actual fails the PERCENT check.
        BigDecimal diff = actual.subtract(expected);
        if (isZero(diff)) {
            return true;
        }
        switch (type) {
            case PERCENT:
                // The deviation is relative to expected, at 6 decimals. Example: expected 200 and
                // actual 203 give 3/200 = 0.015000, times 100 = 1.5, which passes a tolerance of
                // 2.
                if (isZero(expected)) {
                    return false;
                }
                BigDecimal percentValue = diff.divide(expected, 6, RoundingMode.HALF_UP);
                percentValue = percentValue.multiply(PERCENT_VALUE);
                return percentValue.abs().compareTo(tolerance) <= 0;

            case ABSOLUTE:
                return diff.abs().compareTo(tolerance) <= 0;

            default:
                return expected.compareTo(actual) == 0;
        }
    }

    private boolean isZero(BigDecimal diff) {
        return diff.signum() == 0;
    }
}
