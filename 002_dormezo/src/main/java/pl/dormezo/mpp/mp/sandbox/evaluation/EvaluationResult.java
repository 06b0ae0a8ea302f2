/*
 * Collects the outcome of one sandbox evaluation: usage tracking for each property, keyed by name,
 * plus an overall status, the elapsed time and an ordered list of messages. Properties are
 * registered lazily through get, and markValid or markMissing then increase their use count.
 * markMissing also sets the status to INVALID, and nothing here sets it back to OK. Messages come
 * either from the add helpers, which have no timestamp, or from addLog, which carries one. Nothing
 * here is synchronized.
 */
package pl.dormezo.mpp.mp.sandbox.evaluation;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.output.StringBuilderWriter;
import org.tordetra.engine.util.Printer;

import pl.dormezo.mpp.mp.sandbox.SandboxProperty;
import pl.dormezo.mpp.mp.sandbox.TrackedProperty;

public class EvaluationResult {

    @Setter
    @Getter
    private long evaluationTime;

    @Setter
    @Getter
    private EvaluationStatus status = EvaluationStatus.OK;

    /**
     * LinkedHashMap keeps properties in first-use order, and that order is what
     * getTrackedProperties and toString expose.
     */
    private final Map<String, TrackedProperty> map = new LinkedHashMap<>();
    private final List<EvaluationMessage> messages = new ArrayList<>();

    public TrackedProperty get(String propertyName) {
        TrackedProperty property = map.get(propertyName);
        if(property == null){
            // An unknown name gets a placeholder SandboxProperty typed "string", so a lookup by
            // name never returns null and always registers the name.
            property = new TrackedProperty(new SandboxProperty(propertyName, "string", ""));
            map.put(propertyName, property);
        }
        return property;
    }

    /**
     * The first SandboxProperty registered under a name wins. A later call with a different object
     * of the same name returns the existing tracker unchanged.
     */
    public TrackedProperty get(SandboxProperty property) {
        String propertyName = property.getName();
        TrackedProperty tracked = map.get(propertyName);
        if(tracked == null){
            tracked = new TrackedProperty(property);
            map.put(propertyName, tracked);
        }
        return tracked;
    }

    public void markValid(SandboxProperty property) {
        get(property).incrementUseCount();
    }

    public void markMissing(String propertyName) {
        TrackedProperty tp = get(propertyName);
        tp.markMissing();
        tp.incrementUseCount();
        // A single missing property is enough to make the whole result INVALID.
        status = EvaluationStatus.INVALID;
    }

    public String toString(boolean full) {
        StringBuilder sb = new StringBuilder("EvaluationResult[");
        sb.append("status=").append(status);
        sb.append(", tracked props=").append(map.size());
        if (full) {
            sb.append(Printer.print(map.values(), "tracked properties"));
        }

        if (!messages.isEmpty()) {
            sb.append(Printer.print(messages, "messages fragment", 10, null));
        }

        sb.append(']');
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public Collection<TrackedProperty> getTrackedProperties() {
        // This is a read-only live view: properties registered later by get appear in it, but
        // callers cannot add or remove entries.
        return Collections.unmodifiableCollection(map.values());
    }

    public void addMessage(EvaluationMessage msg) {
        messages.add(msg);
    }

    public void addWarning(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.WARN, resolve(msg, args)));
    }

    public void addError(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.ERROR, resolve(msg, args)));
    }

    public void addDebug(String msg, Object... args) {
        addMessage(new EvaluationMessage(EvaluationMessageType.DEBUG, resolve(msg, args)));
    }

    /**
     * String.format runs only when arguments are given, so a literal percent sign survives when
     * there are none; for example, resolve("50%") returns "50%" unchanged.
     */
    private String resolve(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }

    /**
     * Stores the full stack trace as an ERROR message. It is passed with no arguments, so any %
     * characters in the trace are never read as format codes.
     */
    public void addError(Exception e) {
        StringBuilderWriter w = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        pw.close();
        addError(w.toString());
    }

    public List<EvaluationMessage> getMessages() {
        // Read-only view over the live message list, in insertion order.
        return Collections.unmodifiableList(messages);
    }

    /**
     * Unlike the add helpers, this records a real timestamp, so format prints that time rather
     * than epoch zero.
     */
    public void addLog(EvaluationMessageType type, String text, long timestamp) {
        messages.add(new EvaluationMessage(type, text, timestamp));
    }
}
