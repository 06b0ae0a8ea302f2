/*
 * A no-argument action with no result, usable as a lambda.
 */
package pl.dormezo.functional;

/**
 * An action without arguments and result (a Runnable that reads as a step of work).
 */
@FunctionalInterface
public interface Doable {

    void execute();
}
