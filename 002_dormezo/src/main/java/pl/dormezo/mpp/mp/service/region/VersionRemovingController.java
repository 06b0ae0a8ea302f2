/*
 * Hooks a caller into a version removal: it receives statistics to decide on, is handed the
 * ProcessHandler to answer through, and supplies a progress listener.
 */
package pl.dormezo.mpp.mp.service.region;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

public interface VersionRemovingController {

	public void interuptionReason(String message);
	public void makeDecision(VersionStatistics statistics);
	public void setProcessHandler(ProcessHandler handler);
	public ProcessProgressListener getProgressListener();
}
