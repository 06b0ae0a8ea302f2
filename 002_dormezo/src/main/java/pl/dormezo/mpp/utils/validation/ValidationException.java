/*
 * A checked exception that carries only a message and is thrown when a code fails validation.
 */
package pl.dormezo.mpp.utils.validation;

public class ValidationException extends Exception {

    private static final long serialVersionUID = -859500790533434134L;

    public ValidationException(String message) {
        super(message);
    }
}
