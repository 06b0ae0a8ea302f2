/*
 * Reports an unrecognized function type, either a type string found in a FunctionImplDto subclass
 * or a FunctionType value.
 */
package pl.dormezo.mpp.exception.function;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

public class UnknownFunctionTypeException extends HyperonRuntimeException {

  private static final long serialVersionUID = 6639409427798843203L;

  /**
   * The class is appended through Class.toString, so the message reads class followed by the fully
   * qualified name.
   */
  public UnknownFunctionTypeException(Class<? extends FunctionImplDto> functionImplClass, String functionType) {
    super("unknown function implementation in object of class "
        + functionImplClass + " containing function of type " + functionType);
  }

  public UnknownFunctionTypeException(FunctionType type) {
    super("unknown function type: " + type);
  }
}
