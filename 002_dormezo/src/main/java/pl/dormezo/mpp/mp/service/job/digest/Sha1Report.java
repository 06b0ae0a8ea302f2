/*
 * Collects per-parameter SHA-1 check counts keyed by parameter id and renders them as a text
 * report. Scanners fetch or create a parameter's counter with getParamReport and increment it.
 * makeSummary then folds all counters into totals of correct and incorrect parameters and entries.
 * printSummary recomputes those totals before writing them and, on request, the lists of correct
 * or incorrect parameters.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.util.Printer;
import org.tordetra.engine.util.Separator;

public class Sha1Report {

    private static final int STR_INITIAL_CAPACITY = 512;

    private static final int STR_HR_LENGTH = 40;

    private final Map<Integer, Sha1ParamReport> paramReports = new HashMap<>();

    private int correctParamsCount;

    private int correctEntriesCount;

    private int incorrectParamsCount;

    private int incorrectEntriesCount;

    public Sha1Report() {
    }

    /**
     * Creates and registers the report on first use of a pid, so callers never get null and
     * repeated calls share one counter object.
     */
    public Sha1ParamReport getParamReport(int pid) {
        Sha1ParamReport r = paramReports.get(pid);
        if (r == null) {
            r = new Sha1ParamReport(pid);
            paramReports.put(pid, r);
        }
        return r;
    }

    public void makeSummary() {
        // Totals are reset first so that calling makeSummary more than once does not add the
        // counts twice.
        correctParamsCount = 0;
        correctEntriesCount = 0;
        incorrectParamsCount = 0;
        incorrectEntriesCount = 0;

        for (Sha1ParamReport pr : paramReports.values()) {
            correctEntriesCount += pr.getCorrectEntries();
            incorrectEntriesCount += pr.getIncorrectEntires();
            // Example: pid 1 with 3 correct and 0 incorrect and pid 2 with 2 correct and 1
            // incorrect give 1 correct and 1 incorrect param, 5 correct and 1 incorrect entries.
            if (pr.isCorrect()) {
                ++correctParamsCount;
            } else {
                ++incorrectParamsCount;
            }
        }
    }

    public String printSummary() {
        // Prints the totals and the list of incorrect parameters, leaving out the correct ones.
        return printSummary(false, true);
    }

    public String printRepairSummary() {
        // Uses the same flags as printSummary, so repair output also lists only the incorrect
        // parameters after the totals.
        return printSummary(false, true);
    }

    @Override
    public String toString() {
        return printSummary();
    }

    public String printSummary(boolean correct, boolean incorrect) {
        // Totals are rebuilt here, so the output is current even if the caller never called
        // makeSummary.
        makeSummary();
        final String hr = StringUtils.repeat('=', STR_HR_LENGTH);
        StringBuilder sb = new StringBuilder(STR_INITIAL_CAPACITY);
        line(sb);
        line(sb, hr);
        line(sb, "sha1 check job report:", Separator.DEFAULT.getValue());
        line(sb, "  correct params  : ", correctParamsCount);
        line(sb, "incorrect params  : ", incorrectParamsCount);
        line(sb, "  correct entries : ", correctEntriesCount);
        line(sb, "incorrect entries : ", incorrectEntriesCount);
        line(sb);

        if (correct) {
            line(sb, Printer.print(filterParams(true), "correct parameters"));
        }
        if (incorrect) {
            line(sb, Printer.print(filterParams(false), "incorrect parameters"));
        }
        line(sb, hr);
        return sb.toString();
    }

    private Collection<Sha1ParamReport> filterParams(boolean correct) {
        List<Sha1ParamReport> report = new ArrayList<>();
        for (Sha1ParamReport r : paramReports.values()) {
            // Each report falls into exactly one of the two lists, since isIncorrect is the
            // negation of isCorrect.
            if ((correct && r.isCorrect()) || (!correct && r.isIncorrect())) {
                report.add(r);
            }
        }
        return report;
    }

    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts) {
            sb.append(obj);
        }
        sb.append(Separator.DEFAULT.getValue());
    }
}
