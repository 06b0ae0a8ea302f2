package pl.dormezo.mpp.mp.service.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.dao.PersistentActionDao;

/**
 * This is an entry point for usage of {@link PersistentExecutor} mechanism.
 * <br/>
 * The mechanism exposes methods:
 * {@link #submitNewAction} for scheduling an action within application code
 * (action will then be persisted), {@link #findByAction} for obtaining all submitted
 * actions with a given action code and {@link #cancel} for cancelling an action from
 * running.
 * <br/>
 * The main object that these methods operate on is the {@link SubmittedAction}
 * which contains a reference to an action DTO ({@link BasicActionDto}) built
 * by application code. This DTO takes any data required by the executor in order
 * to perform an operation.
 * <br/>
 * Actions have their life counted: they have maximum number of potentially failed
 * attempts to perform the operation, and a time-out date. They are stored in the
 * database so they can be restored after a restart.
 * <br/>
 * The input object of an action is stored in the database serialized to JSON.
 * <br/>
 * On startup the manager will load all stored actions and re-schedule them.
 */
@Component // register this bean to the Spring's context
public class PersistentExecutorManager implements InitializingBean, DisposableBean {

  private static final Logger LOG = LoggerFactory.getLogger(PersistentExecutorManager.class);

  private PersistentActionDao actionDao;
  private TaskScheduler scheduler;
  private PersistentExecutorProvider executorProvider;

  private PersistentActionMapper mapper;

  // a synchronized map of task handles paired with submitted actions they execute:
  // its role is to provide the manager an internal state of runtime - i.e. ability
  // to cancel actions, being aware of which actions were already submitted to the
  // scheduler, etc.
  private final Map<Integer, SubmittedActionHandle<?>> submittedActions;


  public PersistentExecutorManager(PersistentActionDao actionDao, TaskScheduler persistentExecutorScheduler,
      PersistentExecutorProvider executorProvider) {
    this.actionDao = actionDao;
    this.scheduler = persistentExecutorScheduler;
    // The map's own methods are synchronized, but iterating its views still needs a block on the
    // map itself, as findByAction and destroy do.
    this.submittedActions = Collections.synchronizedMap(new HashMap<>());
    this.mapper = new PersistentActionMapper();
    this.executorProvider = executorProvider;
  }

  /**
   * Submits a new action. This operation is synchronous. It runs through several steps
   * which may throw exception:
   * 1) if no registered executor is found it may only indicate a serious misconfiguration
   * and thus an exception is thrown.
   * 2) input data class must match the class declared by the corresponding executor
   * 3) check if action is still alive, i.e. its count and tryUntil limits were not yet
   * reached. If it is not, it will not be submitted to the executor, and executor's
   * onFailure() method is called if the action was created with endOnSuccess = true.
   * 4) save action dto to the database
   * 5) schedule the action in the task scheduler
   *
   * @param actionDto The action to submit. Apart form some optional properties set on the action,
   *                  it must also contain the persistent data object (the input) that will be
   *                  required by the according executor to perform the iteration of the operation.
   *                  The class of the object passed as action input must match
   *                  exactly the class returned by the according {@link PersistentExecutor}
   *                  signaled by the {@link BasicActionDto#getAction()} code.
   * @return saved action DTO instance which is wrapping the input object, or null if the
   * action was not submitted because it is already timed out or reached its maximum
   * execution count.
   */
  @SuppressWarnings("unchecked")
  <T> BasicActionDto<T> submitNewAction(@NotNull BasicActionDto<T> actionDto) {
    LOG.debug("Submitting new {}", actionDto);

    PersistentExecutor<T> executor = findExecutor(actionDto)
        .orElseThrow(() -> new PersistentExecutorException(
            "Executor of action '" + actionDto.getAction() + "' was not found")
        );
    // A null reCreated marks a new action: a wrong input class throws, the entity is saved, and
    // the trigger gets no re-creation date.
    return submit(actionDto, null, executor);
  }

  /**
   * Find the executor wired to provided action code, if it exists (should exist unless
   * misconfigured).
   * @param actionDto This action's action code is used to find registered executor
   * @return Optional wrapping the executor or empty optional if was not found
   */
  @SuppressWarnings("unchecked")
  private <T> Optional<PersistentExecutor<T>> findExecutor(@NotNull BasicActionDto<T> actionDto) {
    LOG.debug("Finding executor for action code \"{}\"", actionDto.getAction());

    String action = actionDto.getAction();
    PersistentExecutor<T> executor = (PersistentExecutor<T>) executorProvider.getExecutor(actionDto.getAction());

    if (executor == null) {
      LOG.error("Executor of action '{}' not found. Make sure it is a bean implementing interface "
          + "PersistentExecutor with action code '{}' contained in PersistentExecutor.getActionCodes()", action, action);
    }
    return Optional.ofNullable(executor);
  }

