/*
 * Submits four jobs that wait on a shared barrier and then each ask the work session service for
 * the session of the same user. The returned ids are collected into a set, which must hold a
 * single id.
 */
package pl.dormezo.mpp.mp.service.worksession;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.BackendTest;

/**
 * Jobs of one user that run side by side (the element jobs of a snapshot import) and each ask for
 * the user's session share one new session.
 */
public class WorkSessionOpeningTest extends BackendTest {

    private static final int JOBS = 4;

    @Autowired
    private WorkSessionService sessions;

    @Test
    public void parallelJobsOfOneUserOpenOneSession() throws Exception {
        // The barrier waits for all JOBS parties, so the pool needs at least JOBS threads, or
        // await would block forever.
        CyclicBarrier start = new CyclicBarrier(JOBS);
        ExecutorService pool = Executors.newFixedThreadPool(JOBS);
        List<Future<Integer>> opened = new ArrayList<>();
        for (int i = 0; i < JOBS; i++) {
            opened.add(pool.submit(() -> {
                start.await();
                return as("parallel.user", () -> sessions.getWorkSession(true).getId());
            }));
        }
        Set<Integer> ids = new HashSet<>();
        for (Future<Integer> session : opened) {
            // The one-minute timeout turns a hung job into a failure instead of a stuck test.
            ids.add(session.get(1, TimeUnit.MINUTES));
        }
        pool.shutdown();
        assertEquals(1, ids.size());
    }
}
