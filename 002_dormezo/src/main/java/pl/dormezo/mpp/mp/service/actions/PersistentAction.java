/*
 * JPA entity that stores one scheduled action per row, with columns for both kinds of schedule. A
 * cron action fills cron and timeZoneId; a periodic action fills initialDelay, period and
 * isFixedRate, and the other group stays null. The input is kept as string text in a LOB column,
 * and created is stamped when the entity is first persisted. Accessors are package-private, so
 * only code in this package reads or changes the row.
 */
package pl.dormezo.mpp.mp.service.actions;

import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_ACTION_NAME_LENGTH;
import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_CRON_LENGTH;
import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_TIME_ZONE_LENGTH;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.Identifiable;
import pl.dormezo.mpp.mp.service.util.ValueValidator;

@SuppressWarnings("WeakerAccess")
@Entity
public class PersistentAction extends Identifiable {

    private static final Logger log = LoggerFactory.getLogger(PersistentAction.class);

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date lastExecuted;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date lastCompleted;

    @Column(nullable = false, length = MAX_ACTION_NAME_LENGTH)
    private String action;

    /**
     * Stored as plain text, so the typed DTO input must be converted to and from a string by the
     * code in this package that maps between the entity and the DTOs.
     */
    @Lob
    private String input;

    @Column(nullable = false)
    private boolean endOnSuccess;

    /**
     * Wrapper types allow null, which a cron row needs for these periodic-only columns.
     */
    @Column
    private Long initialDelay;

    @Column
    private Long period;

    @Column
    private Boolean isFixedRate;

    @Column(length = MAX_CRON_LENGTH)
    private String cron;

    @Column(length = MAX_TIME_ZONE_LENGTH)
    private String timeZoneId;

    @Column
    private Integer maxTries;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date tryUntil;

    /**
     * New rows start with no executions; the column is not nullable.
     */
    @Column(nullable = false)
    private int executionCount = 0;

    protected PersistentAction() {
    }

    void setTryUntil(Date tryUntil) {
        this.tryUntil = tryUntil;
    }

    @PrePersist
    protected void onCreate() {
        // Runs just before the first insert and overwrites any created value set earlier with the
        // current time.
        created = new Date();
    }

    void setLastExecuted(Date lastExecuted) {
        this.lastExecuted = lastExecuted;
    }

    void setLastCompleted(Date lastCompleted) {
        this.lastCompleted = lastCompleted;
    }

    String getInput() {
        return input;
    }

    boolean shouldEndOnSuccess() {
        return endOnSuccess;
    }

    String getAction() {
        return action;
    }

    String getCron() {
        return cron;
    }

    Date getCreated() {
        return created;
    }

    String getTimeZoneId() {
        return timeZoneId;
    }

    Long getPeriod() {
        return period;
    }

    Boolean isFixedRate() {
        return isFixedRate;
    }

    Long getInitialDelay() {
        return initialDelay;
    }

    Date getLastExecuted() {
        return lastExecuted;
    }

    Date getLastCompleted() {
        return lastCompleted;
    }

    Integer getMaxTries() {
        return maxTries;
    }

    Date getTryUntil() {
        return tryUntil;
    }

    int getExecutionCount() {
        return executionCount;
    }

    /**
     * The action is validated as required and no longer than MAX_ACTION_NAME_LENGTH before it is
     * assigned.
     */
    void setAction(@Size(max = MAX_ACTION_NAME_LENGTH) @NotNull String action) {
        ValueValidator
                .validate(action, true, "Attempt to set null action", MAX_ACTION_NAME_LENGTH, "Attempt set action " +
                        "with length>50", log);
        this.action = action;
    }

    void setCreated(Date created) {
        this.created = created;
    }

    void setInput(String input) {
        this.input = input;
    }

    void setEndOnSuccess(boolean endOnSuccess) {
        this.endOnSuccess = endOnSuccess;
    }

    void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    void setCron(@Size(max = MAX_CRON_LENGTH) String cron) {
        // A null cron is accepted here, since a periodic action has none; only its length is
        // checked.
        ValueValidator.validateMaxLength(cron, MAX_CRON_LENGTH, "Attempt to set cron with length>50", log);
        this.cron = cron;
    }

    void setInitialDelay(Long initialDelay) {
        this.initialDelay = initialDelay;
    }

    void setPeriod(Long period) {
        this.period = period;
    }

    void setFixedRate(Boolean fixedRate) {
        isFixedRate = fixedRate;
    }

    void setTimeZoneId(@Size(max = MAX_TIME_ZONE_LENGTH) String timeZoneId) {
        ValueValidator
                .validateMaxLength(timeZoneId, MAX_TIME_ZONE_LENGTH, "Attempt set timeZoneId with length>50", log);
        this.timeZoneId = timeZoneId;
    }

    void setMaxTries(Integer maxTries) {
        this.maxTries = maxTries;
    }
}
