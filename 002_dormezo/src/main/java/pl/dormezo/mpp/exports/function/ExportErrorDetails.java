/*
 * Serializable pair of a class name and an error description, both settable after construction.
 * WrongFunctionArgumentException carries one of these so callers can read structured error
 * details.
 */
package pl.dormezo.mpp.exports.function;

import java.io.Serializable;

public class ExportErrorDetails implements Serializable {
    private static final long serialVersionUID = -7096029937258048319L;

    private String erronousClassName;
    private String errorDescription;

    public ExportErrorDetails(String erronousClassName, String errorDescription) {
        this.erronousClassName = erronousClassName;
        this.errorDescription = errorDescription;
    }

    public String getErronousClassName() {
        return erronousClassName;
    }

    public void setErronousClassName(String erronousClassName) {
        this.erronousClassName = erronousClassName;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
