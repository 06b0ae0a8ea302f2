/*
 * Callback through which a simulation hands each event to an observer.
 */
package pl.dormezo.hyperon.mp.simulation.event;

import java.util.EventListener;

/**
 * Receives the events of a simulation run, in the order they are raised.
 */
public interface SimulationListener extends EventListener {

    void onEvent(SimulationEvent event);
}
