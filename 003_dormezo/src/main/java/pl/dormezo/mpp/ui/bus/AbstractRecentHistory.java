/*
 * Base for navigation history lists held in a deque of events. addTo acts only on SHOW events with
 * ShowEventParameters. It first lets the subclass drop a duplicate at the head, then copies the
 * parameters. Events fired from back navigation go to processRecentBefore. Others are recorded
 * through processRecent, for the global bus and then the UI bus, unless the presenter is marked
 * SkipBack or is a DomainCollectionPresenter without a node.
 */
package pl.dormezo.mpp.ui.bus;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;

public abstract class AbstractRecentHistory {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRecentHistory.class);

    /**
     * The head is treated as the newest entry: pop removes from there, and History pushes there.
     */
    protected Deque<Event> elements= new LinkedBlockingDeque<Event>();

    void addTo(Event event, EventBus bus, EventBusGlobal globalBus) {
        if (event.getType() == Event.Type.SHOW && event.getParameter() instanceof ShowEventParameters)  {
            ShowEventParameters eventParameters = (ShowEventParameters) event.getParameter();

            if (!elements.isEmpty()) {
                // This runs before the skip checks, so a duplicate is removed even when the new
                // event is not recorded afterwards.
                removeDuplicatedElementsFromHistory(eventParameters);
            }

            // Subclasses receive this copy, not the original parameters held by the event.
            ShowEventParameters params = eventParameters.copyToBack();

            if (eventParameters.isFireFromBack()) {
                processRecentBefore(event, globalBus, params);
                return;
            } else if (params.getPresenterClass() != null && params.getPresenterClass().isAnnotationPresent(SkipBack.class)) {
                return;
            } else if (params.getNode() == null && DomainCollectionPresenter.class.equals(params.getPresenterClass())) {
                return;
            }

            processRecent(event, globalBus, params);
            processRecent(event, bus, params);
        }
    }

    /**
     * Remove duplicated elements from history. For example currently processing element is same as
     * last element from history. Such functionality is available only whenever {@code OpenElementDto}
     * is set.
     *
     * @param currentEventParameters parameters of the currently processed event
     */
    protected abstract void removeDuplicatedElementsFromHistory(ShowEventParameters currentEventParameters);

    protected abstract void processRecentBefore(Event event, EventBusGlobal bus, ShowEventParameters params);

    protected abstract void processRecent(Event event, EventBusGlobal bus, ShowEventParameters params);

    protected abstract void processRecent(Event event, EventBus bus, ShowEventParameters params);

    public void pop() {
        // The guard makes pop a no-op on an empty history instead of letting Deque.pop throw
        // NoSuchElementException.
        if (elements.isEmpty()) {
            return;
        }
        elements.pop();
    }

    protected int howManyHistory() {
        return elements.size();
    }
}
