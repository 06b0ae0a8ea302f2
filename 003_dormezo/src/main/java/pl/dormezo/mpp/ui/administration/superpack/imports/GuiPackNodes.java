/*
 * Runs a superpack import through the base node logic, then publishes a region version change on
 * the GUI event bus when the import flagged a refresh. Its step factory is the GUI variant, which
 * is given this node tree.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportException;
import pl.dormezo.mpp.superpack.imports.steps.StepFactory;
import pl.dormezo.mpp.ui.administration.superpack.imports.step.GuiStepFactoryImpl;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Superpack importer.
 * Fires a region version change event on the GUI event bus when the import requires a refresh.
 *
 */
public class GuiPackNodes extends PackNodes {

	public GuiPackNodes(ProgressListener progressListener, IntegerProgressListener
			detailProgressListener, GuiServiceProvider serviceProvider, String uploadedFile) {
		super(progressListener, detailProgressListener, serviceProvider, uploadedFile);
	}


	@Override
	public void execute(SuperpackFile superFile) throws PackImportException {
		super.execute(superFile);
        // statusToRefresh is inherited state set during super.execute; a null bus, as returned by
        // GuiServiceProviderImpl, means no event is fired.
        if (statusToRefresh) {
            EventBus eventBus = ((pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider) serviceProvider).getEventBus();
            if (eventBus != null) {
                eventBus.fireEvent(Event.newRegionVersionChanged("superPack"));
            }
        }
	}

	protected StepFactory createStepFactory() {
		// Hands the factory the same two listeners as the node tree, plus the tree itself.
		return new GuiStepFactoryImpl((GuiServiceProvider) serviceProvider,
				progressListener, detailProgressListener, this);
	}

}
