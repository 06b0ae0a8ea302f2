/*
 * Declares the high-level operations on work sessions, region versions, parameters and functions:
 * reverting and publishing session changes, assigning and detaching region versions, cloning a
 * region version and rebasing elements. Most of them take a ProcessProgressListener to report
 * progress. Rebasing is split into two calls. findElementsToRebase returns a RebaseStatus, which
 * is the type rebaseElements accepts.
 */
package pl.dormezo.mpp.mp.facade;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;

public interface MppFacade {

    void revertSessionElement(WorkSessionElement workSessionElement);

    void publishWorkSession(int sessionId, ChangedElementController changedElementController);

    /**
     * Same operation as the previous overload, additionally taking a version name and a progress
     * listener.
     */
    void publishWorkSession(int sessionId, String versionName, ChangedElementController changedElementController, ProcessProgressListener progressListener);

    void assignRegionVersionsToParameters(List<Integer> parameterIds, List<RegionVersionDto> regionVersions, ProcessProgressListener progressListener);

    void assignRegionVersionsToFunctions(List<Integer> functionIds, List<RegionVersionDto> regionVersions, ProcessProgressListener progressListener);

    /**
     * Returns a CloneRegionVersionTask holding the source and target versions and the source,
     * temporary and target parameter lists.
     */
    CloneRegionVersionTask cloneRegionVersion(RegionVersionDto regionVersionDto, ProcessProgressListener progressListener);

    public void detachRegionFromFunction(int codeVersionId, FunctionDto function, ProcessProgressListener progressListener);

    public void detachRegionFromFunction(int codeVersionId, ProcessProgressListener progressListener);

    public void detachRegionFromParameter(int codeVersionId, ParameterDto parameter, ProcessProgressListener progressListener, ImportParameterEntriesExecutor importParameterEntriesExecutor);

    public void detachRegionFromParameter(int codeVersionId, ProcessProgressListener progressListener);

    RebaseStatus findElementsToRebase(int regionVersionId, ProcessProgressListener progressListener);

    void rebaseElements(RebaseStatus rebaseStatus);

    /**
     * These bulk detach methods return an int, whereas the single-region detach methods return
     * nothing.
     */
    int detachRegionFromParameters(List<Integer> regionVersionIds, ProcessProgressListener progressListener);

    int detachRegionFromFunctions(List<Integer> regionVersionIds, ProcessProgressListener progressListener);
}
