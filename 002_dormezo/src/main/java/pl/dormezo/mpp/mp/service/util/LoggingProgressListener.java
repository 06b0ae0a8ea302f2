/*
 * Progress listener that turns each of the five callbacks into one debug log line holding the
 * totals, positions, messages or final message, so progress appears only when debug logging is on
 * for this class.
 */
package pl.dormezo.mpp.mp.service.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingProgressListener implements ProcessProgressListener {

	private static final Logger log = LoggerFactory.getLogger(LoggingProgressListener.class);
	private static final String PREFIX = "Progress: ";

	@Override
	public void setHeadTotal(int total) {
		log("head total: {}", total);
	}

	@Override
	public void processHeadPosition(int pos, String message) {
		log("head position: {}, message: {}", pos, message);
	}

	@Override
	public void setSubheadingTotal(int total) {
		log("subheading total: {}", total);
	}

	@Override
	public void processSubheading(int pos, String message) {
		log("subhead position: {}, message: {}", pos, message);
	}

	@Override
	public void processIsFinished(String message) {
		log("finished, message: {}", message);
	}

	private void log(String message, Object... args) {
		// The prefix is joined to the pattern before SLF4J fills its {} placeholders from args in
		// order.
		log.debug(PREFIX + message, args);
	}
}
