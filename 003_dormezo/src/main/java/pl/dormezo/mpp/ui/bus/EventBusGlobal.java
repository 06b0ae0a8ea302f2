/*
 * Delivers events to the registered listeners in registration order, stopping once a listener
 * marks the event to stop propagation. Listeners are kept in a CopyOnWriteArrayList, so
 * registering or unregistering during delivery does not disturb the loop in progress, which walks
 * the snapshot taken when it began.
 */
package pl.dormezo.mpp.ui.bus;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Global event bus responsible for passing events to registered handlers (registered listeners).
 * A single instance is shared as a Spring bean.
 *
 */
@Component
public class EventBusGlobal {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventBusGlobal.class);

    private Collection<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void register(EventListener listener) {
        listeners.add(listener);
        LOGGER.debug("Listener registered {}, (total: {})", listener, listeners.size());
    }

    public void fireEvent(Event event) {
        LOGGER.trace("Firing {}", event);
        for (EventListener listener : listeners) {
            listener.onEvent(event);
            // The check runs after each listener, so the listener that stops propagation still
            // receives the event itself.
            if (event.shouldStopPropagation()) {
                LOGGER.info("Stopping propagation of event {}", event);
                break;
            }
        }
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
        LOGGER.debug("Listener unregistered {}, (total: {})", listener, listeners.size());
    }
}
