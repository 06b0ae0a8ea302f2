/*
 * Progress listener whose five callbacks all have empty bodies, so a process that reports progress
 * to it records and shows nothing.
 */
package pl.dormezo.mpp.mp.service.util;

public class FakeProcessProgressListener implements ProcessProgressListener {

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
