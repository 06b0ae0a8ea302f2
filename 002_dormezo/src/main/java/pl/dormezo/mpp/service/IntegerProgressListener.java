/*
 * Callback for integer progress, where an overall of -1 marks an unknown total. The nested
 * ProgressNotifier keeps a running count, adds each increment to it and forwards the sum and the
 * total to a listener that may be null.
 */
package pl.dormezo.mpp.service;

public interface IntegerProgressListener {
	int UNKNOWN_OVERALL_NUMBER = -1;

	void nextStep(int current, int overall);

	class ProgressNotifier {
		private final IntegerProgressListener listener;
		private final int totalRows;
		int counter = 0;

		public ProgressNotifier(final IntegerProgressListener listener, final int totalRows) {
			this.listener = listener;
			this.totalRows = totalRows;
		}

		/**
		 * currentStep is an increment: steps of 2 then 3 report 2, then 5.
		 */
		public void notifyProgress(final int currentStep) {
			counter += currentStep;
			if (listener != null) {
				listener.nextStep(counter, totalRows);
			}
		}

		/**
		 * Jumps the count to the total and reports it with a zero increment; with an unknown total
		 * this reports -1.
		 */
		public void notifyFinish() {
			counter = totalRows;
			notifyProgress(0);
		}
	}
}
