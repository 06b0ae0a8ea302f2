/*
 * Contract for turning a superpack step name into its executor.
 */
package pl.dormezo.mpp.superpack.imports.steps;

@FunctionalInterface
public interface StepFactory {
    AbstractSuperpackStepExecutor<?> getStep(String stepName);
}
