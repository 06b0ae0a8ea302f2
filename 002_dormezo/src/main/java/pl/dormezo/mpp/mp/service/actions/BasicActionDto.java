/*
 * Abstract description of a scheduled action: its name, a typed input, its execution timestamps
 * and its retry limits. Subclasses supply the Spring Trigger that decides when it runs. The
 * setters are package-private, so only the builders in this package fill in stored state. The
 * public predicates report timeout, unfinished execution and retry exhaustion from those fields.
 */
package pl.dormezo.mpp.mp.service.actions;

import static pl.dormezo.mpp.mp.service.actions.PersistentActionConstants.MAX_ACTION_NAME_LENGTH;

import java.util.Date;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;

import pl.dormezo.mpp.mp.service.util.ValueValidator;

public abstract class BasicActionDto<T> {

    /**
     * Created from getClass(), so messages logged here from a subclass carry the subclass name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private int id;
    private Date created;
    private Date lastExecuted;
    private Date lastCompleted;

    @Size(max = MAX_ACTION_NAME_LENGTH)
    @NotNull
    private String action;
    private T input;
    private boolean endOnSuccess;

    private Integer maxTries;
    private Date tryUntil;
    private int executionCount;

    BasicActionDto(@Size(max = MAX_ACTION_NAME_LENGTH) @NotNull String action, T input, boolean endOnSuccess) {
        this.input = input;
        this.endOnSuccess = endOnSuccess;
        // The action is passed to ValueValidator as required and with a maximum length of
        // MAX_ACTION_NAME_LENGTH before it is assigned; input is not checked.
        ValueValidator.validate(action, true, "Attempt to set null action", MAX_ACTION_NAME_LENGTH, "Attempt to set " +
                "action with length>50", log);
        this.action = action;
    }

    void setId(int id) {
        this.id = id;
    }

    void setCreated(Date created) {
        this.created = created;
    }

    void setLastExecuted(Date lastExecuted) {
        this.lastExecuted = lastExecuted;
    }

    void setLastCompleted(Date lastCompleted) {
        this.lastCompleted = lastCompleted;
    }

    void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    void setMaxTries(Integer maxTries) {
        this.maxTries = maxTries;
    }

    void setTryUntil(Date tryUntil) {
        this.tryUntil = tryUntil;
    }

    public int getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastExecuted() {
        return lastExecuted;
    }

    public Date getLastCompleted() {
        return lastCompleted;
    }

    public String getAction() {
        return action;
    }

    public T getInput() {
        return input;
    }

    public boolean isEndOnSuccess() {
        return endOnSuccess;
    }

    public Integer getMaxTries() {
        return maxTries;
    }

    public Date getTryUntil() {
        return tryUntil;
    }

    public int getExecutionCount() {
        return executionCount;
    }

    /**
     * Each subclass builds its own trigger; reCreated is the moment the action is scheduled again,
     * which a subclass may use to shift its start.
     */
    abstract Trigger getTrigger(Date reCreated);

    public boolean isTimedOut(Date onDate) {
        if (tryUntil == null) {
            return false;
        }
        // The deadline is inclusive, so a tryUntil equal to onDate already counts as timed out; a
        // null tryUntil means the action never times out.
        return tryUntil.getTime() <= onDate.getTime();
    }

    public boolean lastExecutionUnfinished() {
        // An execution counts as unfinished when no completion was recorded or the completion is
        // older than the start; equal timestamps count as finished.
        return lastExecuted != null
                && (lastCompleted == null || lastCompleted.getTime() < lastExecuted.getTime());
    }

    void increaseExecutionCount() {
        executionCount++;
    }

    public boolean reachedMaxExecutionCount() {
        // A null maxTries means unlimited; with maxTries 3, an executionCount of 3 already returns
        // true.
        return maxTries != null && executionCount >= maxTries;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id).append(", created=").append(created).append(", lastExecuted=").append(lastExecuted).append(", lastCompleted=").append(lastCompleted).append(", action=").append(getAction() == null ? "null" : "'" + getAction() + '\'').append(", endOnSuccess=").append(endOnSuccess).append(", maxTries=").append(maxTries).append(", tryUntil=").append(tryUntil).append(", executionCount=").append(executionCount);
        return sb.toString();
    }
}
