/*
 * Adapts one parameter's InputLevelsValidationResult to the SonarReportResult interface,
 * identified by the parameter's code.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarValidationMessage;

public class ParameterResult implements SonarReportResult {

    private final String code;

    private final InputLevelsValidationResult validationResult;

    private final boolean success;

    public ParameterResult(String code, InputLevelsValidationResult validationResult) {
        this.code = code;
        this.validationResult = validationResult;
        // Success is fixed here from whether any messages exist. Errors added to the validation
        // result later raise getIssuesCount but change neither isSuccess nor getStatus.
        this.success = validationResult.getMessages().isEmpty();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getIssuesCount() {
        return validationResult.getIssuesCount();
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public InputLevelsValidationResult getValidationResult() {
        return validationResult;
    }

    @Override
    public List<SonarValidationMessage> getMessages() {
        // Copies into a new list typed by the interface, because a list of the message class
        // cannot be returned as a list of SonarValidationMessage.
        return new ArrayList<SonarValidationMessage>(validationResult.getMessages());
    }

    @Override
    public String getStatus() {
        return success ? "OK" : "ERR";
    }

    @Override
    public String getType() {
        return "Parametr";
    }

    @Override
    public String getId() {
        // The type is prefixed to the code; for example, code "X1" gives "ParametrX1".
        return getType() + getCode();
    }
}
