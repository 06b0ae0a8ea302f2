/*
 * Runs the base create-profile import step and then, if the GUI service provider offers an event
 * bus, fires a reload-domain-profiles event once the profile has been added.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.CreateProfileStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

public class CreateProfileWithEventStepExecutor extends CreateProfileStepExecutor {

    public CreateProfileWithEventStepExecutor(GuiServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void addProfile() {
        // The base step runs first, so the event is fired only after it returns normally. If it
        // throws, no event is sent.
        super.addProfile();
        // The cast relies on serviceProvider being a GuiServiceProvider, which is the type the
        // constructor requires.
        final EventBus eventBus = ((GuiServiceProvider) serviceProvider).getEventBus();
        // Without a bus, the step still completes, only without the event.
        if (eventBus != null) {
            eventBus.fireEvent(Event.newReloadDomainProfilesEvent());
        }
    }
}
