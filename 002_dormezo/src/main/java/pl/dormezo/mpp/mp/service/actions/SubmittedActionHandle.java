/*
 * Immutable pairing of a SubmittedAction with the ScheduledFuture of its main task and, when one
 * exists, the future of its on-failure task; a null on-failure future is allowed and surfaces as
 * an empty Optional.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

final class SubmittedActionHandle<T> {
    private final SubmittedAction<T> scheduledAction;
    private final ScheduledFuture<?> actionHandle;
    private final ScheduledFuture<?> onFailureHandle;

    SubmittedActionHandle(final SubmittedAction<T> scheduledAction, final ScheduledFuture<?> actionHandle, final ScheduledFuture<?> onFailureHandle) {
        this.scheduledAction = scheduledAction;
        this.actionHandle = actionHandle;
        this.onFailureHandle = onFailureHandle;
    }

    SubmittedAction<T> getSubmittedAction() {
        return scheduledAction;
    }


    ScheduledFuture<?> getActionHandle() {
        return actionHandle;
    }

    Optional<ScheduledFuture<?>> getOnFailureHandle() {
        return Optional.ofNullable(onFailureHandle);
    }
}