  /**
   * Method for finding currently submitted persistent actions. It only checks actions contained
   * in thread scheduler. Note that all actions in scheduler are also present in the database.
   * This method may throw an exception only if there is no registered executor for provided
   * action code.
   *
   * @param action Action code that is used to retrieve list of actions with the same code.
   *               Action code is case-sensitive.
   * @param inputClass The class of the input object defined for the action code by the
   *                   PersistentExecutor that executes requests for that action.
   * @return List of action submissions with provided code. This method does not guarantee
   * the list will contain each and every action with matching code that is scheduled to execute.
   */
  @SuppressWarnings("unchecked")
  <T> List<BasicActionDto<T>> findByAction(String action, Class<T> inputClass) {
    LOG.debug("Finding persistent actions with action code (\"{}\")", action);

    PersistentExecutor<?> executor = executorProvider.getExecutor(action);
    if (executor == null) {
      LOG.error("Persistent action executor for action code \"{}\" not found", action);
      throw new PersistentExecutorException("Persistent action executor for action code "
          + "not found");
    } else {
      Class<?> requiredClass = executor.getInputClass();
      // A mismatch is only logged; the list is still built and cast to T.
      if (requiredClass != inputClass) {
        LOG.error("Incorrect class of input data provided for action code \"{}\" - required: {}"
            + ", actual: {}", action, requiredClass.getSimpleName(), inputClass.getSimpleName());
      }
    }
    List<BasicActionDto<T>> result = new ArrayList<>();
    // Explicit lock because the values() iteration is not covered by the synchronized wrapper.
    synchronized (submittedActions) {
      for (SubmittedActionHandle<?> submittedAction : submittedActions.values()) {
        BasicActionDto<?> actionDto = submittedAction.getSubmittedAction().getActionDto();
        if (actionDto.getAction().equals(action)) {
          // unchecked cast:
          BasicActionDto<T> typedActionDto = (BasicActionDto<T>) actionDto;
          result.add(typedActionDto);
        }
      }
    }
    return result;
  }

  private <T> BasicActionDto<T> submit(
      BasicActionDto<T> actionDto,
      Date reCreated, // null if this is new action, not being re-scheduled on bean startup
      PersistentExecutor<T> executor) {

    LOG.debug("Running internal submit for {}", actionDto);
    Class<T> inputClass = executor.getInputClass();
    // New submissions throw on a wrong input class; re-created ones are only logged and still
    // scheduled.
    verifyMatchingInputClass(actionDto, inputClass, reCreated == null);

    // Checked before saving, so an already expired new action never reaches the database; for
    // re-created actions shouldNotExecute deletes the row itself.
    if (shouldNotExecute(actionDto, reCreated, executor)) {
      return null;
    }

    // Saving first gives the DTO its database id, which keys submittedActions and is what cancel
    // looks up.
    BasicActionDto<T> savedActionDto = saveActionDto(actionDto, reCreated, inputClass);
    SubmittedAction<T> submittedAction = new SubmittedAction<>(savedActionDto, executor, this);
    scheduleSubmittedAction(submittedAction, reCreated);

    // Runs only after the handles are stored in submittedActions.
    submittedAction.notifyOfSetupCompleted();

    return savedActionDto;
  }

  private <T> void verifyMatchingInputClass(
      BasicActionDto<T> actionToSubmit,
      Class<T> requiredClass,
      boolean throwException) {
    T input = actionToSubmit.getInput();
    if (input != null) {
      Class<?> actualClass = input.getClass();
      if (actualClass != requiredClass) {
        LOG.error("Wrong type of input data provided for action '{}'; required: {}, actual: {}",
            actionToSubmit.getAction(), requiredClass.getSimpleName(), actualClass.getSimpleName());
        // re-created actions are only logged, new submissions are rejected
        if (throwException) {
          throw new IllegalArgumentException("Wrong type of input data provided for persistent"
              + " action executor");
        }
      }
    }
  }

  private <T> boolean shouldNotExecute(
      BasicActionDto<T> actionDto,
      Date reCreated,
      PersistentExecutor<T> executor) {

    // check if action is timed out or has reached its maximum execution count
    if (actionDto.reachedMaxExecutionCount() || actionDto.isTimedOut(new Date())) {
      LOG.debug("Action is already timed out or reached maximum execution count");
      // onFailure runs synchronously in the submitting thread, which is the startup thread for
      // re-created actions.
      if (actionDto.isEndOnSuccess()) {
        LOG.debug("Calling onFailure for {}", actionDto);
        executor.onFailure(actionDto);
      }
      // A new action has not been saved yet, so there is nothing to delete.
      if (reCreated != null) {
        // action is already stored in database - since it wasn't just created
        LOG.debug("Removing action with id={} submitted for re-creation from database",
            actionDto.getId());
        actionDao.delete(actionDto.getId());
      }
      return true;
    }
    return false;
  }

