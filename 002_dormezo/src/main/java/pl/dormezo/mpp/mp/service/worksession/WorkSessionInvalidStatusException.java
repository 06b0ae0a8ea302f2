/*
 * Unchecked exception with a message only; no constructor takes a cause.
 */
package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionInvalidStatusException extends RuntimeException {

	private static final long serialVersionUID = -9076272726174463949L;

	public WorkSessionInvalidStatusException(String message) {
		super(message);
	}
}
