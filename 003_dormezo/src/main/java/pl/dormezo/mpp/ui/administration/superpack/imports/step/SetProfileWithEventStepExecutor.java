/*
 * Runs the base set-profile import step and then, if the GUI service provider has an event bus,
 * fires a reload-domain-profiles event once the profile has been set.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.steps.SetProfileStepExecutor;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

public class SetProfileWithEventStepExecutor extends SetProfileStepExecutor {

    public SetProfileWithEventStepExecutor(GuiServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    protected void setProfile() {
        // The event follows the base step, so it is sent only after setProfile returns normally.
        // An exception there skips it.
        super.setProfile();
        // The cast relies on serviceProvider being the GuiServiceProvider the constructor takes.
        final EventBus eventBus = ((GuiServiceProvider) serviceProvider).getEventBus();
        if (eventBus != null) {
            eventBus.fireEvent(Event.newReloadDomainProfilesEvent());
        }
    }
}
