package pl.dormezo.mpp.mp.service.test;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.output.ParamValueImpl;
import org.tordetra.engine.core.type.Type;
import org.tordetra.engine.core.type.ValueHolder;
import org.tordetra.engine.types.number.NumberHolder;

import pl.dormezo.hyperon.runtime.helper.TypeConverter;

class ParamValueTransformer {
    private static final String ROW_DELIMITER = ";";

    private static final String ROW_BEGINNING = "(";
    private static final String ROW_ENDING = ")";
    private static final String ARRAY_BEGINNING = "[";
    private static final String ARRAY_ENDING = "]";

    /**
     * Negative lookahead appended to the column delimiter: the delimiter is not matched when a closing
     * bracket "]" or ")" follows it before any opening "(" or "[", so delimiters inside brackets are skipped.
     */
    private static final String ROW_PATTERN = "(?![^(\\[]*[])])";

    private static final TypeConverter TYPE_CONVERTER = new TypeConverter();
    

    private ParamValueTransformer() {
        // hiding constructor
    }

    static ParamValue transformStringToParamValue(TransformAttributes transformAttributes, ParamValue resultParamValue) {
        String inputString = transformAttributes.getInputString();
        // Blank input gives a value with zero rows and never touches the result value.
        if (StringUtils.isBlank(inputString)) {
            return new ParamValueImpl(new MultiValue[0]);
        }

        // Rows split on a plain ';' with no bracket guard, and trailing empty rows are dropped by
        // split.
        String[] inputRows = inputString.split(ROW_DELIMITER);
        int expectedRowsCount = inputRows.length;

        MultiValue[] expectedMultiValues = new MultiValue[expectedRowsCount];
        for (int i = 0; i < expectedRowsCount; i++) {
            // Expected rows past the result's row count become empty, since there is no result
            // holder to take types from.
            expectedMultiValues[i] = isExpectedRowIdBiggerThanResultRowsCount(resultParamValue.size(), i)
                    ? getEmptyMultiValue()
                    : transformRowToMultiValue(inputRows[i], resultParamValue.row(i).all(), transformAttributes.getColumnDelimiter());
        }
        return new ParamValueImpl(expectedMultiValues);
    }

    private static boolean isExpectedRowIdBiggerThanResultRowsCount(int resultRowsCount, int expectedRowId) {
        // row ids are zero-based, so an id equal to the count is already out of range
        return expectedRowId >= resultRowsCount;
    }

    private static MultiValue getEmptyMultiValue() {
        return new MultiValue(new Object[]{});
    }

    /**
     * Transformacja string'a na MultiValue. Typ kazdej wartosci jest brany z odpowiadajacego holdera
     * w wierszu wyniku.
     *
     * @param inputRow             "input value row string stripped from brackets eg. '0.09742,sms'"
     * @param resultRowHolders     list of result row value holders eg. result NumberHolder, StringHolder
     * @param columnDelimiter      delimiter separating values in the input row
     */
    private static MultiValue transformRowToMultiValue(String inputRow, Object[] resultRowHolders, ColumnDelimiter columnDelimiter) {
        Object[] inputRowValues = extractRawValuesFromInputRow(inputRow, columnDelimiter);
        // More input cells than result holders means a decimal was split by a comma delimiter and
        // must be rejoined.
        return isResultRowBiggerOrEqualThanInputRow(resultRowHolders.length, inputRowValues.length)
                ? executeStandardTransformStrategy(resultRowHolders, inputRowValues)
                : executeNumberTrimmingTransformStrategy(resultRowHolders, inputRowValues);
    }

    private static Object[] extractRawValuesFromInputRow(String inputRow, ColumnDelimiter columnDelimiter) {
        String rowWithoutRowMarkers = stripRowMarkersIfNecessary(inputRow);
        String[] rawValuesAsStrings = trim(rowWithoutRowMarkers.split(getInputRowSplitRegex(columnDelimiter)));
        // Copied into Object[] so unwrapArrayRows can replace entries with String[] arrays.
        Object[] rawValues = Arrays.copyOf(rawValuesAsStrings, rawValuesAsStrings.length, Object[].class);
        unwrapArrayRows(rawValues);
        return rawValues;
    }

    private static String getInputRowSplitRegex(ColumnDelimiter columnDelimiter) {
        return columnDelimiter.getRegexPattern() + ROW_PATTERN;
    }

    private static boolean isResultRowBiggerOrEqualThanInputRow(int resultRowLength, int inputRowLength) {
        return resultRowLength >= inputRowLength;
    }

    /**
     * One raw input row entry = one row entry in result MultiValue
     */
    private static MultiValue executeStandardTransformStrategy(Object[] resultRowHolders, Object[] inputRowValues) {
        int inputRowLength = inputRowValues.length;
        Object[] expectedHoldersRow = new Object[inputRowLength];

        for (int i = 0; i < inputRowLength; i++) {
            // Each input cell takes the holder type of the result cell at the same index; extra
            // result cells are ignored.
            expectedHoldersRow[i] = transformRawValueToHolder(inputRowValues[i], resultRowHolders[i]);
        }
        return new MultiValue(expectedHoldersRow);
    }

