/*
 * Wraps one function's code and its validation outcome as a report entry. The success and error
 * flags are captured once at construction, while the issue count and the message list are read
 * from the validation result on each call.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.function.ValidationResult;
import pl.dormezo.mpp.utils.Messages;

public class FunctionResult implements SonarReportResult {

    private final String code;

    private final ValidationResult validationResult;

    private final boolean success;

    private final boolean error;

    public FunctionResult(String code, ValidationResult validationResult) {
        this.code = code;
        this.validationResult = validationResult;
        // A function succeeds only when validation produced no messages at all, so warnings alone
        // also make it unsuccessful.
        success = validationResult.getMessages().isEmpty();
        error = validationResult.isError();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getIssuesCount() {
        return validationResult.getMessages().size();
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    @Override
    public List<SonarValidationMessage> getMessages() {
        // Returns a fresh list copy, so callers can change it without changing the list held by
        // the validation result.
        return new ArrayList<>(validationResult.getMessages());
    }

    @Override
    public String getStatus() {
        // No messages gives OK; otherwise the error flag picks ERR, else WARN. For example, one
        // message with isError false gives WARN.
        return success ? "OK" : error ? "ERR" : "WARN";
    }

    @Override
    public String getType() {
        return Messages.message("sonar.function");
    }

    @Override
    public String getId() {
        // The localized type and the code are joined with no separator.
        return getType() + getCode();
    }
}
