/*
 * Unchecked exception that carries only a message and no cause.
 */
package pl.dormezo.mpp.mp.service.worksession;

public class WorkSessionConcurrentPublishException extends RuntimeException {

	private static final long serialVersionUID = -5143745846782004225L;

	public WorkSessionConcurrentPublishException(String message) {
		super(message);
	}
}
