/*
 * Measures how far a computed test result lies from its expected value, choosing the measure by
 * the runtime type of the result. Numbers give a BigDecimal distance, either absolute or in
 * percent depending on the verification type. Dates give a comparison after both are cut to whole
 * seconds, and strings give the tail from where they start to differ. Parameter matrices are first
 * checked for an exact match with zero tolerance. They are then compared row by row and cell by
 * cell, reusing the number and date methods, and written as text like "(a,b);(c,d)".
 */
package pl.dormezo.mpp.mp.service.test;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.types.date.DateHolder;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.number.NumberHolder;

import pl.dormezo.mpp.utils.Messages;

/**
 * Class is responsible for calculating odds between expected and result value.
 *
 */
class OddsCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OddsCalculator.class);

    private static final BigDecimal PERCENT_VALUE = new BigDecimal("100");
    static final int VERIFICATION_NUMBER_PRECISION = 6;
    /**
     * 13 = Calendar.SECOND
     */
    static final int VERIFICATION_DATE_PRECISION = 13;

    //______Calculation methods______

    /**
     * @return BigDecimal for numbers, int comparison result for dates, String difference for strings,
     * text description for param values, or null
     */
    static Object calculate(Object expectedValue, Object resultValue, TestCaseReaderWriterConfig.VerificationType verificationType) {
        // Both absent means no difference; when only one is absent, the branch is still picked
        // from the result's type, so a null result also ends as null.
        if (expectedValue == null && resultValue == null) {
            return null;
        }

        // this covers all Number subtypes
        if (resultValue instanceof Number) {
            // Both sides pass through Convert.convertToBigDecimal before comparing, whatever the
            // expected value's own numeric type.
            return calculateNumbers(Convert.convertToBigDecimal(expectedValue), Convert.convertToBigDecimal(resultValue), verificationType);
        } else if (resultValue instanceof Date) {
            return calculateDates(expectedValue, (Date) resultValue);
        } else if (resultValue instanceof String) {
            // Returns the remainder of the result from the first differing character, e.g. "abcde"
            // against "abxyz" gives "xyz"; equal strings give "".
            return StringUtils.difference((String) expectedValue, (String) resultValue);
        } else if (resultValue instanceof ParamValue) {
            return calculateParamValues((ParamValue) expectedValue, (ParamValue) resultValue, verificationType);
        } else {
            return null;
        }
    }

    /**
     * Calculate difference between two values.
     * For ABSOLUTE verification the value is calculated as = abs(resultValue - expectedValue).
     * Otherwise, if the expected value is zero the number value is calculated as
     * = resultValue - expectedValue otherwise it will be calculated in following way
     * = [abs(expectedValue - resultValue)/abs(expectedValue)] * 100.
     *
     * @param expectedValue    (BigDecimal)
     * @param resultValue     (BigDecimal)
     * @param verificationType (VerificationType)
     * @return BigDecimal
     */
    static Object calculateNumbers(BigDecimal expectedValue, BigDecimal resultValue, TestCaseReaderWriterConfig.VerificationType verificationType) {
        // A missing expectation counts as zero, which sends the relative branch below to the plain
        // signed difference.
        if (expectedValue == null) {
            expectedValue = BigDecimal.ZERO;
        }

        expectedValue = expectedValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP);

        // Example for ABSOLUTE: expected 200 and result 190 give 10.000000.
        if (verificationType == TestCaseReaderWriterConfig.VerificationType.ABSOLUTE) {
            BigDecimal diff = resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP).subtract(expectedValue);
            return diff.abs();
        } else {
            // Example: expected 200 and result 210 give diff 10.000000; divided by 200 at scale 6
            // that is 0.050000, and times 100 it is 5.000000 percent.
            BigDecimal diff = resultValue.subtract(expectedValue).setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP);
            // A zero expectation cannot be divided by, so the signed difference is returned as is,
            // e.g. result -3 gives -3.000000.
            if (expectedValue.signum() == 0) {
                return diff;
            } else {
                return diff.abs().divide(expectedValue.abs(), VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP).multiply(PERCENT_VALUE);
            }
        }
    }

    /**
     * Calculate difference between two date values.
     *
     * @param expectedValue (Date)
     * @param resultValue  (Date)
     * @return int
     */
    static Object calculateDates(Date expectedValue, Date resultValue) {
        // Both dates lose their milliseconds first, so values differing only below a second
        // compare equal.
        expectedValue = DateUtils.truncate(expectedValue, VERIFICATION_DATE_PRECISION);
        resultValue = DateUtils.truncate(resultValue, VERIFICATION_DATE_PRECISION);

        // Yields the Date.compareTo sign: -1 when expected is earlier, 0 when equal, 1 when later.
        return DateUtils.truncatedCompareTo(expectedValue, resultValue, VERIFICATION_DATE_PRECISION);
    }

    /**
     * Calculate difference for expected date. Expected date can be String, Date.
     *
     * @param expectedValue (Object)
     * @param resultValue  (Date)
     * @return int comparison result, or null
     */
    static Object calculateDates(Object expectedValue, Date resultValue) {
        if (expectedValue instanceof Date) {
            return calculateDates((Date) expectedValue, resultValue);
        } else if (expectedValue instanceof String) {
            try {
                // Text expectations are accepted as a date, a date with seconds, or a date with
                // milliseconds; anything else is logged and yields null instead of failing the
                // comparison.
                Date date = DateUtils.parseDate((String) expectedValue, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS");
                return calculateDates(date, resultValue);
            } catch (ParseException e) {
                LOGGER.error("", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns 0 for an exact match and a message text when the shapes differ; otherwise it returns
     * a StringBuilder, not a String, holding the per-cell results.
     */
    static Object calculateParamValues(ParamValue expParamValue, ParamValue resParamValue, TestCaseReaderWriterConfig.VerificationType verificationType) {

        // precheck for exact verification match
        final SimulationTolerance verificationParams =
                new SimulationTolerance(new BigDecimal("0"), TestCaseReaderWriterConfig.VerificationType.ABSOLUTE);
        // Zero absolute tolerance through Verify makes an identical matrix short-circuit to 0
        // before any shape checks.
        if (Verify.verify(expParamValue, resParamValue, verificationParams)) {
            return new BigDecimal("0");
        }

        if (expParamValue == null || resParamValue == null) {
            return Messages.message("test.runner.export.differentMatrixSize");
        }
        final List<MultiValue> expectList = expParamValue.rows();
        final List<MultiValue> resultList = resParamValue.rows();
        final StringBuilder sb = new StringBuilder();
        // A 1x1 pair is unwrapped and sent back through calculate, so its single cell gets the
        // full type dispatch, strings included.
        if (areSingleValue(expectList) && areSingleValue(resultList)) {
            sb.append(calculate(expectList.get(0).get(0), resultList.get(0).get(0), verificationType));
        } else if (expectList.size() == resultList.size()) {
            for (int rowIdx = 0; rowIdx < resultList.size(); rowIdx++) {
                final MultiValue mulValue1 = expectList.get(rowIdx);
                final MultiValue mulValue2 = resultList.get(rowIdx);
                // Rows of unequal width stop the whole comparison, discarding rows already
                // written.
                if (mulValue1.size() != mulValue2.size()) {
                    return Messages.message("test.runner.export.differentMatrixSize");
                }
                sb.append("(");
                for (int colIdx = 0; colIdx < mulValue2.size(); colIdx++) {
                    // Cells are classed by holder class, so a date paired with a number, or any
                    // other type, is written as the short not-calculated message.
                    if (areObjectsDate(mulValue1.all()[colIdx], mulValue2.all()[colIdx])) {
                        sb.append(calculateDates(mulValue1.getDate(colIdx), mulValue2.getDate(colIdx)));
                    } else if (areObjectsDigital(mulValue1.all()[colIdx], mulValue2.all()[colIdx])) {
                        sb.append(calculateNumbers(mulValue1.getBigDecimal(colIdx), mulValue2.getBigDecimal(colIdx), verificationType).toString());
                    } else {
                        sb.append(Messages.message("test.runner.export.notCalculatedShort"));
                    }
                    sb.append(",");
                }
                // Drops the row's trailing comma; the setLength after the loop drops the final
                // semicolon, so two rows of two cells end as "(x,y);(x,y)".
                sb.setLength(sb.length() - 1);
                sb.append(");");
            }
            sb.setLength(sb.length() - 1);
        } else {
            return Messages.message("test.runner.export.differentMatrixSize");
        }

        return sb;
    }

    /**
     * Exact class checks: NumberHolder and IntegerHolder may be mixed, but subclasses do not
     * count.
     */
    private static boolean areObjectsDigital(Object obj1, Object obj2) {
        return (obj1.getClass() == NumberHolder.class || obj1.getClass() == IntegerHolder.class) && (obj2.getClass() == NumberHolder.class || obj2.getClass() == IntegerHolder.class);
    }

    private static boolean areSingleValue(List<MultiValue> list) {
        return (list.size() == 1 && list.get(0).size() == 1);
    }

    private static boolean areObjectsDate(Object obj1, Object obj2) {
        return obj1.getClass() == DateHolder.class && obj2.getClass() == DateHolder.class;
    }
}
