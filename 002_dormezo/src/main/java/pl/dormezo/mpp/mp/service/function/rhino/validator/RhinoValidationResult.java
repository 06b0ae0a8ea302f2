package pl.dormezo.mpp.mp.service.function.rhino.validator;

import pl.dormezo.mpp.mp.service.function.ValidationResult;

/**
* Validation result of Rhino function compilation.
*/
public class RhinoValidationResult extends ValidationResult {
    
}
