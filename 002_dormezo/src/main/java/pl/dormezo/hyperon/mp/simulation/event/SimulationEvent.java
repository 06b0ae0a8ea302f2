/*
 * An EventObject carrying a step name; as with any EventObject, a null source is refused and the
 * source is not serialized. toString shows only the class and the name.
 */
package pl.dormezo.hyperon.mp.simulation.event;

import java.util.EventObject;

/**
 * A step of a simulation run, named by the simulator that raised it (its source).
 */
public class SimulationEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String eventName;

    public SimulationEvent(Object source, String eventName) {
        super(source);
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + eventName + "]";
    }
}
