/*
 * Joins a report entry's messages into a single string using each message's string form, separated
 * by a newline unless another separator is given.
 */
package pl.dormezo.mpp.mp.service.sonar;

public class SonarValidationMessageUtil {

    public static final String DEFAULT_SEPARATOR = "\n";

    private SonarValidationMessageUtil() {
    }

    public static String getJoinedString(SonarReportResult reportResult) {
        return getJoinedString(reportResult, DEFAULT_SEPARATOR);
    }

    public static String getJoinedString(SonarReportResult reportResult, String lineSeparator) {
        StringBuilder result = new StringBuilder();
        for (SonarValidationMessage message : reportResult.getMessages()) {
            // The separator goes only between entries, so one message yields just its text and no
            // messages yield an empty string.
            if (result.length() > 0) {
                result.append(lineSeparator);
            }
            result.append(message);
        }
        return result.toString();
    }
}