  private <T> void scheduleSubmittedAction(SubmittedAction<T> submittedAction, Date reCreated) {
    BasicActionDto<T> actionDto = submittedAction.getActionDto();
    LOG.debug("Scheduling executions of {}", actionDto);

    Trigger trigger = actionDto.getTrigger(reCreated);
    ScheduledFuture<?> actionHandle = scheduler.schedule(submittedAction, trigger);

    ScheduledFuture<?> onFailureHandle = null;
    Date tryUntil = actionDto.getTryUntil();
    // The time-out task exists only for endOnSuccess actions with a tryUntil date; for others the
    // handle holds no onFailure future.
    if (actionDto.isEndOnSuccess() && tryUntil != null) {
      onFailureHandle = scheduler.schedule(submittedAction::onTimeOut, tryUntil);
    }
    // Keyed by database id; an action missing here cannot be cancelled through this manager.
    submittedActions.put(actionDto.getId(), new SubmittedActionHandle<>(submittedAction,
        actionHandle, onFailureHandle));
  }

  private <T> BasicActionDto<T> saveActionDto(
      BasicActionDto<T> actionDto,
      Date reCreated,
      Class<T> inputClass) {

    if (reCreated == null) {
      PersistentAction savedAction = actionDao.save(mapper.mapFromDto(actionDto));
      LOG.debug("New persistent action with action code \"{}\" was saved under id={}",
          savedAction.getAction(), savedAction.getId());
      // Returns the re-mapped entity rather than the argument, so the caller gets the generated id
      // and an input freshly deserialized from the stored JSON.
      return mapper.mapToDto(savedAction, inputClass);
    } else {
      LOG.debug("Persistent action not saved - re-created action already stored in "
          + "database under id={}", actionDto.getId());
      // A re-created DTO was already built from the stored entity, id included.
      return actionDto;
    }
  }

  /**
   * Cancels a submitted action from executing in future. A cancelled action is a persistent action
   * (that is registered to the DB) which execution gets
   * cancelled and then the persistent entity is removed from the database. There is no
   * possibility to revert this. There is also no exception if action does not exist.
   * @param submittedAction A wrapper referencing the action itself, the active handles, the
   *                        manager and action's executor.
   */
  <T> void cancel(SubmittedAction<T> submittedAction) {
    LOG.debug("Cancelling {}", submittedAction.getActionDto());
    BasicActionDto<T> actionDto = submittedAction.getActionDto();
    cancel(actionDto);
  }

  /**
   * Cancels actions by their action code. Every action cancelled by this method is also
   * removed from database. Nothing happens if no executor is registered for the code.
   *
   * @param action Code of the action
   */
  void cancelByAction(@NotNull String action) {
    LOG.debug("Cancelling actions with action code \"{}\"", action);
    PersistentExecutor<?> executor = executorProvider.getExecutor(action);
    if (executor != null) {
      findByAction(action, executor.getInputClass()).forEach(this::cancel);
    }
  }

  /**
   * Cancels actions based on their IDs. Every cancelled action is also removed from database.
   * If action is not among the submitted actions of this manager,
   * then it will not be cancelled in database nor unscheduled from jobs.
   *
   * @param actionDto Action to cancel
   * @return Optional containing cancelled action or empty optional if action with corresponding
   * id was not found among submitted actions.
   */
  <T> Optional<BasicActionDto<T>> cancel(BasicActionDto<T> actionDto) {
    LOG.debug("Cancelling action {}", actionDto);
    @SuppressWarnings("unchecked")
    SubmittedActionHandle<T> handle = (SubmittedActionHandle<T>) submittedActions
        .get(actionDto.getId());

    // An unknown id cancels nothing and leaves the database untouched.
    if (handle != null) {
      int id = handle.getSubmittedAction().getId();
      // Unscheduled before the row is deleted, so execution is stopped before its stored state
      // disappears.
      Optional<BasicActionDto<T>> cancelledAction = unscheduleByHandle(handle);
      actionDao.delete(id);
      return cancelledAction;
    }
    return Optional.empty();
  }

