/*
 * Checks a Groovy script for compilation errors with one shell shared by every instance, and
 * appends any errors found to a result supplied by the caller.
 */
package pl.dormezo.mpp.mp.service.function.groovy.validator;

import pl.dormezo.hyperon.runtime.function.groovy.shell.CachedGroovyShell;
import pl.dormezo.mpp.mp.service.function.FunctionBodyValidator;
import pl.dormezo.mpp.mp.service.function.ValidationResult;

public class GroovyCompilationValidator implements FunctionBodyValidator {
    private static final CachedGroovyShell SHELL_INSTANCE = new CachedGroovyShell();

    private final String scriptText;

    public GroovyCompilationValidator(String scriptText) {
        this.scriptText = scriptText;
    }

    /**
     * The result passed in must be a GroovyValidationResult, or the cast throws
     * ClassCastException; the same object is returned after errors are added.
     */
    @Override
    public ValidationResult validateAndDecorate(ValidationResult resultToDecorate) {
        ((GroovyValidationResult) resultToDecorate).addErrors(SHELL_INSTANCE.validate(scriptText));

        return resultToDecorate;
    }

}
