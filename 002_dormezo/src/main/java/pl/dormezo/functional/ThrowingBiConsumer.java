/*
 * A two-argument action whose lambda may throw the checked exception E.
 */
package pl.dormezo.functional;

/**
 * A BiConsumer that may throw the checked exception E.
 */
@FunctionalInterface
public interface ThrowingBiConsumer<T, U, E extends Exception> {

    void accept(T t, U u) throws E;
}
