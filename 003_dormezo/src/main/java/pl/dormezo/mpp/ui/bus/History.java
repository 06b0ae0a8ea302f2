package pl.dormezo.mpp.ui.bus;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.bus.actions.NavigationAction;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Per-bus stack of shown views, newest at the head, used for back navigation.
 */
public class History extends AbstractRecentHistory {

    private static final Logger LOGGER = LoggerFactory.getLogger(History.class);

    /**
     * Oldest entries are dropped from the tail once the stack exceeds 30.
     */
    static final int HISTORY_MAX = 30;

    @Override
    protected void processRecentBefore(Event event, EventBusGlobal bus, ShowEventParameters params) {
        // nothing to do when the event is fired from back navigation
    }

    @Override
    protected void processRecent(Event event, EventBusGlobal bus, ShowEventParameters params) {
        // nothing to do for the global bus
    }

    @Override
    protected void processRecent(Event event, EventBus bus, ShowEventParameters params) {
        // Entries with a node get a back action that re-selects that node. A node with the same
        // tree path as the top entry is not pushed again.
        if (params.getNode() != null) {
            params.setBackAction(new DomainTreeAction(bus, params.getNode()));

            Event last = elements.peek();


            if (last != null && ((ShowEventParameters) last.getParameter()).getNode() != null
                    && TreeNode.equalPath(((ShowEventParameters) last.getParameter()).getNode(), params.getNode())) {
                return;
            }
        }
        elements.push(Event.newHistoryShow(params));

        while (elements.size() > HISTORY_MAX) {
            elements.removeLast();
        }
    }

    @Override
    public void pop() {
        // Unlike the base class, this throws NoSuchElementException on an empty history.
        elements.pop();
    }

    /**
     * skip=false replays the top entry without removing it. skip=true removes the top and replays
     * the new top, which needs at least two entries; isBackNavigation checks this. Replays use
     * fireToListeners, so they are not recorded again.
     */
    void fireBack(EventBus bus, boolean skip) {
        if (!skip) {
            Event eventSkipped = elements.peek();
            LOGGER.info("Fire back EVENT {} from active {}, still in history {}", eventSkipped.getParameter(), eventSkipped.getParameter(), elements.size());
            bus.fireToListeners(eventSkipped);
            return;
        }

        Event eventSkipped = elements.pop();
        Event runEvent = elements.peek();

        NavigationAction backAction = ((ShowEventParameters) runEvent.getParameter()).getBackAction();

        // Without a back action the stored event is replayed. Otherwise the action runs instead of
        // the event.
        if (backAction == null) {
            LOGGER.info("Fire back EVENT {} from active {}, still in history {}", runEvent.getParameter(), eventSkipped.getParameter(), elements.size());
            bus.fireToListeners(runEvent);
            return;
        }

        LOGGER.info("Fire back ACTION {} from active {}, still in history {}", backAction.toString(), eventSkipped.getParameter(), elements.size());

        backAction.process();
    }

    public boolean isBackNavigation() {
        return elements.size() >= 2;
    }

    /**
     * Remove duplicated elements from history. For example currently processing element is same as
     * last element from history. Such functionality is available only whenever {@link OpenElementDto}
     * is set.
     *
     * @param currentEventParameters {@link ShowEventParameters}
     */
    @Override
    protected void removeDuplicatedElementsFromHistory(ShowEventParameters currentEventParameters) {
        // The caller only invokes this on a non-empty history. peek on an empty deque returns
        // null.
        ShowEventParameters lastEventParameters = (ShowEventParameters) elements.peek().getParameter();

        if (currentEventParameters == null || lastEventParameters == null) {
            return;
        }

        // When both carry open-element information, getOther() is cast to OpenElementDto.
        if (lastEventParameters.hasOpenElementExtraInformation()
                && currentEventParameters.hasOpenElementExtraInformation()
                && isSameElement(currentEventParameters, lastEventParameters)) {
            // The top entry is dropped so the same element is not stacked twice in a row.
            elements.pop();
        }
    }

    /**
     * Common compare solution to find if currently processing element in history is same as last processed element
     * from history stack. Merge information about the presenter class and
     * {@link OpenElementDto} to get concrete information if two particular elements are same.
     *
     * @param sep1 current {@link ShowEventParameters} processing event
     * @param sep2 last {@link ShowEventParameters} history event
     * @return information if two elements are same.
     */
    private boolean isSameElement(ShowEventParameters sep1, ShowEventParameters sep2) {
        return isSamePresenterClass(sep1.getPresenterClass(), sep2.getPresenterClass())
                && isSameElementName((OpenElementDto) sep1.getOther(), (OpenElementDto) sep2.getOther());
    }

    private boolean isSamePresenterClass(Class presenter1, Class presenter2) {
        return presenter1 != null && presenter2 != null && presenter1.equals(presenter2);
    }

    private boolean isSameElementName(OpenElementDto oed1, OpenElementDto oed2) {
        // Null-safe comparison, where two null titles count as the same element.
        return StringUtils.equals(oed1.getTitle(), oed2.getTitle());
    }
}
