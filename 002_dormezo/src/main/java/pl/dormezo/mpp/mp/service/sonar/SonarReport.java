/*
 * Combines the function report and a parameter report into one list of result entries and one
 * overall issue count. The parameter report is set after construction, and both
 * getSonarReportsResults and getIssuesTotal dereference it, so setParameterReport must be called
 * before either.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.sonar.parameters.ParameterReport;

public class SonarReport {

    private final FunctionReport functionReport;

    private ParameterReport parameterReport;

    public SonarReport(FunctionReport functionReport) {
        this.functionReport = functionReport;
    }

    public FunctionReport getFunctionReport() {
        return functionReport;
    }

    public void setParameterReport(ParameterReport parameterReport) {
        this.parameterReport = parameterReport;
    }

    public List<SonarReportResult> getSonarReportsResults() {
        List<SonarReportResult> results = new ArrayList<>();
        // Function entries come first, followed by parameter entries.
        results.addAll(functionReport.getFunctions());
        results.addAll(parameterReport.getParameters());
        return results;
    }

    public Object getIssuesTotal() {
        // Sum of both reports' issue totals, returned boxed as an Integer.
        return functionReport.getIssuesTotal() + parameterReport.getIssuesTotal();
    }

}
