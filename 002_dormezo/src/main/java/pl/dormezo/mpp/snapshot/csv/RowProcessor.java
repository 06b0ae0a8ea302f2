/*
 * Callback receiving each processed row; usable as a lambda.
 */
package pl.dormezo.mpp.snapshot.csv;

@FunctionalInterface
public interface RowProcessor<T> {

    void rowProcessedTo(T row);
}
