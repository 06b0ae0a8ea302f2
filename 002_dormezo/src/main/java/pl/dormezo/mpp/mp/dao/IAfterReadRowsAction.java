/*
 * Single-method callback handed a list of ParameterEntry objects, usable as a lambda.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.List;

import pl.dormezo.mpp.domain.mp.ParameterEntry;

@FunctionalInterface
public interface IAfterReadRowsAction {

    void rowsRead(List<ParameterEntry> entries);
    
}
