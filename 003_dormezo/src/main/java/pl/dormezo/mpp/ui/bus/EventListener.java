package pl.dormezo.mpp.ui.bus;

import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * A functional interface so listeners can be lambdas. It also extends the JDK EventListener
 * marker.
 */
@FunctionalInterface
public interface EventListener extends java.util.EventListener {
    /**
     * Call-back method for events fired on {@link EventBus}.
     *
     * @param event event fired on the bus
     */
    void onEvent(Event event);
}
