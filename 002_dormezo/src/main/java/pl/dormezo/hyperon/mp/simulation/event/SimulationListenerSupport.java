/*
 * Keeps listeners in a list and calls them one after another for each event.
 */
package pl.dormezo.hyperon.mp.simulation.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The listeners of one simulation run; an event goes to each of them in registration order.
 */
public class SimulationListenerSupport {

    private final List<SimulationListener> listeners = new ArrayList<>();

    public void registerListeners(Collection<? extends SimulationListener> newListeners) {
        listeners.addAll(newListeners);
    }

    public void dispatchEvent(SimulationEvent event) {
        for (SimulationListener listener : listeners) {
            // A listener that throws stops delivery to those after it; one registered twice gets
            // each event twice.
            listener.onEvent(event);
        }
    }
}
