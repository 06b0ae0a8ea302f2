/*
 * Progress listener that logs each step at debug level as "current/overall", or only the current
 * count when overall equals UNKNOWN_OVERALL_NUMBER.
 */
package pl.dormezo.mpp.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicLoggerIntegerProgressListener implements IntegerProgressListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(BasicLoggerIntegerProgressListener.class);

	@Override
	public void nextStep(final int current, final int overall) {
		if (isUnknownOverallCount(overall)) {
			LOGGER.debug("{} objects resolved", current);
		} else {
			LOGGER.debug("{}/{} objects resolved", current, overall);
		}
	}

	/**
	 * Compares against the -1 sentinel from the interface.
	 */
	private boolean isUnknownOverallCount(final int overall) {
		return overall == UNKNOWN_OVERALL_NUMBER;
	}
}
