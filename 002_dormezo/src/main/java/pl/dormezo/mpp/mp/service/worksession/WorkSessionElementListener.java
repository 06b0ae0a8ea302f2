/*
 * Callback given a session id, an element id and that element's WorkSessionStatus.
 */
package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

@FunctionalInterface
public interface WorkSessionElementListener {
	void performOperation(int sessionId, int elementId, WorkSessionStatus status);
}
