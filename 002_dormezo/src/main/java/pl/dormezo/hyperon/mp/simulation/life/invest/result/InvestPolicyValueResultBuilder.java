/*
 * A listener that builds one result per run from three event names. A start event swaps in a fresh
 * result, each month event appends its monthly result, and a finish event copies the run's lists
 * and maps into it. The order matters: month events that arrive without a start event before them
 * land in whatever result is current, the initial one or the previous run's.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.result;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.PolicyValueSimulationEvent;

/**
 * Collects the events of a policy value simulation into a {@link SimulationResult}. Other events
 * than the policy value simulation's are ignored.
 */
public class InvestPolicyValueResultBuilder implements SimulationListener {

    private SimulationResult result = new SimulationResult();

    @Override
    public void onEvent(SimulationEvent event) {
        // Events of any other type are dropped before the cast, so the cast below cannot fail.
        if (!(event instanceof PolicyValueSimulationEvent)) {
            return;
        }
        PolicyValueSimulationEvent e = (PolicyValueSimulationEvent) event;
        switch (e.getEventName()) {
            case PolicyValueSimulationEvent.SIMULATION_STARTED:
                // A new object rather than a cleared one, so a result returned earlier by
                // getSimulationResult keeps the previous run's data.
                result = new SimulationResult();
                break;
            case PolicyValueSimulationEvent.MONTH_CALCULATED:
                result.getMonthlyResults().add(e.getMonthlyResult());
                break;
            case PolicyValueSimulationEvent.SIMULATION_FINISHED:
                // These calls merge into what is already there. A second finish event for the same
                // run would add the phases and messages again, while a missing path repeated with
                // the same key takes the later count.
                result.getChargePhasesInOrder().addAll(e.getChargePhases());
                result.getMessages().addAll(e.getMessages());
                result.getMissingPaths().putAll(e.getMissingPaths());
                result.getMissingRequiredParams().addAll(e.getMissingRequiredParams());
                result.getUsedAdditionalPaths().addAll(e.getUsedPaths());
                break;
            default:
                break;
        }
    }

    /**
     * @return the result so far; empty (and valid) before the run starts
     */
    public SimulationResult getSimulationResult() {
        return result;
    }
}
