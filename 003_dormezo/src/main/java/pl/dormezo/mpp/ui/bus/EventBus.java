package pl.dormezo.mpp.ui.bus;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Event bus responsible for passing events to registered handlers (registered listeners).
 * Bus is created for each vaadin UI, so that separate UI instances do not interfere with each
 * other.
 *
 */
@SpringComponent
@UIScope
public class EventBus {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventBus.class);

    /**
     * Copy-on-write lets listeners register or unregister while an event is being dispatched,
     * without ConcurrentModificationException.
     */
    private Collection<EventListener> listeners = new CopyOnWriteArrayList<>();

    @Autowired
    private RecentProvider historyProvider;

    @Autowired
    private EventBusGlobal eventBusGlobal;

    private History history = new History();

    public void register(EventListener listener) {
        LOGGER.debug("Registering listener {}", listener);
        this.listeners.add(listener);
    }

    /**
     * Records the event in the recent list and in the history, then passes it to the listeners.
     *
     * @param event event to fire
     */
    public void fireEvent(Event event) {
        // Recorded before dispatch so listeners already see the updated history. Recent is
        // recorded before history here, and in the reverse order in addToHistory.
        historyProvider.getRecent().addTo(event, this, eventBusGlobal);
        history.addTo(event, this, eventBusGlobal);
        fireToListeners(event);
    }

    /**
     * Dispatches without recording, which History uses to replay entries during back navigation.
     */
    void fireToListeners(Event event) {
        LOGGER.debug("Firing {}", event);

        // Listeners run in registration order. Once one stops propagation, the remaining ones are
        // skipped.
        for (EventListener listener : listeners) {
            listener.onEvent(event);
            if (event.shouldStopPropagation()) {
                LOGGER.info("Stopping propagation of event {}", event);
                break;
            }
        }
    }

    public void fireBack() {
        // Pops the current entry and replays the previous one.
        history.fireBack(this,true);
    }

    public void fireBackNoSkip() {
        history.fireBack(this,false);
    }

    /**
     * Records the event without dispatching it to any listener.
     */
    public void addToHistory(Event event) {
        history.addTo(event, this, eventBusGlobal);
        historyProvider.getRecent().addTo(event, this, eventBusGlobal);
    }

    public boolean isBackNavigation() {
        return history.isBackNavigation();
    }

    public void unregister(EventListener listener) {
        LOGGER.debug("Unregistering listener {}", listener);
        this.listeners.remove(listener);
    }

    public void removeLastHistory() {
        historyProvider.getRecent().pop();
    }
    
    public List<Event> getRecent(int howMany){
        return historyProvider.getRecent().getRecent(howMany);
    }
}