    /**
     * raw input row entry for single NumberHolder may be represented as both integer and decimal raw value:
     * <ul>
     * <li> integer as 1
     * <li> decimal as 12, 2
     * </ul>
     * One raw input row entry: 12, 2
     * One row entry in result MultiValue: 12.2 : NumberHolder
     */
    private static MultiValue executeNumberTrimmingTransformStrategy(Object[] resultRowHolders, Object[] inputRowValues) {
        int inputRowLength = inputRowValues.length;
        int resultRowLength = resultRowHolders.length;
        Object[] expectedHoldersRow = new Object[resultRowLength];
        int length = inputRowLength;
        int resultIndex = 0;

        for (int inputIndex = 0; inputIndex < inputRowLength && resultIndex < resultRowLength; inputIndex++) {
            Object holder = resultRowHolders[resultIndex];

            // E.g. holders [Number, String] and input ["12","2","sms"]: 3 > 2, so "12.2" fills the
            // number and the count drops to 2, leaving "sms". Leftmost number holders absorb the
            // surplus, one merge each.
            if (isNumberHolder(holder) && isInputRowLengthBiggerThanResultRowLength(length, resultRowLength)) {
                String concatenatedNumberAsString = String.format("%s.%s", inputRowValues[inputIndex], inputRowValues[inputIndex + 1]);
                expectedHoldersRow[resultIndex] = transformRawValueToHolder(concatenatedNumberAsString, holder);

                inputIndex++;
                length--;
            } else {
                expectedHoldersRow[resultIndex] = transformRawValueToHolder(inputRowValues[inputIndex], holder);
            }
            resultIndex++;
        }
        // Cells left over once every holder is filled have no type to take, so the row is left
        // empty, as a row past the result's rows is, and never matches the result row.
        return isInputRowLengthBiggerThanResultRowLength(length, resultRowLength)
                ? getEmptyMultiValue()
                : new MultiValue(expectedHoldersRow);
    }

    private static boolean isNumberHolder(Object holder) {
        return holder instanceof NumberHolder;
    }

    private static boolean isInputRowLengthBiggerThanResultRowLength(int inputRowLength, int resultRowLength) {
        return inputRowLength > resultRowLength;
    }

    private static Object transformRawValueToHolder(Object rawValue, Object cell) {
        // An array cell needs the raw value as the String[] made by extractArray; each element
        // converts to the component holder type.
        if (cell instanceof ValueHolder[]) {
            Class<? extends ValueHolder> holderClass = (Class<? extends ValueHolder>) cell.getClass().getComponentType();
            Object[] rawValueArray = (Object[]) rawValue;
            Type holderType = TYPE_CONVERTER.getType(holderClass);
            Object[] holderArray = holderType.newArray(rawValueArray.length);

            for (int arrIdx = 0; arrIdx < rawValueArray.length; arrIdx++) {
                holderArray[arrIdx] = TYPE_CONVERTER.toHolder(rawValueArray[arrIdx], holderClass);
            }
            return holderArray;
        }
        return TYPE_CONVERTER.toHolder(rawValue, cell.getClass());
    }

    private static String stripRowMarkersIfNecessary(String rowText) {
        rowText = rowText.trim();
        // strip removes every leading and trailing occurrence, so "((1,2))" becomes "1,2".
        rowText = StringUtils.strip(rowText, ROW_BEGINNING);
        rowText = StringUtils.strip(rowText, ROW_ENDING);
        rowText = rowText.trim();
        return rowText;
    }

    private static String[] trim(final String[] array) {
        if (Objects.nonNull(array)) {
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].trim();
            }
            return array;
        }

        return new String[]{};
    }

    private static void unwrapArrayRows(Object[] rawHolders) {
        for (int idx = 0; idx < rawHolders.length; idx++) {
            String rawHolderAsString = (String) rawHolders[idx];
            rawHolders[idx] = extractArray(rawHolderAsString);
        }
    }

    static Object extractArray(String rawHolderAsString) {
        // Only values both starting with "[" and ending with "]" become arrays.
        if (rawHolderAsString.startsWith(ARRAY_BEGINNING) && rawHolderAsString.endsWith(ARRAY_ENDING)) {
            rawHolderAsString = StringUtils.strip(rawHolderAsString, ARRAY_BEGINNING);
            rawHolderAsString = StringUtils.strip(rawHolderAsString, ARRAY_ENDING);
            // Elements are split on comma regardless of the row delimiter and are not trimmed,
            // e.g. "[1, 2]" gives "1" and " 2".
            return rawHolderAsString.trim().split(ColumnDelimiter.getDefaultDelimiter().getRegexPattern());
        }
        return rawHolderAsString.trim();
    }

    static class TransformAttributes {
        private String inputString;
        private ColumnDelimiter columnDelimiter;

        TransformAttributes(final String inputString, final ColumnDelimiter columnDelimiter) {
            this.inputString = inputString;
            this.columnDelimiter = columnDelimiter;
        }

        String getInputString() {
            return inputString;
        }

        ColumnDelimiter getColumnDelimiter() {
            return columnDelimiter;
        }
    }
}
