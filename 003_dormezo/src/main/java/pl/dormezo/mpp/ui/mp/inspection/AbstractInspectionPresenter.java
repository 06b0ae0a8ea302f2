/*
 * Base for the inspection presenters: it injects the Sonar service and event bus for subclasses to
 * use. Any show event leaves the navigation tree path unchanged.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Presenter adapter for Inspection actions
 *
 */
public abstract class AbstractInspectionPresenter implements ShowablePresenter {

	@Autowired
	protected SonarService sonarService;
	@Autowired
	protected EventBus eventBus;

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// This is the same for every show event, because the parameters are never read.
		return UpdateTreeParameters.createUnchangedPath();
	}
}
