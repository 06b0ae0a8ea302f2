/*
 * Decides whether a simulated result matches an expected value, choosing the comparison by the
 * result's runtime type. Tables (ParamValue) are walked row by row and cell by cell through value
 * holders. Numbers are compared as BigDecimal rounded to six decimal places, or through an
 * optional SimulationTolerance. Dates are compared at a precision taken from the expected date,
 * booleans are parsed from text, and arrays are parsed from a string form and checked element by
 * element by recursing into verify. All members are static and hold no state apart from the shared
 * logger and converter.
 */
package pl.dormezo.mpp.mp.service.test;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.bool.BooleanHolder;
import org.tordetra.engine.types.date.DateHolder;
import org.tordetra.engine.types.integer.IntegerHolder;
import org.tordetra.engine.types.number.NumberHolder;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

/**
 * Handles result values verification.
 */
@SuppressWarnings("WeakerAccess")
class Verify {

    private static final Logger logger = LoggerFactory.getLogger(Verify.class);

    /**
     * Shared converter used to parse expected booleans from text and to extract Dates from date
     * holders.
     */
    private static final TypeConverter type = new TypeConverter();
    
    /**
     * Number of decimal places both sides are rounded to, HALF_UP, before any numeric comparison.
     */
    static final int VERIFICATION_NUMBER_PRECISION = 6;
    /**
     * Finest unit for date comparison, used when the expected time has nonzero seconds within its
     * minute.
     */
    static final int VERIFICATION_DATE_PRECISION = Calendar.SECOND;
    
    private Verify() {
    }

    /**
     * Null matches only null. The branch is chosen by the result's type alone, so the expected
     * value is converted or cast to fit it. For a ParamValue result the expected value must
     * already be a ParamValue, or the cast throws. Unmatched types fall back to equals, so a
     * String result needs an exactly equal expected value.
     */
    @SuppressWarnings("Duplicates")
    static boolean verify(Object expectedValue, Object resultValue, SimulationTolerance tolerance) {

        if (expectedValue == null && resultValue == null) {
            return true;
        } else if (expectedValue == null || resultValue == null) {
            return false;
        }

        if (resultValue instanceof ParamValue) {
            return verifyParamValues((ParamValue) expectedValue, (ParamValue) resultValue, tolerance);
        } else if (resultValue instanceof Number) {
            return verifyNumbers(
                    Convert.convertToBigDecimal(expectedValue),
                    Convert.convertToBigDecimal(resultValue),
                    tolerance);
        } else if (resultValue instanceof Date) {
            return verifyDates(expectedValue, (Date) resultValue);
        } else if(resultValue instanceof Boolean){
            // The expected value is turned into text and parsed by TypeConverter, then compared
            // with the result through Boolean.equals.
            return resultValue.equals(type.getBoolean(expectedValue.toString()));
        } else if (resultValue instanceof Object[]) {
            return verifyPrimitiveArray(expectedValue, (Object[]) resultValue, tolerance);
        } else {
            return Objects.equals(resultValue, expectedValue);
        }
    }

