/*
 * An Iterable of sample values that also reports, through getType, whether a list or a range
 * produced them.
 */
package pl.dormezo.hyperon.mp.simulation.samples;

/**
 * The values a simulation sets, one after another, into the property on its x axis.
 */
public abstract class Samples<T> implements Iterable<T> {

    /**
     * How the samples are given: as a list of values, or as a range (from, to, step).
     */
    public enum Type {
        LIST_BASED,
        RANGE_BASED
    }

    public abstract Type getType();
}
