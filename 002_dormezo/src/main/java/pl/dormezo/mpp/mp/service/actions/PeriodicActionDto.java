/*
 * Action repeated at a fixed period after an initial delay, either at a fixed rate or with a fixed
 * delay. getTrigger builds a Spring PeriodicTrigger. When the action is scheduled again at a time
 * other than its creation time, getAdjustedInitialDelay shifts the first run so the original
 * timing continues. It uses the created, lastExecuted and lastCompleted values supplied through
 * the builder.
 */
package pl.dormezo.mpp.mp.service.actions;

import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_ACTION_NAME_LENGTH;

import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.PeriodicTrigger;

public class PeriodicActionDto<T> extends BasicActionDto<T> {
    private long initialDelay;
    private long period;
    private boolean isFixedRate;

    PeriodicActionDto(@Size(max = MAX_ACTION_NAME_LENGTH) @NotNull String action, T input, boolean endOnSuccess,
                      long initialDelay, long period, boolean isFixedRate) {
        super(action, input, endOnSuccess);
        // A negative initial delay is clamped to 0, whereas a negative period is rejected with an
        // exception.
        this.initialDelay = Math.max(0L, initialDelay);
        this.isFixedRate = isFixedRate;

        if (period < 0) {
            log.error("Negative period {} between executions provided for periodic action", period);
            throw new PersistentExecutorException("Negative period between executions provided for periodic action");
        }
        this.period = period;
    }

    @Override
    Trigger getTrigger(Date reCreated) {
        // PeriodicTrigger reads the period in milliseconds by default, so period and initialDelay
        // are milliseconds.
        PeriodicTrigger trigger = new PeriodicTrigger(period);
        trigger.setFixedRate(isFixedRate);

        Date created = getCreated();
        // Re-creation needs the original creation time to compute the shift, so a missing created
        // date is rejected here.
        if (created == null && reCreated != null) {
            log.error("Unable to determine trigger for time of re-creation {} because action have not been created: {}",
                    reCreated, this);
            throw new PersistentExecutorException("Unable to determine persistent action trigger");
        }

        if (shouldAdjustInitialDelay(reCreated, created)) {
            log.debug("Adjusting initial delay for re-created periodic action {}", this);
            trigger.setInitialDelay(getAdjustedInitialDelay(reCreated));
        } else {
            trigger.setInitialDelay(initialDelay);
        }

        return trigger;
    }

    private boolean shouldAdjustInitialDelay(Date reCreated, Date created) {
        // A null reCreated, or one equal to created, keeps the configured initial delay; created
        // is non-null whenever reCreated is non-null, because getTrigger has already checked this.
        return reCreated != null && reCreated.getTime() != created.getTime();
    }

    long getAdjustedInitialDelay(Date reCreated) {
        long reCreatedTime = reCreated.getTime();

        // Example: created at 10:00:00 with a 60000 ms initial delay and re-created at 10:00:20
        // gives 40000 ms left.
        long adjustedDelay = getCreated().getTime() + initialDelay - reCreatedTime;
        if (adjustedDelay >= 0) {
            log.debug("Periodic action with id={} is re-created within initial delay period", getId());

            return adjustedDelay;
        }

        Date lastExecuted = getLastExecuted();
        // Once the initial delay has passed, an action that never ran or whose last run did not
        // finish is started at once.
        if (lastExecuted == null || lastExecutionUnfinished()) {
            log.warn("Periodic action with id={} is re-created after initial delay period, but was not executed or " +
                    "execution did not complete. Adjusted initial delay is set to 0.", getId());
            return 0L;
        }

        log.debug("Time of re-creation of periodic action with id={} is after initial delay period", getId());
        if (isFixedRate) {
            long lastExecutedTime = lastExecuted.getTime();

            if (lastExecutedTime > reCreatedTime) {
                log.warn("Time of re-creation of periodic action with id={} is before last execution time", getId());
            }

            // Fixed rate measures from the last start. Example: period 60000 ms and a last start
            // 30000 ms before re-creation gives 30000; a gap longer than the period clamps to 0.
            return Math.max(0L, period - (reCreatedTime - lastExecutedTime));
        }

        // lastCompleted is non-null here, because lastExecuted is set and lastExecutionUnfinished
        // returned false; fixed delay measures the period from the last completion.
        long lastCompletedTime = getLastCompleted().getTime();

        if (lastCompletedTime > reCreatedTime) {
            log.warn("Time of re-creation of periodic action with id={} is before last completion time", getId());
        }

        return Math.max(0L, period - (reCreatedTime - lastCompletedTime));
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public long getPeriod() {
        return period;
    }

    public boolean isFixedRate() {
        return isFixedRate;
    }

    @Override
    public String toString() {
        return "PeriodicActionDto(super=" + super.toString() + ", initialDelay=" + this.getInitialDelay() + ", period=" + this.getPeriod() + ", isFixedRate=" + this.isFixedRate() + ")";
    }

    public static class PeriodicActionDtoBuilder<T> {

        /**
         * Same pattern as the cron builder: one instance is created up front, filled by the
         * setters and returned as-is by build.
         */
        PeriodicActionDto<T> actionDto;

        public PeriodicActionDtoBuilder(@Size(max = MAX_ACTION_NAME_LENGTH) @NotNull String action, T input,
                                        boolean endOnSuccess, long initialDelay, long period, boolean isFixedRate) {
            actionDto = new PeriodicActionDto<>(action, input, endOnSuccess, initialDelay, period, isFixedRate);
        }

        public PeriodicActionDtoBuilder<T> setId(int id) {
            actionDto.setId(id);
            return this;
        }

        public PeriodicActionDtoBuilder<T> setCreated(Date created) {
            actionDto.setCreated(created);
            return this;
        }

        public PeriodicActionDtoBuilder<T> setLastExecuted(Date lastExecuted) {
            actionDto.setLastExecuted(lastExecuted);
            return this;
        }

        public PeriodicActionDtoBuilder<T> setLastCompleted(Date lastCompleted) {
            actionDto.setLastCompleted(lastCompleted);
            return this;
        }

        public PeriodicActionDtoBuilder<T> setExecutionCount(int executionCount) {
            actionDto.setExecutionCount(executionCount);
            return this;
        }

        public PeriodicActionDtoBuilder<T> setMaxTries(Integer maxTries) {
            actionDto.setMaxTries(maxTries);
            return this;
        }

        public PeriodicActionDtoBuilder<T> setTryUntil(Date tryUntil) {
            actionDto.setTryUntil(tryUntil);
            return this;
        }

        public PeriodicActionDto<T> build() {
            return actionDto;
        }
    }
}