    /**
     * With a tolerance, the decision is delegated to it using values already rounded to six
     * places. Without one, the rounded values must compare equal: 2.0000004 and 2 both become
     * 2.000000 and match, while 2.0000005 becomes 2.000001 and does not. compareTo ignores scale,
     * so 2.0 and 2.00 match.
     */
    static boolean verifyNumbers(BigDecimal expectedValue, BigDecimal resultValue, SimulationTolerance tolerance) {
        if (tolerance != null) {
            return tolerance.isValidNumber(
                    expectedValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP),
                    resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP));
        }
        return expectedValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP).compareTo(resultValue.setScale(VERIFICATION_NUMBER_PRECISION, RoundingMode.HALF_UP)) == 0;
    }

    /**
     * Checks dates verification depends on maximum level of presence in a hierarchy of date parts.
     *
     * @param expectedIn Expected value as Date
     * @param resultIn   Result value as Date
     * @return True if dates are equals
     */
    static boolean verifyDates(Date expectedIn, Date resultIn) {

        Date expected = expectedIn;
        Date result = resultIn;
        // The finest nonzero unit of the expected time sets the precision, and both sides are
        // truncated to it. For example, expected 10:30:00 has zero seconds but 30 minutes within
        // its hour, so a result of 10:30:45 truncates to 10:30 and matches. An expected time of
        // midnight compares by day only. Milliseconds below one second do not count as nonzero
        // seconds.
        if (DateUtils.getFragmentInSeconds(expected, MINUTE) > 0) {
            expected = DateUtils.truncate(expected, VERIFICATION_DATE_PRECISION);
            result = DateUtils.truncate(result, VERIFICATION_DATE_PRECISION);
        } else if (DateUtils.getFragmentInMinutes(expected, HOUR_OF_DAY) > 0) {
            expected = DateUtils.truncate(expected, MINUTE);
            result = DateUtils.truncate(result, MINUTE);
        } else if (DateUtils.getFragmentInHours(expected, DAY_OF_YEAR) > 0) {
            expected = DateUtils.truncate(expected, HOUR_OF_DAY);
            result = DateUtils.truncate(result, HOUR_OF_DAY);
        } else {
            expected = DateUtils.truncate(expected, DAY_OF_MONTH);
            result = DateUtils.truncate(result, DAY_OF_MONTH);
        }
        return expected.compareTo(result) == 0;
    }

    /**
     * A String expected value is parsed against three patterns: date only, date with seconds, or
     * date with milliseconds. A parse failure is logged and yields false, as does any expected
     * type other than Date or String.
     */
    static boolean verifyDates(Object expectedValue, Date resultValue) {
        if (expectedValue instanceof Date) {
            return verifyDates((Date) expectedValue, resultValue);
        }
        if (expectedValue instanceof String) {
            try {
                Date date = DateUtils.parseDate((String) expectedValue, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS");
                return verifyDates(date, resultValue);
            } catch (ParseException e) {
                logger.error("", e);
            }
        }
        return false;
    }

    /**
     * Checks structure before values. The row counts must match, then each row's column count,
     * then whether each cell is an array. The first mismatch returns false. Rows are paired by
     * index, so row order matters.
     */
    static boolean verifyParamValues(ParamValue expectedValue, ParamValue resultValue, SimulationTolerance tolerance) {

        if (expectedValue.size() != resultValue.size()) {
            logger.trace("Row sizes different size1={},size2={}", expectedValue.size(), resultValue.size());
            return false; //rozny rozmiar tabel
        }
        List<MultiValue> expectList = expectedValue.rows();
        List<MultiValue> resultList = resultValue.rows();

        for (int rowIdx = 0; rowIdx < expectList.size(); rowIdx++) {
            MultiValue mv1 = expectList.get(rowIdx);
            MultiValue mv2 = resultList.get(rowIdx);

            //-----
            if (mv1.size() != mv2.size()) {
                return false; //rozny rozmiar MV
            }
            for (int colIdx = 0; colIdx < mv1.size(); colIdx++) {
                boolean array = mv1.isArray(colIdx);
                if (mv2.isArray(colIdx) != array) {
                    return false; //jedna komorka jest tablica a druga nie
                }
                if (array) {
                    ValueHolder[] array1 = mv1.getArray(colIdx);
                    ValueHolder[] array2 = mv2.getArray(colIdx);
                    if (!verifyHoldersArray(array1, array2, tolerance)) {
                        return false;
                    }
                } else {
                    ValueHolder holder1 = mv1.getHolder(colIdx);
                    ValueHolder holder2 = mv2.getHolder(colIdx);
                    if (!verifyHolders(holder1, holder2, tolerance)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    static boolean verifyHolders(ValueHolder vh1, ValueHolder vh2, SimulationTolerance tolerance) {
        // The same reference, including both values being null, counts as equal without further
        // checks.
        if (vh1.getValue() == vh2.getValue()) {
            return true;//referencje sa rownehe
        }
        // Each type test is true if either holder has that exact class, so a number held against
        // another type is still read with getBigDecimal. The order number, then date, then boolean
        // decides which comparison wins; subclasses do not match these checks.
        if (isObjectsDigital(vh1, vh2)) {
            BigDecimal bd1 = vh1.getBigDecimal();
            BigDecimal bd2 = vh2.getBigDecimal();
            return verifyNumbers(bd1, bd2, tolerance);
        } else if (isObjectsDates(vh1, vh2)) {
            Date d1 = type.getDate(vh1);
            Date d2 = type.getDate(vh2);
            return verifyDates(d1, d2);
        } else if (isObjectsBool(vh1, vh2)) {
            Boolean bool1 = vh1.getBoolean();
            Boolean bool2 = vh2.getBoolean();
            return Objects.equals(bool1, bool2);
        } else {
            // Any remaining holder types rely on the holders' own compareTo.
            return (vh1.compareTo(vh2) == 0);
        }
    }

    static boolean verifyHoldersArray(Object[] vh1, Object[] vh2, SimulationTolerance tolerance) {
        for (int i = 0; i < vh1.length; i++) {
            if (!verifyHolders(((ValueHolder) vh1[i]), ((ValueHolder) vh2[i]), tolerance)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arrays of different lengths fail at once; otherwise elements are compared pairwise in order.
     */
    static boolean verifyHoldersArray(ValueHolder[] vh1, ValueHolder[] vh2, SimulationTolerance tolerance) {
        if (vh1.length != vh2.length) {
            return false;
        }
        for (int i = 0; i < vh1.length; i++) {
            if (!verifyHolders(vh1[i], vh2[i], tolerance)) {
                return false;
            }
        }
        return true;
    }

    static boolean verifyPrimitiveArray(Object expectedArrayObject, Object[] resultArray) {
        return verifyPrimitiveArray(expectedArrayObject, resultArray, null);
    }

    static boolean verifyPrimitiveArray(Object expectedArrayObject, Object[] resultArray, SimulationTolerance tolerance) {
        // The expected value must be a String; the parsed element count is compared with the
        // result array's length.
        Object[] primitives = (Object[]) ParamValueTransformer.extractArray((String) expectedArrayObject);
        // "[]" splits into one empty element, so it still stands for an empty result array.
        boolean emptyArray = resultArray.length == 0 && primitives.length == 1 && "".equals(primitives[0]);
        // Lengths must agree, except that "[]" against an empty result counts as a match.
        if (primitives.length != resultArray.length && !emptyArray) {
            return false;
        }
        for (int i = 0; i < resultArray.length; i++) {
            // Each element is verified recursively, with the result element's type choosing the
            // comparison, so numeric elements still use the tolerance.
            if (!verify(primitives[i], resultArray[i], tolerance)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isObjectsDigital(Object vh1, Object vh2) {
        return vh1.getClass() == NumberHolder.class
                || vh1.getClass() == IntegerHolder.class
                || vh2.getClass() == NumberHolder.class
                || vh2.getClass() == IntegerHolder.class;
    }

    private static boolean isObjectsDates(Object vh1, Object vh2) {
        return vh1.getClass() == DateHolder.class ||
                vh2.getClass() == DateHolder.class;
    }

    private static boolean isObjectsBool(Object vh1, Object vh2) {
        return vh1.getClass() == BooleanHolder.class ||
                vh2.getClass() == BooleanHolder.class;
    }
}
