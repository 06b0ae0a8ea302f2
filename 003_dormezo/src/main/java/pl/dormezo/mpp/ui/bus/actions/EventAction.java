/*
 * Replays a stored event on the bus and marks its parameters as a back navigation when "other" is
 * unset.
 */
package pl.dormezo.mpp.ui.bus.actions;

import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

public class EventAction implements NavigationAction {

  protected final EventBus eventBus;
  private final Event event;


  public EventAction(EventBus eventBus, Event event) {
    this.eventBus = eventBus;
    this.event = event;

  }

  @Override
  public void process() {
    // The parameter must be ShowEventParameters, or the cast fails.
    ShowEventParameters params = (ShowEventParameters) event.getParameter();
    if (params.getOther() == null) {
      // This changes the stored event's parameters, so later calls see the marker already set.
      params.setOther(NAVIGATED_BACK);
    }

    eventBus.fireEvent(event);
  }
  

}
