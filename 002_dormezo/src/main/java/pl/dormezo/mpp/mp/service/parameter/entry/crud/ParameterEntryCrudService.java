/*
 * Contract for changing the entries of a parameter. It covers updating by criteria with new
 * values, deleting entries that match a search, bulk inserting rows given as string arrays for a
 * parameter id, and truncating all entries of one parameter.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud;

import java.util.Collection;

import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryModificationCriteria;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateResult;
import pl.dormezo.mpp.mp.service.parameter.entry.crud.impl.ParameterEntryUpdateValuesHolder;
import pl.dormezo.mpp.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

public interface ParameterEntryCrudService {

    ParameterEntryUpdateResult update(ParameterEntryModificationCriteria criteria, ParameterEntryUpdateValuesHolder valuesHolder);

    int delete(ParameterEntrySearchCriteria criteria);

    int insert(int pid, Collection<String[]> entries);

    void truncate(int pid);
}
