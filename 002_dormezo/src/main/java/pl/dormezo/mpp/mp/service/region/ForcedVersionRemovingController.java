/*
 * Approves a version removal without asking anyone: makeDecision ignores the statistics and passes
 * true to the handler, and interruption messages are dropped.
 */
package pl.dormezo.mpp.mp.service.region;

import pl.dormezo.mpp.mp.service.util.LoggingProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;

public class ForcedVersionRemovingController implements VersionRemovingController
{

	private ProcessHandler handler;

	@Override
	public void interuptionReason(String message)
	{
	}

	@Override
	public void makeDecision(VersionStatistics statistics)
	{
		// The handler field is set only by setProcessHandler, so that call must come before
		// makeDecision.
		handler.handleProcess(true);
	}

	@Override
	public void setProcessHandler(ProcessHandler handler)
	{
		this.handler = handler;
	}	
	
	@Override
	public ProcessProgressListener getProgressListener()
	{
		return new LoggingProgressListener();
	}
}
