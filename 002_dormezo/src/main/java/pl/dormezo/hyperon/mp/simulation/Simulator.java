/*
 * Contract for a simulation run: parameters come in through initialize, listeners are added
 * through registerListeners, and results go out only as events during execute.
 */
package pl.dormezo.hyperon.mp.simulation;

import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;

/**
 * A simulation run: given its parameters, it computes its results and reports each step to its
 * listeners as events. Call initialize, then registerListeners, then execute.
 */
public interface Simulator {

    /**
     * Takes the parameters of the run; the type depends on the simulator.
     */
    void initialize(Object parameters);

    void registerListeners(SimulationListener... listeners);

    void execute();
}
