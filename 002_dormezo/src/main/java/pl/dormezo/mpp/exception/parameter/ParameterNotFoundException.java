/*
 * Signals a missing parameter with a caller-supplied message, optionally wrapping the underlying
 * cause.
 */
package pl.dormezo.mpp.exception.parameter;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class ParameterNotFoundException extends HyperonRuntimeException {

  public ParameterNotFoundException(String msg) {
    super(msg);
  }

  public ParameterNotFoundException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
