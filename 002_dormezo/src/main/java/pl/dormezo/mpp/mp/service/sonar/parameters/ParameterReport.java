/*
 * Aggregates ParameterResult entries and keeps running totals of input levels and issues, updated
 * as each result is added.
 */
package pl.dormezo.mpp.mp.service.sonar.parameters;

import java.util.ArrayList;
import java.util.List;

public class ParameterReport {

    private int inputLevelsTotal;

    private int issuesTotal;

    private List<ParameterResult> parameters = new ArrayList<>();

    public ParameterReport() {
    }

    /**
     * Totals are added once, at insertion. Later changes to a result's validation data, or entries
     * added straight to the list from getParameters, are not counted.
     */
    public void addResult(ParameterResult result) {
        parameters.add(result);

        inputLevelsTotal += result.getValidationResult().getInputLevelsTotal();
        issuesTotal += result.getValidationResult().getIssuesCount();
    }

    public int getInputLevelsTotal() {
        return inputLevelsTotal;
    }

    public int getIssuesTotal() {
        return issuesTotal;
    }

    public List<ParameterResult> getParameters() {
        return parameters;
    }

    public int getParametersTotal() {
        return parameters.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ParameterReport[");
        sb.append("parameters=").append(parameters.size());
        sb.append(", inputLevels=").append(inputLevelsTotal);
        sb.append(", issues=").append(issuesTotal);
        sb.append(']');

        return sb.toString();
    }
}
