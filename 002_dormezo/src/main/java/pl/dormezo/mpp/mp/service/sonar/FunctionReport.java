/*
 * Collects per-function validation results and keeps running totals of lines of code and issues,
 * updated as each result is added rather than recomputed on read. The function count is simply the
 * list size.
 */
package pl.dormezo.mpp.mp.service.sonar;

import java.util.ArrayList;
import java.util.List;

public class FunctionReport {
    private List<FunctionResult> functions = new ArrayList<>();

    private int linesOfCodeTotal;

    private int issuesTotal;

    /**
     * Adds the result and folds its validation lines of code and issue count into the totals.
     * Results must go through here, because getFunctions returns the live field and anything added
     * to that list directly is not counted in the totals.
     */
    public void addResult(FunctionResult f) {
        functions.add(f);
        linesOfCodeTotal += f.getValidationResult().getLinesOfCode();
        issuesTotal += f.getValidationResult().getIssuesCount();
    }

    public List<FunctionResult> getFunctions() {
        return functions;
    }

    public int getLinesOfCodeTotal() {
        return linesOfCodeTotal;
    }

    public int getIssuesTotal() {
        return issuesTotal;
    }

    public int getFunctionsTotal() {
        return functions.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FunctionReport[");
        sb.append("functions=").append(functions.size());
        sb.append(", loc=").append(linesOfCodeTotal);
        sb.append(", issues=").append(issuesTotal);
        sb.append(']');
        return sb.toString();
    }
}
