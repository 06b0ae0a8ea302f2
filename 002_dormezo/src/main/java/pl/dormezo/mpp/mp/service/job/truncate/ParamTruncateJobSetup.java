/*
 * Per-cycle state for the truncate job. It holds the cycle's sysdate, open session ids and rules,
 * and collects the candidate and archive lists. It keeps two FIFO queues, for external-storage and
 * entry truncation, whose heads move to done lists as each is marked finished. It also renders the
 * setup, analyze and work reports.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.util.Printer;
import org.tordetra.engine.util.Separator;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRules;
import pl.dormezo.mpp.utils.DateUtil;

/**
 * Keeps and holds job setup (all context data, ie. "rules") and progress
 * of params to archive, truncate params ext storage data, truncate
 * params entries.
 */
class ParamTruncateJobSetup {

    private final Date sysdate;

    private final Set<Integer> openSessions;

    /**
     * Parameter truncation rules.
     */
    private final ParamTruncateRules rules;

    /**
     * Filled only for the analyze report; nothing else in this class reads it.
     */
    private final List<ParameterDto> toCandidate = new ArrayList<>();

    private final List<ParameterDto> toArchive = new ArrayList<>();

    /**
     * Queue of parameters whose entries remain to be deleted; its first element is the one
     * currently in progress.
     */
    private final LinkedList<ParameterDto> toTruncate = new LinkedList<>();

    private final LinkedList<ParameterDto> toTruncateExt = new LinkedList<>();

    /**
     * Parameters move here from the matching queue once marked done; only the work report reads
     * this list.
     */
    private final List<ParameterDto> truncated = new ArrayList<>();

    private final List<ParameterDto> truncatedExt = new ArrayList<>();

    ParamTruncateJobSetup(Date sysdate, Set<Integer> openSessions, ParamTruncateRules rules) {
        this.sysdate = sysdate;
        this.openSessions = openSessions;
        this.rules = rules;
    }

    Set<Integer> getOpenSessions() {
        return openSessions;
    }

    Date getSysdate() {
        return sysdate;
    }

    ParamTruncateRule getRule(String paramCode) {
        return rules.getRule(paramCode);
    }

    /**
     * The add methods append without removing duplicates, so adding a parameter twice queues it
     * twice.
     */
    void toCandidate(Collection<ParameterDto> params) {
        this.toCandidate.addAll(params);
    }

    void toArchive(Collection<ParameterDto> params) {
        this.toArchive.addAll(params);
    }

    void toTruncate(Collection<ParameterDto> params) {
        this.toTruncate.addAll(params);
    }

    void toTruncateExt(Collection<ParameterDto> params) {
        this.toTruncateExt.addAll(params);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers alter this setup.
     */
    List<ParameterDto> getToArchive() {
        return toArchive;
    }

    private List<ParameterDto> getToTruncate() {
        return toTruncate;
    }

    List<ParameterDto> getToTruncateExt() {
        return toTruncateExt;
    }

    boolean hasToArchive() {
        return !getToArchive().isEmpty();
    }

    boolean hasToTruncate() {
        return !getToTruncate().isEmpty();
    }

    boolean hasToTruncateExt() {
        return !getToTruncateExt().isEmpty();
    }

    /**
     * Returns head of toTruncate queue without removing it from queue.
     * @return a parameter which so far was not truncated or null otherwise
     */
    ParameterDto currentParamToTruncate() {
        // Peeks without removing; null means the entry queue is empty.
        return hasToTruncate() ? toTruncate.getFirst() : null;
    }

    /**
     * Returns head of toTruncateExt queue without removing it from queue.
     * @return a parameter which so far was not truncated or null otherwise
     */
    ParameterDto currentParamToTruncateExt() {
        return hasToTruncateExt() ? toTruncateExt.getFirst() : null;
    }

    void markCurrentParamExtTruncated() {
        // Call only while hasToTruncateExt is true: removeFirst on an empty LinkedList throws
        // NoSuchElementException.
        truncatedExt.add(toTruncateExt.removeFirst());
    }

    void markCurrentParamTruncated() {
        // Same precondition as above, for the entry queue; the head moves to truncated, keeping
        // queue order.
        truncated.add(toTruncate.removeFirst());
    }

    String getSetupReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);

        line(sb, hr);
        line(sb, "truncate job - setup report:", Separator.DEFAULT.getValue());
        line(sb, "sysdate        : ", DateUtil.printTimestamp(sysdate));
        line(sb, "open sessions  : ", openSessions);
        line(sb, "truncate rules : ", rules);
        line(sb, hr);

        return sb.toString();
    }

    String getAnylyzeReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);

        line(sb, hr);
        line(sb, "truncate job - analyze report:", Separator.DEFAULT.getValue());
        // Prints each collection's size followed by its listing.
        line(sb, "found total " + toCandidate.size() + " candidates:" + Printer.print(this.toCandidate, "candidates"));
        line(sb, "found total " + toArchive.size() + " to archive:" + Printer.print(this.toArchive, "to archive"));
        line(sb, hr);

        return sb.toString();
    }

    String getWorkReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);

        line(sb, hr);
        line(sb, "truncate job - work report:", Separator.DEFAULT.getValue());
        // Lists the whole archive selection, whether or not each deletion succeeded, followed by
        // the ES and entry done lists.
        line(sb, Printer.print(this.toArchive, "archived params"));
        line(sb, Printer.print(this.truncatedExt, "truncated params ES"));
        line(sb, Printer.print(this.truncated, "truncated params"));
        line(sb, hr);

        return sb.toString();
    }

    /**
     * Appends all the given texts with no separator between them, then one default separator to
     * end the line.
     */
    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts) {
            sb.append(obj);
        }
        sb.append(Separator.DEFAULT.getValue());
    }
}
