package pl.dormezo.mpp.mp.service.actions;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
class PersistentExecutorScheduler extends ThreadPoolTaskScheduler {

  private static final String THREAD_NAME_PREFIX = "PersistentExecutor-";

  PersistentExecutorScheduler(
      @Value("${mpp.persistentExecutor.pool.size:1}") int poolSize) {
    // number of worker threads
    super.setPoolSize(poolSize);

    // so that threads of this pool can be recognized
    super.setThreadNamePrefix(THREAD_NAME_PREFIX);

    // so that shutdown() of scheduler waits for running tasks to complete
    setWaitForTasksToCompleteOnShutdown(true);
    // Must run before getScheduledThreadPoolExecutor, which has no executor until initialization.
    initialize();

    // do not run pending tasks after shutdown and drop cancelled tasks from the queue
    ScheduledThreadPoolExecutor threadPoolExecutor = super.getScheduledThreadPoolExecutor();
    threadPoolExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    threadPoolExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    // Cancelled futures leave the queue at once instead of waiting out their delay.
    threadPoolExecutor.setRemoveOnCancelPolicy(true);
  }

  @Override
  public void afterPropertiesSet() {
    // executor is already initialized and configured in the constructor
  }
}
