package pl.dormezo.mpp.mp.service.actions;

import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * A persistent executor is a component that is able to execute some operation by
 * request of {@link PersistentExecutorManager}. For a component implementing this
 * interface, the manager can persist the request of execution and later retrieve it
 * after a restart. Such requests can be made in form of
 * {@link PeriodicActionDto} or {@link CronActionDto} - built using according builder
 * classes - and then submitted to the Manager.
 * <br/>
 * Each action code may be bound to only one executor.
 * <br/>
 * Input data added to action DTO by submitting code and then
 * passed through by {@link SubmittedAction} will be serialized to a String field in
 * its JPA entity representation, and then deserialized for the executor.
 * <br/>
 * An executor must implement method {@link #execute} that will persistently retry
 * until it returns true, or
 * either the maximum execution count or the time-out date is exceeded.
 *
 * @param <T> - a class of data that allows the executor to perform its task.
 */
public interface PersistentExecutor<T> {

  /**
   * The action codes that this executor is bound to. Each action code may be bound to
   * only one executor.
   */
  @NotNull
  Set<String> getActionCodes();

  /**
   * A class of the object that will be submitted by the pending execution request.
   * @return Input class
   */
  @NotNull
  Class<T> getInputClass();

  /**
   * The code that will execute the main operation.
   *
   * @param actionDto - action that was created. Note - this is a wrapper that contains
   * also other properties and info about action execution. Only method
   * {@link BasicActionDto#getInput()} is relevant and can be used.
   * @return Should return true if action has succeeded. If false is returned the action
   * will be transparently re-executed - this will happen until the maximum execution count
   * is reached or time-out date is exceeded. It is not advised to return false because of
   * any exception as this is very likely to lead to an infinite loop on error.
   */
  boolean execute(@NotNull BasicActionDto<T> actionDto);

  /**
   * All actions will be scheduled to be executed by the {@link PersistentExecutorManager},
   * but this method will only be executed for actions
   * for which {@link BasicActionDto#isEndOnSuccess()} was set to true. It is possible
   * to schedule actions with no corresponding "on failure" methods.
   *
   * @param actionDto - action that was created. This is the same object as passed to
   * {@link #execute}: if, for instance, {@link BasicActionDto#getExecutionCount} returns
   * maximum error count, then the method was called after the process of execution was
   * cancelled due to reaching max number of retries.
   */
  default void onFailure(@NotNull BasicActionDto<T> actionDto) {
  }

  /**
   * When this method returns false, then the stored action will not be persisted any longer
   * and it is expected for this executor to implement the mechanism of action recreation.
   * By default this method returns true.
   * @param actionDto Stored action in form of a {@link BasicActionDto} that stores the input
   *                  object and many properties of persistent and active data about the action.
   * @param reCreated The date at which the action was re-scheduled. This is not the same as
   *                  action's created date which is stored as its property.
   * @return True if stored action should be re-scheduled, false if it should be removed
   */
  default boolean onReSubmission(@NotNull BasicActionDto<T> actionDto, Date reCreated) {
    // With true, submitStoredAction passes the action on to submit, which may still drop it as
    // timed out or exhausted, calling onFailure for endOnSuccess actions. With false, the stored
    // entity is deleted at once and onFailure is not called. Either way, input has already been
    // deserialized with getInputClass, and reCreated is a fresh date taken for this action during
    // startup.
    return true;
  }

  /**
   * If this value is true, then when corresponding action gets cancelled, the thread that
   * is submitted to the shared thread pool for execution of the main method will
   * be interrupted. If this value is false, then cancellation of the action will
   * have no impact on the ongoing execution
   * @param actionCode Action code for that this is checked
   * @return Value indicating whether the thread that executes the action should be
   * interrupted when cancelled
   */
  boolean isActionInterruptable(@NotNull String actionCode);

  /**
   * If this value is true, then when corresponding action gets cancelled while executing
   * {@link #onFailure(BasicActionDto)} method of PersistentExecutor in a thread that
   * is submitted to the shared thread pool, then that thread will be interrupted. If this
   * value is false, then cancellation of the action during execution of onFailure() will
   * have no impact on the ongoing execution.
   *
   * @param actionCode Action code for that this is checked
   * @return Value indicating whether the thread that executes onFailure() should be
   * interrupted when cancelled
   */
  boolean isOnFailureInterruptable(@NotNull String actionCode);
}
