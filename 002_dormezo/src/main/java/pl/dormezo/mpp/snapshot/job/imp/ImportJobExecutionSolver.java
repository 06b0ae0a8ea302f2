/*
 * Groups import jobs by a fixed per-element priority and hands them out as a PriorityQueue of
 * holders, lowest number first. With the mapping below, PROFILE and TAG jobs (priority 1) come out
 * before FUNCTION, PARAM and DOMAIN jobs (priority 2). getMaxJobsCount reports the largest group
 * size.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Solves execution order of import jobs.
 */
public class ImportJobExecutionSolver {

  /**
   * Priorities for each import element.
   */
  private static Map<SnapshotElement, Integer> elementToPriorityMapping = new EnumMap<>(SnapshotElement.class);

  /**
   * Jobs.
   */
  private Map<Integer, Collection<ImportJob>> priorityToJobMapping = new HashMap<>();

  static {
    // Elements sharing a number land in the same holder, so their jobs form one group.
    elementToPriorityMapping.put(SnapshotElement.PROFILE, 1);
    elementToPriorityMapping.put(SnapshotElement.TAG, 1);
    elementToPriorityMapping.put(SnapshotElement.FUNCTION, 2);
    elementToPriorityMapping.put(SnapshotElement.PARAM, 2);
    elementToPriorityMapping.put(SnapshotElement.DOMAIN, 2);
  }

  /**
   * Jobs for elements with the same priority are appended to one list in call order.
   */
  public void addJob(SnapshotElement element, ImportJob job) {
    Integer jobPriority = elementToPriorityMapping.get(element);
    Collection<ImportJob> importJobs = priorityToJobMapping.computeIfAbsent(jobPriority, k -> new ArrayList<>());
    importJobs.add(job);
  }

  /**
   * @return queue with jobs for dedicated priority.
   */
  public Queue<SnapshotPriorityJobHolder> getJobs() {
    // A new queue is built on every call, so polling it does not change the stored mapping.
    return createPriorityQueue();
  }

  private Queue<SnapshotPriorityJobHolder> createPriorityQueue() {
    Queue<SnapshotPriorityJobHolder> queue = new PriorityQueue<>();
    for (Map.Entry<Integer, Collection<ImportJob>> entry : priorityToJobMapping.entrySet()) {
      queue.add(new SnapshotPriorityJobHolder(entry.getKey(), entry.getValue()));
    }
    return queue;
  }

  /**
   * @return max jobs with the same priority
   */
  public int getMaxJobsCount() {
    // For example, two priority-1 jobs and three priority-2 jobs give 3. With no jobs added, the
    // result is 0.
    int count = 0;
    for (Map.Entry<Integer, Collection<ImportJob>> entry : priorityToJobMapping.entrySet()) {
      count = Math.max(count, entry.getValue().size());
    }
    return count;
  }
}
