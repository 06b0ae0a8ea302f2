package pl.dormezo.mpp.ui.test;

import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.mpp.mp.test.TestCaseResult;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;

/**
 * UI helper for test result representation.
 *
 */
public final class UIHelper {

    private UIHelper() {
        // helper class
    }

    /**
     * Creates an HTML label with the number of result rows, shown only when there are more than two rows.
     *
     * @param result test element result
     * @param composition separator placed between the count parts
     * @return {@link Label} with the rows count
     */
    public static Label getRowsCountLabel(TestElementResult result, RowsCountLabelComposition composition) {
        // The count label appears only for more than 2 rows. With 0, 1 or 2 rows the caption is an
        // empty string.
        int minRowsForRowCount = 2; // FOR debug you can set mi to 0
        int rowsCount = getRowsCount(result);
        String countString = Messages.message("test.resultView.resultsCountWithSeparator", rowsCount, composition.separationString);
        String labelCaption = rowsCount > minRowsForRowCount ? String.format("<center>%s</center>", countString) : "";
        Label ret = new Label(labelCaption);
        // HTML mode is needed for the <center> wrapper and the "<br>" separator.
        ret.setContentMode(ContentMode.HTML);
        ret.setSizeUndefined();
        return ret;
    }

    private static int getRowsCount(TestElementResult result) {
        int rowsCount = 0;

        // A ParamValue is checked before the generic cases and counted by its own size(). A null
        // result or null value gives 0, arrays and collections give their length, and any other
        // single value counts as 1.
        if (result != null && result.getResultValue() != null && result.getResultValue() instanceof ParamValue) {
            rowsCount = ((ParamValue) result.getResultValue()).size();
        } else if (result != null && result.getResultValue() != null) {
            Object resultValue = result.getResultValue();
            if (resultValue instanceof Object[]) {
                rowsCount = ((Object[]) resultValue).length;
            } else if (resultValue instanceof Collection) {
                rowsCount = ((Collection) resultValue).size();
            } else {
                rowsCount = 1;
            }
        }

        return rowsCount;
    }

    /**
     * Separator layout for the rows count label.
     */
    public enum RowsCountLabelComposition {

        /**
         * ONE_ROW keeps the count parts on one line. TWO_ROWS splits them with a line break.
         */
        ONE_ROW(" "),
        TWO_ROWS("<br>");

        public final String separationString;

        private RowsCountLabelComposition(String separationString) {
            this.separationString = separationString;
        }
    }

    /**
     * Prepares image bullet (successful, failed, unknown depends on {@link TestCaseResult}).
     *
     * @param result {@link TestCaseResult} to prepare cell value for
     * @return {@link Image} for particular {@link TestCaseResult}
     */
    static Image prepareTestCaseResultIndicator(TestCaseResult result) {
        if (result == null) { //unknown
            return new Image(null, UITheme.ICON_BULLET_WHITE);
        } else {
            if (result.isSuccessful()) { // test successful
                return new Image(null, UITheme.ICON_BULLET_GREEN);
            } else { // test failed
                return new Image(null, UITheme.ICON_BULLET_RED);
            }
        }
    }

    /**
     * Prepares failures count cell content.
     *
     * @param result {@link TestCaseResult} to prepare cell value for
     * @return {@link String} cell content
     */
    static String prepareTestCaseResultFailruesCount(TestCaseResult result) {
        if (result == null) {
            return "";
        } else {
            return preparePercentageCount(result.getTotalCount(), result.getFailuresCount());
        }
    }

    /**
     * Prepares errors count cell content.
     *
     * @param result {@link TestCaseResult} to prepare cell value for
     * @return {@link String} cell content
     */
    static String prepareTestCaseResultErrorsCount(TestCaseResult result) {
        if (result == null) {
            return "";
        } else {
            return preparePercentageCount(result.getTotalCount(), result.getErrorsCount());
        }
    }

    /**
     * Prepare percentage count for <code>current</code> out of <code>total</code> cases. The value is presented
     * as percent% (current/total).
     *
     * @param total total elements count.
     * @param current current elements count.
     * @return prepared {@link String}
     */
    private static String preparePercentageCount(int total, int current) {
        // Produces, for example, total 3 and current 1 → "33% (1/3)".
        int x = percent(total, current);
        return x + "%" + " (" + current + "/" + total + ")";
    }

    private static int percent(int total, int current) {
        // Zero failures give 0% even when total is 0, which avoids 0/0.
        if (current == 0) {
            return 0;
        } else {
            double x = (current * 100.0) / total;
            // The percentage is truncated, not rounded: 2 of 3 gives 66.67, shown as 66.
            return (int) x;
        }
    }

    /**
     * Create standard (bolded) {@link Label} for given content.
     *
     * @param text content
     * @return {@link Label}
     */
    static Label createSectionLabel(String text) {
        Label label = new Label(text);
        label.setStyleName("boldLabel");
        return label;
    }

    /**
     * Create standard {@link Label} for given content.
     * @param text content
     * @return {@link Label}
     */
    static Label createDescriptionLabel(String text) {
        return new Label(createDescription(text), ContentMode.HTML);
    }

    /**
     * Create HTML representation of given text.
     *
     * @param text to represent
     * @return {@link String} representation
     */
    public static String createDescription(String text) {
        // The text is escaped because the label renders HTML. Null is shown as empty.
        return "<span style=\"font-size:11px;\">" + StringEscapeUtils.escapeHtml4(text == null ? "" : text) + "</span>";
    }

    /**
     * Disable {@link UI} poll.
     */
    static void disableUIPoll() {
        // An interval of -1 turns polling off.
        UI.getCurrent().setPollInterval(-1);
    }

    /**
     * Enable {@link UI} poll (with <code>millis</code> timeout)
     *
     * @param millis timeout in milliseconds
     */
    static void enableUIPoll(int millis) {
        UI.getCurrent().setPollInterval(millis);
    }

    /**
     * Enable {@link UI} poll (with default timeout of 1000 ms)
     */
    static void enableUIPoll() {
        enableUIPoll(1000);
    }

    public static Class determineElementType(Collection valuesCollection) {
        // Null elements are ignored, and an empty collection yields Date.class, since allMatch is
        // true on an empty stream. A mix of Dates and other Comparables falls through to
        // Comparable.class.
        if (valuesCollection.stream().allMatch(input -> input == null || input instanceof Date)) {
            return Date.class;
        } else if (valuesCollection.stream().allMatch(input -> input == null || input instanceof Comparable)) {
            return Comparable.class;
        } else return Object.class;
    }
}
