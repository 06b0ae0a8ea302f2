/*
 * Exception type extending HyperonRuntimeException that only passes a message, and optionally a
 * cause, to its superclass.
 */
package pl.dormezo.mpp.imports.exception;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class UnsupportedExcelCellTypeException extends HyperonRuntimeException {
  private static final long serialVersionUID = 5759339442087157030L;

  public UnsupportedExcelCellTypeException(String msg) {
    super(msg);
  }

  public UnsupportedExcelCellTypeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
