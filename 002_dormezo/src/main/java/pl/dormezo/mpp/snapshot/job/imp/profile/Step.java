/*
 * Base for import steps, giving each a file helper and a StepExecutionWrapper that defaults to a
 * new instance and can be replaced through setWrapper.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

abstract class Step {

    SnapshotFileHelper snapshotFileHelper;

    StepExecutionWrapper wrapper;

    Step(SnapshotFileHelper snapshotFileHelper) {
        this.snapshotFileHelper = snapshotFileHelper;
        this.wrapper = new StepExecutionWrapper();
    }

    void setWrapper(StepExecutionWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
