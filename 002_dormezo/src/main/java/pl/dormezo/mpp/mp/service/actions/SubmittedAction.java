/*
 * Wraps one action DTO as a Runnable for repeated scheduling. Each run waits until
 * notifyOfSetupCompleted opens a one-shot latch, and stops if preventExecutions has cleared the
 * permission flag or the DTO reports a time-out. Otherwise it calls the executor and then asks the
 * manager either to cancel it or to save the changed DTO. onTimeOut is a second entry point that
 * may run the executor's onFailure before cancelling. run and onTimeOut are synchronized on the
 * instance, so a thread blocked on the latch inside one also holds off the other.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubmittedAction<T> implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(SubmittedAction.class);
    private BasicActionDto<T> actionDto;
    private PersistentExecutor<T> executor;
    private PersistentExecutorManager manager;
    /**
     * Starts true; once preventExecutions sets it false, later run or onTimeOut calls return
     * before reaching the executor, but an execute call already under way is not stopped.
     */
    private AtomicBoolean isExecutionAllowed = new AtomicBoolean(true);
    /**
     * With a count of one, a single notifyOfSetupCompleted lets every waiting and later caller
     * through.
     */
    private final CountDownLatch setupCompleted = new CountDownLatch(1);

    SubmittedAction(@NotNull final BasicActionDto<T> actionDto, @NotNull final PersistentExecutor<T> executor, @NotNull final PersistentExecutorManager manager) {
        this.actionDto = actionDto;
        this.executor = executor;
        this.manager = manager;
    }

    @Override
    public synchronized void run() {
        try {
            setupCompleted.await();
        } catch (InterruptedException e) {
            LOG.warn("Execution interrupted while waiting for complete submission of {}", actionDto);
            // Restores the interrupt status that await cleared, so the calling thread can still
            // see it.
            Thread.currentThread().interrupt();
            return;
        }

        LOG.info("Starting execution of {}", actionDto);

        int id = actionDto.getId();

        if (!isExecutionAllowed.get()) {
            LOG.info("Aborting execution of action with id={} - flag preventing executions has been set to true", id);
            return;
        }

        // Taken before execute; it is stored as lastExecuted only when the action keeps going past
        // the end-on-success check.
        Date lastExecuted = new Date();
        LOG.debug("Current execution time for action with id={} is {}", id, lastExecuted);

        if (actionDto.isTimedOut(lastExecuted)) {
            LOG.debug("Aborting execution of action with id={} because action is timed-out", id);
            // onTimeOut re-enters the same monitor, and its latch wait returns at once because the
            // latch is already open.
            onTimeOut();
            return;
        }

        boolean success;

        try {
            success = executor.execute(actionDto);
        }//catch potential runtime exception
        catch (Exception e) {
            // Unlike a time-out, an exception cancels without running onFailure, even for
            // end-on-success actions.
            LOG.error("Executor for {} thrown exception. Aborting future executions of this action and on-failure action", actionDto, e);
            manager.cancel(this);
            return;
        }

        Date lastCompleted = new Date();
        actionDto.setLastCompleted(lastCompleted);

        LOG.debug("Completion time for action with id={} is {}", id, lastCompleted);
        
        // A success with endOnSuccess cancels before the execution count is increased.
        if (success && actionDto.isEndOnSuccess()) {
        	LOG.info("Action with id={} completed successfully. Further executions are cancelled.", id);
            manager.cancel(this);
            return;
        }

        actionDto.setLastExecuted(lastExecuted);

        actionDto.increaseExecutionCount();

        if (actionDto.reachedMaxExecutionCount()) {
        	// onFailure runs only when the last allowed attempt failed for an end-on-success
        	// action; other actions just stop.
        	if(!success && actionDto.isEndOnSuccess()){
        		runOnFailure();
        	}
            LOG.debug("Action with id={} reached maximum number of executions. Further executions are cancelled.", id);
            manager.cancel(this);
            return;
        }

        // Otherwise the action stays scheduled and the manager persists the changed DTO.
        manager.saveAfterChange(this);
    }

    synchronized void onTimeOut() {
        try {
            setupCompleted.await();
        } catch (InterruptedException e) {
            LOG.warn("Execution of time-out action interrupted while waiting for complete submission of {}", actionDto);
            Thread.currentThread().interrupt();
            return;
        }

        if (!isExecutionAllowed.get()) {
            return;
        }

        // On time-out only end-on-success actions get onFailure; cancellation follows whenever
        // execution is still allowed.
        if (actionDto.isEndOnSuccess()) {
            runOnFailure();
        }

        manager.cancel(this);
    }

    /**
     * Exceptions from onFailure are logged and swallowed, so callers still go on to cancel.
     */
    private void runOnFailure() {
        LOG.debug("Running onFailure() method for {}", actionDto);
        try {
            executor.onFailure(actionDto);
        } //catch potential runtime exception
        catch (Exception e) {
            LOG.error("Executor for {} thrown exception in onFailure() method", actionDto, e);
        }
    }

    public BasicActionDto<T> getActionDto() {
        return actionDto;
    }

    public int getId() {
        return actionDto.getId();
    }

    void preventExecutions() {
        isExecutionAllowed.set(false);
    }

    public PersistentExecutor<T> getExecutor() {
        return executor;
    }

    void notifyOfSetupCompleted() {
        setupCompleted.countDown();
    }
}
