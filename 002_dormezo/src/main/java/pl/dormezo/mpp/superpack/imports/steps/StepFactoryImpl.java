/*
 * Maps step names from a superpack to new executor instances. getStep switches on the exact,
 * case-sensitive name and delegates to one protected creator method per step. Each creator builds
 * a fresh executor from the service provider and the two progress listeners held here, so repeated
 * calls never share an executor. PackNodes goes only to the two setOn…ErrorOnPack executors, which
 * is how their settings reach the shared pack state. An unknown name ends in
 * UnsupportedOperationException.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;

/**
 * Fabryka wykonywaczy kroków superpacka.
 *
 */

public class StepFactoryImpl implements StepFactory {

    /**
     * These fields are protected and set once in the constructor, so a subclass overriding a
     * creator can build its executors from the same services and listeners.
     */
    protected ServiceProvider serviceProvider;
    protected ProgressListener progressListener;
    protected IntegerProgressListener detailProgressListener;
    /**
     * The same PackNodes object is handed to both error-setting executors this factory creates, so
     * the values they set land in one shared object rather than one per step.
     */
    protected PackNodes packNodes;

    public StepFactoryImpl(ServiceProvider serviceProvider, ProgressListener progressListener,
                           IntegerProgressListener detailProgressListener, PackNodes packNodes) {
        this.serviceProvider = serviceProvider;
        this.progressListener = progressListener;
        this.detailProgressListener = detailProgressListener;
        this.packNodes = packNodes;
    }

    /**
     * Matching is exact, so "multiloadParams" instead of "multiLoadParams" falls to the default
     * branch. A null stepName makes the String switch throw NullPointerException before any case
     * is tried.
     */
    public AbstractSuperpackStepExecutor<?> getStep(String stepName) {
        switch (stepName) {
            case "createProfile":
                return getCreateProfileStep();
            case "loadDomain":
                return getLoadDomainStep();
            case "loadParams":
                return getLoadParametersStep();
            case "loadFunctions":
                return getLoadFunctionsStep();
            case "checkNoActiveSession":
                return getCheckNoActiveSessionStep();
            case "commitSession":
                return getCommitSessionStep();
            case "rollBackSession":
                return getRollbackSessionStep();
            case "createRegion":
                return getCreateRegionStep();
            case "createVersion":
                return getCreateVersionStep();
            // Three labels use the executors' STEP_NAME constants and the rest are literals.
            // Because String case labels must be distinct, changing a constant to equal another
            // label stops compilation.
            case SetVersionStepExecutor.STEP_NAME:
                return getSetVersionStep();
            // Several labels differ from their creator names, for example "resetVersions" goes to
            // getResetVersionStep and "loadParams" to getLoadParametersStep. The XML must contain
            // the label, not the method name.
            case "resetVersions":
                return getResetVersionStep();
            case "scheduleVersion":
                return getScheduleVersionStep();
            case SetProfileStepExecutor.STEP_NAME:
                return getSetProfileStep();
            case "loadSandbox":
                return getLoadSandboxStep();
            case SetOnSystemErrorOnPackStepExecutor.STEP_NAME:
                return getSetOnSystemErrorOnPackStep();
            case "setOnBusinessErrorOnPack":
                return getSetOnBusinessErrorOnPackStep();
            case "deleteFunctions":
                return getDeleteFunctionsStep();
            case "deleteParams":
                return getDeleteParametersStep();
            case "multiLoadParams":
                return getMultiloadParamsStep();
            case "multiLoadFunctions":
                return getMultiloadFunctionsStep();
            case "multiLoadDomain":
                return getMultiloadDomainStep();
            case "loadRolesAndRights":
                return getLoadRolesAndRightsStep();
            case "loadRegions":
                return getLoadRegionsStep();
            case "loadUsers":
                return getLoadUsersStep();
            case "loadTags":
                return getLoadTagsStep();
            // The exception message is the name followed by " not implemented", for example
            // "loadFoo not implemented", and no executor is created.
            default:
                throw new UnsupportedOperationException(stepName + " not implemented");
        }
    }

    /**
     * Every creator returns a new executor on each call. Overriding one in a subclass swaps the
     * executor for that step name without touching the switch.
     */
    protected AbstractSuperpackStepExecutor<?> getCreateProfileStep() {
        return new CreateProfileStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadDomainStep() {
        return new LoadDomainStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadParametersStep() {
        return new LoadParametersStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadFunctionsStep() {
        return new LoadFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCheckNoActiveSessionStep() {
        return new CheckNoActiveSessionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCommitSessionStep() {
        return new CommitSessionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    /**
     * Reached through the label "rollBackSession", which differs in letter case from this method's
     * name.
     */
    protected AbstractSuperpackStepExecutor<?> getRollbackSessionStep() {
        return new RollBackSessionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCreateRegionStep() {
        return new CreateRegionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCreateVersionStep() {
        return new CreateVersionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getSetVersionStep() {
        return new SetVersionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getResetVersionStep() {
        return new ResetVersionsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getScheduleVersionStep() {
        return new ScheduleVersionStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getSetProfileStep() {
        return new SetProfileStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadSandboxStep() {
        return new LoadSandboxStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    /**
     * This creator and the business-error one are the only creators that pass packNodes, matching
     * the four-argument constructors of those executors.
     */
    protected AbstractSuperpackStepExecutor<?> getSetOnSystemErrorOnPackStep() {
        return new SetOnSystemErrorOnPackStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes);
    }

    protected AbstractSuperpackStepExecutor<?> getSetOnBusinessErrorOnPackStep() {
        return new SetOnBusinessErrorOnPackStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes);
    }

    protected AbstractSuperpackStepExecutor<?> getDeleteFunctionsStep() {
        return new DeleteFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getDeleteParametersStep() {
        return new DeleteParametersStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadParamsStep() {
        return new MultiloadParamsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadFunctionsStep() {
        return new MultiloadFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadDomainStep() {
        return new MultiloadDomainStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadRolesAndRightsStep() {
        return new LoadRolesAndRightsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }


    protected AbstractSuperpackStepExecutor<?> getLoadRegionsStep() {
        return new LoadRegionsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadUsersStep() {
        return new LoadUsersStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadTagsStep() {
        return new LoadTagsStepExecutor(serviceProvider, progressListener, detailProgressListener);
    }
}
