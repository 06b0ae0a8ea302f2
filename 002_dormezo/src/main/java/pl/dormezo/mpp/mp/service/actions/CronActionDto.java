/*
 * Action scheduled by a cron expression, optionally evaluated in a named time zone. The
 * constructor checks the lengths of the cron and zone values, and getTrigger turns them into a
 * Spring CronTrigger. The nested builder creates the instance in its constructor, its setters
 * change that same object, and build returns it.
 */
package pl.dormezo.mpp.mp.service.actions;

import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_ACTION_NAME_LENGTH;
import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_CRON_LENGTH;
import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_TIME_ZONE_LENGTH;

import java.util.Date;
import java.util.TimeZone;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;

import pl.dormezo.mpp.mp.service.util.ValueValidator;

public class CronActionDto<T> extends BasicActionDto<T> {
    @Size(max = MAX_CRON_LENGTH)
    @NotNull
    private String cron;
    @Size(max = MAX_TIME_ZONE_LENGTH)
    private String timeZoneId;

    CronActionDto(@Size(max = MAX_ACTION_NAME_LENGTH) @NotNull String action, T input, boolean endOnSuccess,
                  @Size(max = MAX_CRON_LENGTH) @NotNull String cron, @Size(max = MAX_TIME_ZONE_LENGTH) String timeZoneId) {
        super(action, input, endOnSuccess);
        // The cron is required and length-limited, while timeZoneId is optional and only its
        // length is checked.
        ValueValidator.validate(cron, true, "Attempt to set null cron", MAX_CRON_LENGTH, "Attempt to set cron with " +
                "length>50", log);
        this.cron = cron;
        ValueValidator.validateMaxLength(timeZoneId, MAX_TIME_ZONE_LENGTH, "Attempt to set timeZoneId with " +
                "length>50", log);
        this.timeZoneId = timeZoneId;
    }

    @Override
    Trigger getTrigger(Date reCreated) {
        if (timeZoneId == null) {
            // Without a zone id, Spring's CronTrigger evaluates the expression in the JVM default
            // time zone.
            return new CronTrigger(cron);
        } else {
            // TimeZone.getTimeZone falls back to GMT for an unrecognised id rather than failing.
            return new CronTrigger(cron, TimeZone.getTimeZone(timeZoneId));
        }
    }

    public String getCron() {
        return cron;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CronActionDto{");
        sb.append(super.toString());
        sb.append(", cron='").append(cron).append('\'');
        sb.append(", timeZoneId=").append(timeZoneId == null ? "null" : "'" + timeZoneId + '\'');
        sb.append('}');
        return sb.toString();
    }

    public static class CronActionDtoBuilder<T> {

        /**
         * Holds the single instance being built; build returns it without copying, so setter calls
         * after build still change the returned object.
         */
        CronActionDto<T> actionDto;

        public CronActionDtoBuilder(@Size(max = MAX_ACTION_NAME_LENGTH) @NotNull String action, T input,
                                    boolean endOnSuccess, @Size(max = MAX_CRON_LENGTH) @NotNull String cron,
                                    @Size(max = MAX_TIME_ZONE_LENGTH) String timeZoneId) {
            actionDto = new CronActionDto<>(action, input, endOnSuccess, cron, timeZoneId);
        }

        public CronActionDtoBuilder<T> setId(int id) {
            actionDto.setId(id);
            return this;
        }

        public CronActionDtoBuilder<T> setCreated(Date created) {
            actionDto.setCreated(created);
            return this;
        }

        public CronActionDtoBuilder<T> setLastExecuted(Date lastExecuted) {
            actionDto.setLastExecuted(lastExecuted);
            return this;
        }

        public CronActionDtoBuilder<T> setLastCompleted(Date lastCompleted) {
            actionDto.setLastCompleted(lastCompleted);
            return this;
        }

        public CronActionDtoBuilder<T> setExecutionCount(int executionCount) {
            actionDto.setExecutionCount(executionCount);
            return this;
        }

        public CronActionDtoBuilder<T> setMaxTries(Integer maxTries) {
            actionDto.setMaxTries(maxTries);
            return this;
        }

        public CronActionDtoBuilder<T> setTryUntil(Date tryUntil) {
            actionDto.setTryUntil(tryUntil);
            return this;
        }

        public CronActionDto<T> build() {
            return actionDto;
        }
    }
}
