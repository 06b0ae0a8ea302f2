/*
 * Changed-element controller that always approves: when changes are reported it logs and calls the
 * registered handler with true. It asks for no details and does nothing on refresh.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;

public class ForceProcessChangedElementController implements ChangedElementController {

	private static final Logger LOGGER = LoggerFactory.getLogger(ForceProcessChangedElementController.class);
	private ProcessHandler handler;

	@Override
	public void makeDecisionIfShouldBeProcess(Collection<WorkSessionChangedElementDto> changedElements,
			Collection<WorkSessionChangedElementDto> toRebaseElements) {
		// Until setHandler is called, reported changes are ignored.
		if (handler != null) {
			LOGGER.info("changes force to update");
			handler.handleProcess(true);
		}
	}

	@Override
	public void setHandler(ProcessHandler handler) {
		this.handler = handler;
	}

	@Override
	public boolean needDetails() {
		return false;
	}

	@Override
	public void refresh() {
	}
}
