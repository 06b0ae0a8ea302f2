/*
 * Accumulates validation errors for one property as pairs of a key and optional text; the result
 * counts as successful exactly while no error has been added.
 */
package pl.dormezo.mpp.mp.sandbox.validation;

import java.util.LinkedList;
import java.util.List;

public class PropertyValidationResult {

    private List<ValidationMessage> errors = new LinkedList<>();

    public PropertyValidationResult() {
    }

    public void addError(String messageKey, String message){
        errors.add(new ValidationMessage(messageKey, message));
    }

    public void addError(String messageKey){
        addError(messageKey, null);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public boolean hasError() {
        return ! isSuccess();
    }

    public List<ValidationMessage> getErrors() {
        // Returns the internal list itself, so a caller who adds to it also changes isSuccess.
        return errors;
    }
}