  /**
   * Prevents further executions of the action, cancels its scheduled tasks and removes it
   * from the submitted actions of the manager.
   */
  private <T> Optional<BasicActionDto<T>> unscheduleByHandle(SubmittedActionHandle<T> handle) {
    SubmittedAction<T> submittedAction = handle.getSubmittedAction();
    submittedAction.preventExecutions();
    int actionId = submittedAction.getId();
    String actionCode = submittedAction.getActionDto().getAction();

    LOG.debug("Removing action from task scheduler: {}", submittedAction.getActionDto());

    PersistentExecutor<T> executor = submittedAction.getExecutor();
    // Whether a running execution is interrupted is decided per action code by the executor.
    handle.getActionHandle().cancel(executor.isActionInterruptable(actionCode));
    handle.getOnFailureHandle().ifPresent(h -> h.cancel(executor.isOnFailureInterruptable(actionCode)));

    @SuppressWarnings("unchecked")
    SubmittedActionHandle<T> cancelledAction = (SubmittedActionHandle<T>)
        submittedActions.remove(actionId);

    // Empty if the entry was already removed from the map.
    return Optional.ofNullable(cancelledAction).map(h -> h.getSubmittedAction().getActionDto());
  }

  /**
   * Stores the current state of a submitted action in the database.
   */
  <T> void saveAfterChange(SubmittedAction<T> submittedAction) {
    BasicActionDto<T> actionDto = submittedAction.getActionDto();
    // action is already stored in database
    LOG.debug("Saving {}", actionDto);
    // The DTO carries its database id, which mapFromDto copies onto the entity being saved.
    actionDao.save(mapper.mapFromDto(actionDto));
  }

  /**
   * Schedules all actions that are persisted in database.
   */
  @Override
  public void afterPropertiesSet() {
    LOG.info("Starting persistent actions service...");
    // Starts from an empty map so every handle belongs to an action scheduled from the database
    // here.
    submittedActions.clear();
    LOG.info("Scheduling all stored persistent actions");
    scheduleStoredActions();
    LOG.info("Persistent actions service started");
  }

  private void scheduleStoredActions() {
    for (PersistentAction persistentAction : actionDao.findAll()) {
      int id = persistentAction.getId();
      String action = persistentAction.getAction();
      LOG.debug("Re-scheduling action with action code \"{}\" and id={}", action, id);

      PersistentExecutor<?> executor = executorProvider.getExecutor(action);
      // Each stored action gets its own re-creation date, taken just before it is handled.
      Date reCreated = new Date();

      if (executor == null) {
        LOG.error("Executor for action \"{}\" not found. Action with id={} will not be"
            + " executed", action, id);
        // Rows whose code has no executor are deleted, not kept for a later start.
        actionDao.delete(persistentAction);
      } else {
        submitStoredAction(persistentAction, executor, reCreated);
      }
    }
  }

  private <T> void submitStoredAction(PersistentAction persistentAction, PersistentExecutor<T> executor, Date reCreated) {
    // Any failure, such as bad JSON, an exception from onFailure or from scheduling, is confined
    // to this row; the row is deleted and startup continues.
    try {
      BasicActionDto<T> actionDto = mapper.mapToDto(persistentAction,
          executor.getInputClass());

      // An unfinished last run is only logged; the action is still submitted.
      if (actionDto.lastExecutionUnfinished()) {
        // notify user that the last iteration of action execution was not completed
        LOG.warn("Last execution of {} was not completed", actionDto);
      }
      if (executor.onReSubmission(actionDto, reCreated)) {
        submit(actionDto, reCreated, executor);
      } else {
        LOG.debug("{} returned false from onReSubmission(). Action will be removed from "
            + "database", actionDto);
        actionDao.delete(persistentAction);
      }
    } catch (Exception e) {
      // catch exception to prevent failure of whole service startup if anything happens with
      // re-creation of action dto from persistent action data
      LOG.error("Exception was thrown during submission of stored action with id={} for action "
          + "code \"{}\". This action will NOT be executed.", persistentAction.getId(),
          persistentAction.getAction(), e);
      actionDao.delete(persistentAction);
    }
  }

  // spring calls this automatically when closing application
  @Override
  public void destroy() {
    LOG.info("Shutting down persistent actions service");

    // stop all tasks
    Collection<SubmittedActionHandle<?>> actionHandles = submittedActions.values();
    // Only stops tasks; rows stay in the database and map entries are not removed, so everything
    // is re-scheduled on the next startup.
    synchronized (submittedActions) {
      for (SubmittedActionHandle<?> actionHandle : actionHandles) {
        SubmittedAction<?> action = actionHandle.getSubmittedAction();
        PersistentExecutor<?> executor = action.getExecutor();
        BasicActionDto<?> actionDto = action.getActionDto();
        String actionCode = actionDto.getAction();

        LOG.debug("Unscheduling action {}", actionDto);
        action.preventExecutions();
        actionHandle.getActionHandle().cancel(executor.isActionInterruptable(actionCode));
        actionHandle.getOnFailureHandle()
            .ifPresent(h -> h.cancel(executor.isOnFailureInterruptable(actionCode)));
      }
    }
  }
}
