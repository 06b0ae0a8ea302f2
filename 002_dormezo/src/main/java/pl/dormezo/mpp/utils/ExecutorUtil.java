/*
 * Stops an executor in two stages: an orderly shutdown first, then shutdownNow if tasks have not
 * finished within the timeout in seconds, five by default. A null executor is ignored.
 */
package pl.dormezo.mpp.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtil {

    private static Logger log = LoggerFactory.getLogger(ExecutorUtil.class);

    private ExecutorUtil() {
    }

    public static void shutDown(ExecutorService executorService){
        shutDown(executorService, 5);
    }

    public static void shutDown(ExecutorService executorService, int timeout){
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(timeout, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.error("cannot shutDown executor", e);
                // Sets the interrupt flag again; on this path shutdownNow is not called, so tasks
                // may keep running.
                Thread.currentThread().interrupt();
            }
        }

    }
}
