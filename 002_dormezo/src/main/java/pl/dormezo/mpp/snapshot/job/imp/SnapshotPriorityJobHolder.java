/*
 * Groups the jobs of one priority and orders holders by that priority, so a PriorityQueue yields
 * lower numbers first.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Holds jobs that can be performed in parallel and have the same priority.
 */
public class SnapshotPriorityJobHolder implements Comparable<SnapshotPriorityJobHolder> {

  private int priority;
  /**
   * The constructor copies the given jobs into this list, so later changes to the caller's
   * collection are not seen. getJobs returns this live list.
   */
  private Collection<ImportJob> jobs = new ArrayList<>();

  public SnapshotPriorityJobHolder(int priority, Collection<ImportJob> jobs) {
    this.priority = priority;
    this.jobs.addAll(jobs);
  }

  public void addJob(ImportJob job) {
    jobs.add(job);
  }

  private int getPriority() {
    return priority;
  }

  public Collection<ImportJob> getJobs() {
    return jobs;
  }

  /**
   * A negative result places this holder earlier. For example, priority 1 compared with 2 gives
   * -1.
   */
  @Override
  public int compareTo(SnapshotPriorityJobHolder o) {
    return priority - o.getPriority();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SnapshotPriorityJobHolder that = (SnapshotPriorityJobHolder) o;
    return priority == that.priority && Objects.equals(jobs, that.jobs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(priority, jobs);
  }
}
