/*
 * Runtime exception in the HyperonRuntimeException family, built from a message alone or from a
 * message with its cause.
 */
package pl.dormezo.mpp.mp.service.worksession;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class MpElementInSessionException extends HyperonRuntimeException { // NOSONAR
	public MpElementInSessionException(String msg) {
		super(msg);
	}

	public MpElementInSessionException(String msg, Throwable cause) {
		super(msg, cause);
	}

	private static final long serialVersionUID = -3631436967382179390L;

}
