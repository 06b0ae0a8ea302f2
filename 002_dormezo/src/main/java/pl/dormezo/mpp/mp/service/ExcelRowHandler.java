/*
 * Callback, usable as a lambda, called once per row in order.
 */
package pl.dormezo.mpp.mp.service;

/**
 * Receives the rows of a sheet (or of a CSV file) one at a time, as arrays of cell texts in column
 * order.
 */
@FunctionalInterface
public interface ExcelRowHandler {

    void onRow(String[] row);
}
