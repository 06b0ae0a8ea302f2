/*
 * Declares the operations on parameters: creating, importing entries, updating definitions,
 * editing and renaming by code, history fetch and revert, marking for deletion and undoing it,
 * assigning or copying region versions, copying and cloning, and reloading cached state. Many
 * operations come as overloads that differ only by an added progress listener, commit flag or
 * extraction flag. Region version assignment is split into a prepare call that returns ParamInfo
 * entries and a submit call that takes them.
 */
package pl.dormezo.mpp.mp.service;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;

public interface ParameterManager {

    ParameterDto createParameter(ParameterDto parameter);

    /**
     * Same as the one-argument form, but the caller decides through doCommit whether the creation
     * is committed.
     */
    ParameterDto createParameter(ParameterDto parameter, boolean doCommit);

    /**
     * Returns an ImportResult; the ImportParameterEntriesExecutor is passed in by the caller to
     * carry out the entry import.
     */
    ImportResult importParameter(ParameterDto parameter,
                                 ImportParameterEntriesExecutor importExecutor,
                                 boolean doCommit);

    ImportResult importParameter(ParameterDto parameter,
                                 ImportParameterEntriesExecutor importExecutor);

    ParameterDto updateParameterDefinition(ParameterDto parameter, IntegerProgressListener listener);

    ParameterDto updateParameterDefinition(ParameterDto parameter);

    /**
     * Callers in the Excel import service treat a null result as meaning no parameter has that
     * code, and skip it.
     */
    ParameterDto getCurrentParameter(String code);

    ParameterDto getParameterFromCache(int id);

    ParameterDto getFreshParameter(int id);

    /**
     * The withSlaves flag is present in both overloads; this one also reports progress to the
     * listener.
     */
    ParameterDto beginEdit(final String code, final IntegerProgressListener listener, final boolean withSlaves);

    ParameterDto beginEdit(String code, boolean withSlaves);

    ParameterDto changeCode(String oldCode, String newCode, IntegerProgressListener listener);

    /**
     * get a copy of a parameter used in the past by WorkSession
     * which change won't affect history entry
     *
     * @param pid           parameter id to clone
     * @param progressToken token on which we can track progress
     * @return parameter object
     */
    ParameterDto fetchFromHistory(int pid, IntegerProgressListener progressToken);

    int revertParameterChange(int pid);

    /**
     * Called by the Excel import service once for each parameter chosen for deletion, using ids
     * from the parameter view or from getCurrentParameter.
     */
    void markParameterToDelete(int pid);


    /**
     * Reverts a parameter to the state which it had at a given history item.
     */
    void revert(WorkSessionElement historyItem);



    /**
     * Overload that adds a flag saying whether parameter extraction is needed as part of the
     * delete.
     */
    void markParameterToDelete(int pid, boolean parameterExtractionNeeded);


    void revertParameterDelete(int pid);

    void invalidateInMemoryIndex(ParameterDto parameter);

    void markParameterAsHead(int pid);

    /**
     * Returns one ParamInfo list for the given pids and versions; that list is what
     * submitToAssignRegionVersion accepts.
     */
    List<ParamInfo> prepareToAssignRegionVersion(List<Integer> parametersPid,
                                                 List<RegionVersionDto> versionDtoList,
                                                 ProcessProgressListener progressListener);

    List<ParameterDto> submitToAssignRegionVersion(List<Integer> parametersPid,
                                                   List<ParamInfo> paramsInfo);


    /**
     * Takes parameter DTOs rather than pids, despite the argument name, together with a single
     * region version.
     */
    List<ParamInfo> prepareToCopyRegionVersion(List<ParameterDto> parametersPid,
                                                 RegionVersionDto regionVersionDtoList,
                                                 ProcessProgressListener progressListener);

    /**
     * The overloads differ only in whether the target is given by id or as a DTO.
     */
    ParameterDto copyParameter(ParameterDto fromPid,
                               int toPid,
                               IntegerProgressListener listener);

    ParameterDto copyParameter(ParameterDto fromPid,
                               ParameterDto toPid,
                               IntegerProgressListener listener);

    void revertInactivationOfCategories(String parameterCode);

    void reload(int pid);

    void reloadIfNeeded(int pid);

    void detachFromHead(int pid);

    boolean isAnyParameterWithRegionAssign(List<Integer> parametersPid);

    ExtractedData getParameterExtract(int parameterId);

    boolean isDuplicate(String code);

    ParameterDto cloneParameter(ParameterDto parameter,
                                ParameterDto parameterCode,
                                IntegerProgressListener listener);

    boolean hasWriteAccess(ParameterDto parameter);

    void detachRegion(int pid, ParameterDto currentParameter, ProcessProgressListener progressListener, ImportParameterEntriesExecutor importParameterEntriesExecutor);


}
