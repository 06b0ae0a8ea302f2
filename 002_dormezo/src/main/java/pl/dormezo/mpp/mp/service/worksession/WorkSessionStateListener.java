package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;

@FunctionalInterface
public interface WorkSessionStateListener {

	/**
	 * Gets the whole session as a WorkSession DTO.
	 */
	void workSessionUpdated(WorkSession session);
}
