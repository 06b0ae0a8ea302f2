/*
 * Each process call fires a back-show event for one fixed presenter class. DomainTreeAction
 * extends it and uses the protected eventBus.
 */
package pl.dormezo.mpp.ui.bus.actions;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

public class SimpleBackAction implements NavigationAction {


  protected final EventBus eventBus;
  private final Class<? extends ShowablePresenter> presenter;


  public SimpleBackAction(EventBus eventBus,Class<? extends ShowablePresenter> presenterClass) {
    this.eventBus = eventBus;
    this.presenter = presenterClass;
  }

  @Override
  public void process() {
    eventBus.fireEvent(Event.newShowBackEvent(presenter));
  }

  
}
