/*
 * Row-level writes beneath the manager services. FunctionManagerImpl uses deleteFunction to drop
 * session copies and detachFunctionFromHead when publishing a delete. A parameter can be built as
 * a temporary copy, filled with rows and then given its final code with activateParameter.
 * Overloads that take a WorkSession are handed the session directly rather than finding one.
 */
package pl.dormezo.mpp.mp.service;

import java.util.List;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Low-level create, update and delete of parameters, functions and parameter matrix rows, in the
 * versioned model: a session copy is a non-head row, publishing makes it the head.
 */
public interface MpCrudService2 {

    /**
     * Saves an archived, non-head copy of the parameter under a temporary name, outside any work
     * session, to be activated later.
     */
    ParameterDto createTempParameter(ParameterDto param);

    /**
     * As {@link #createTempParameter(ParameterDto)}; with syncRegion the copy takes the region
     * version of the parameter now visible under its code.
     */
    ParameterDto createTempParameter(ParameterDto param, boolean syncRegion);

    /**
     * Writes the entries as the parameter's rows, each under a new id.
     */
    void importEntries(ParameterDto param, List<ParameterEntry> entries);

    /**
     * Gives a temporary parameter its final code and records it in the work session.
     */
    ParameterDto activateParameter(WorkSession workSession, int parameterId, String finalCode);

    ParameterDto activateParameter(int pid, String finalCode);

    /**
     * Archives a non-head parameter.
     */
    int deleteParameter(int pid);

    /**
     * Called for a replaced, reverted or deleted session copy; revertFunctionChange returns its
     * int result from its transaction.
     */
    int deleteFunction(int fid);

    int detachParameterFromHead(int pid);

    /**
     * detachFromHead calls it and then reloads the function into the caches.
     */
    int detachFunctionFromHead(int fid);

    void copyRows(ParameterDto srcParam, ParameterDto destParam, ParameterEntryTransformer transformer,
                  IntegerProgressListener copyProgressListener);

    Parameter updateParameterDefinition(ParameterDto param);

    /**
     * Makes the parameter the head of its code in its region version.
     */
    void publishParameter(int pid);

    void updateCell(int pid, int paramEntryId, Integer levelNo, String levelCode, String value);

    int addRow(ParameterEntryDto entity);

    void addRows(int paramId, List<String[]> rows);

    void addRows(WorkSession workSession, int paramId, List<String[]> rows);

    void addRowsWithBoundSession(int pid, List<String[]> rows);

    void truncateRows(int paramId);

    void truncateRows(WorkSession workSession, int paramId);

    void deleteRow(int pid, int paramEntryId);
}
