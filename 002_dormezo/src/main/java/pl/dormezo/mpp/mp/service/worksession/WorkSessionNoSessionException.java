/*
 * Unchecked exception built from a message alone, with no constructor taking a cause.
 */
package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionNoSessionException extends RuntimeException { // NOSONAR

	private static final long serialVersionUID = 864262640362680540L;

	public WorkSessionNoSessionException(String message) {
		super(message);
	}
}
