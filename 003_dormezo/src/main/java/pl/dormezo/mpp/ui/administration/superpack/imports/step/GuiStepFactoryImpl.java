/*
 * Extends the superpack step factory so that the set-profile and create-profile steps it builds
 * are the GUI variants, which fire a reload-domain-profiles event after they run. Each executor it
 * creates gets this factory's service provider and both progress listeners, so it reports to the
 * same listeners as the factory.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.steps.AbstractSuperpackStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.StepFactoryImpl;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

public class GuiStepFactoryImpl extends StepFactoryImpl {

    /**
     * Accepting a GuiServiceProvider here is what the casts in both builder methods and in the two
     * executors depend on.
     */
    public GuiStepFactoryImpl(GuiServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, PackNodes packNodes) {
        super(serviceProvider, progressListener, detailProgressListener, packNodes);
    }

    protected AbstractSuperpackStepExecutor<?> getSetProfileStep() {
        return new SetProfileWithEventStepExecutor((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCreateProfileStep() {
        return new CreateProfileWithEventStepExecutor((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }
}
