/*
 * Spring service that builds ProgressNotifiers logging progress at debug level, for a known total
 * or for an unknown one marked by UNKNOWN_OVERALL_NUMBER. Each call returns a new notifier with
 * its own running count, so each task should get its own notifier.
 */
package pl.dormezo.mpp.service;

import org.springframework.stereotype.Service;

@Service
public class ProgressNotifierFactory {

	public IntegerProgressListener.ProgressNotifier createSimpleLoggerNotifier(final int overallCount) {
		return new IntegerProgressListener.ProgressNotifier(new BasicLoggerIntegerProgressListener(), overallCount);
	}

	public IntegerProgressListener.ProgressNotifier createUnknownOverallCountSimpleLoggerNotifier() {
		return new IntegerProgressListener.ProgressNotifier(new BasicLoggerIntegerProgressListener(), IntegerProgressListener.UNKNOWN_OVERALL_NUMBER);
	}
}
