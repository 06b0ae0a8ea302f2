/*
 * Progress listener with empty bodies for all five callbacks, for callers that must pass a
 * listener but want no progress output.
 */
package pl.dormezo.mpp.mp.service.util;

public class NullProcessProgressListener implements ProcessProgressListener {

	@Override
	public void setHeadTotal(int total) {
	}

	@Override
	public void processHeadPosition(int pos, String message) {
	}

	@Override
	public void setSubheadingTotal(int total) {
	}

	@Override
	public void processSubheading(int pos, String message) {
	}

	@Override
	public void processIsFinished(String message) {
	}
}
