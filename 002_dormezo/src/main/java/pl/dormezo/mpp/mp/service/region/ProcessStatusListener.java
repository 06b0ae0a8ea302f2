/*
 * Callback for reporting a process's progress messages and its completion.
 */
package pl.dormezo.mpp.mp.service.region;

public interface ProcessStatusListener
{
	void processPosition(String message);
	void processIsFinished();
}
