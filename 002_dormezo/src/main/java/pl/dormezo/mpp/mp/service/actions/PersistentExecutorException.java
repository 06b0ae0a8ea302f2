package pl.dormezo.mpp.mp.service.actions;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

/**
 * Just a runtime exception for errors in {@link PersistentExecutor} actions -
 * thrown if some kind of wiring error takes place or action data cannot be
 * serialized/deserialized.
 */
public class PersistentExecutorException extends HyperonRuntimeException {

  /**
   * Constructs a new <code>PersistentExecutorException</code>.
   *
   * @param msg the human-readable message describing the exception
   */
  public PersistentExecutorException(String msg) {
    // Used for wiring errors such as a missing or doubly bound action code, where there is no
    // underlying exception.
    super(msg);
  }

  /**
   * Constructs a new <code>PersistentExecutorException</code>.
   *
   * @param msg   the human-readable message describing the exception
   * @param cause exception that caused this exception
   */
  public PersistentExecutorException(String msg, Throwable cause) {
    // The mapper uses this form so the Jackson exception stays attached as the cause.
    super(msg, cause);
  }
}
