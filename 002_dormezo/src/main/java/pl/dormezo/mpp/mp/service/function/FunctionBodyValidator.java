package pl.dormezo.mpp.mp.service.function;

/**
 * Validates and decorates {@link ValidationResult}.
 */
@FunctionalInterface
public interface FunctionBodyValidator {

    /**
     * Implementations add their findings to the given result. SandboxValidator returns that same
     * instance.
     */
    ValidationResult validateAndDecorate(ValidationResult resultToDecorate);

}
