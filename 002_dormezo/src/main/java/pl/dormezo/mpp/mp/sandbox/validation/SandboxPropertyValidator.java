/*
 * Offers a validate method taking a value, type name and result holder.
 */
package pl.dormezo.mpp.mp.sandbox.validation;

public class SandboxPropertyValidator {

    public void validate(Object value, String type, PropertyValidationResult validationResult) {
    }

}
