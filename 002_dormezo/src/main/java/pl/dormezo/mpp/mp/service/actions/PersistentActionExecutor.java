/*
 * Typed facade over the injected PersistentExecutorManager, forwarding submission, lookup by
 * action name and cancellation. The cron and periodic submit overloads are chosen by the
 * argument's static type. They cast the manager's BasicActionDto result back to that subtype.
 */
package pl.dormezo.mpp.mp.service.actions;

import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;

public class PersistentActionExecutor<T> {

    @Autowired
    private PersistentExecutorManager persistentExecutorManager;

    public BasicActionDto<T> submit(@NotNull BasicActionDto<T> basicActionDto) {
        return persistentExecutorManager.submitNewAction(basicActionDto);
    }

    public CronActionDto<T> submit(@NotNull CronActionDto<T> cronActionDto) {
        return (CronActionDto<T>) persistentExecutorManager.submitNewAction(cronActionDto);
    }

    public PeriodicActionDto<T> submit(@NotNull PeriodicActionDto<T> periodicActionDto) {
        return (PeriodicActionDto<T>) persistentExecutorManager.submitNewAction(periodicActionDto);
    }

    public List<BasicActionDto<T>> findByAction(@NotNull String action, Class<T> inputClass) {
        return persistentExecutorManager.findByAction(action, inputClass);
    }

    public Optional<BasicActionDto<T>> cancel(BasicActionDto<T> actionDto) {
        return persistentExecutorManager.cancel(actionDto);
    }

    public void cancelByAction(@NotNull String action) {
        persistentExecutorManager.cancelByAction(action);
    }
}
