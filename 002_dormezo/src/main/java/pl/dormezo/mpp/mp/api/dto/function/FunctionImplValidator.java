package pl.dormezo.mpp.mp.api.dto.function;

import org.springframework.validation.Validator;

/**
 * Marker interface for specific function entiies validators.
 */
public interface FunctionImplValidator extends Validator {
}
