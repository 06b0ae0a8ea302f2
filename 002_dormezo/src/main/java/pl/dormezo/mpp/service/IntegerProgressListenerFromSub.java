/*
 * Adapter that passes integer progress on to a ProcessProgressListener as subheading progress,
 * with the same fixed message on every step.
 */
package pl.dormezo.mpp.service;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public class IntegerProgressListenerFromSub implements IntegerProgressListener {

    private ProcessProgressListener listener;
    private String message;

    public IntegerProgressListenerFromSub(ProcessProgressListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
	public void nextStep(final int current, final int overall) {
        // The total is set again before each report, so a change in overall between steps is
        // passed on.
        listener.setSubheadingTotal(overall);
        listener.processSubheading(current, message);
    }
}
