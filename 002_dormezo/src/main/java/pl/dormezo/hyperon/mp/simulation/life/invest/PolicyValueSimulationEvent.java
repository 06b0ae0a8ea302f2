/*
 * Carries one of three named steps from a simulation to its listeners. Events are built through
 * the package-private factories started, month and finished, and each factory fills only the
 * fields its step needs. Fields a step does not set keep their defaults: the monthly result stays
 * null except on MONTH_CALCULATED, and the end collections stay empty rather than null on the
 * other two steps.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.MonthlyResult;

/**
 * A step of a policy value simulation: the start, each computed month (with its result) and the
 * end (with what the run found: charge phases, messages, missing paths and parameters, used
 * paths). The end event is raised also when the run fails.
 */
public class PolicyValueSimulationEvent extends SimulationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * These are the three names passed to the superclass constructor, and listeners tell the steps
     * apart by them.
     */
    public static final String SIMULATION_STARTED = "SIMULATION_STARTED";
    public static final String MONTH_CALCULATED = "MONTH_CALCULATED";
    public static final String SIMULATION_FINISHED = "SIMULATION_FINISHED";

    /**
     * All payload fields are transient, so serializing an event does not carry the result or the
     * end collections.
     */
    private transient MonthlyResult monthlyResult;
    private transient List<String> chargePhases = Collections.emptyList();
    private transient List<String> messages = Collections.emptyList();
    private transient Map<String, Integer> missingPaths = Collections.emptyMap();
    private transient List<String> missingRequiredParams = Collections.emptyList();
    private transient Set<String> usedPaths = Collections.emptySet();

    /**
     * The constructor is package-private, so events are made only in this package, normally
     * through the factories below.
     */
    PolicyValueSimulationEvent(Object source, String eventName) {
        super(source, eventName);
    }

    static PolicyValueSimulationEvent started(Object source) {
        return new PolicyValueSimulationEvent(source, SIMULATION_STARTED);
    }

    static PolicyValueSimulationEvent month(Object source, MonthlyResult result) {
        PolicyValueSimulationEvent event = new PolicyValueSimulationEvent(source, MONTH_CALCULATED);
        event.monthlyResult = result;
        return event;
    }

    static PolicyValueSimulationEvent finished(Object source, List<String> chargePhases, List<String> messages,
                                               Map<String, Integer> missingPaths, List<String> missingRequiredParams,
                                               Set<String> usedPaths) {
        PolicyValueSimulationEvent event = new PolicyValueSimulationEvent(source, SIMULATION_FINISHED);
        // The collections are stored as given and not copied; a null argument replaces the empty
        // default with null.
        event.chargePhases = chargePhases;
        event.messages = messages;
        event.missingPaths = missingPaths;
        event.missingRequiredParams = missingRequiredParams;
        event.usedPaths = usedPaths;
        return event;
    }

    /**
     * Null on every event except MONTH_CALCULATED.
     */
    public MonthlyResult getMonthlyResult() {
        return monthlyResult;
    }

    public List<String> getChargePhases() {
        return chargePhases;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Map<String, Integer> getMissingPaths() {
        return missingPaths;
    }

    public List<String> getMissingRequiredParams() {
        return missingRequiredParams;
    }

    public Set<String> getUsedPaths() {
        return usedPaths;
    }
}
