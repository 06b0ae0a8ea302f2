/*
 * Holds the time windows configured for one named job and answers whether a given date falls
 * inside any of them. Windows are appended unsorted through the two adders. They are sorted on
 * first read, by the day's numeric value and then by start offset in millis. Every reader
 * (contains, toString, equals, hashCode) goes through getWindows, so all of them see that order.
 */
package pl.dormezo.mpp.mp.service.job.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.tordetra.engine.util.Separator;

import pl.dormezo.mpp.mp.service.job.JobWindow;

public class JobSchedule {

    private final String jobName;

    private final List<JobWindow> windows;

    /**
     * Set once the first sort has run, so later reads of getWindows skip sorting.
     */
    private boolean sorted;

    /**
     * Starts with an empty, growable list that the schedule owns and that the adders extend.
     */
    public JobSchedule(String jobName) {
        this(jobName, new ArrayList<JobWindow>());
    }

    private JobSchedule(String jobName, List<JobWindow> windows) {
        this.jobName = jobName;
        this.windows = windows;
    }

    public void addJobWindow(JobWindow w) {
        windows.add(w);
    }

    public void addAll(Collection<JobWindow> coll) {
        windows.addAll(coll);
    }

    public String getJobName() {
        return jobName;
    }

    public List<JobWindow> getWindows() {
        if (!sorted) sort();
        return windows;
    }

    /**
     * Scans the sorted windows and stops at the first one that contains the date; a schedule with
     * no windows returns false.
     */
    public boolean contains(Date date) {
        for (JobWindow window : getWindows()) {
            if (window.contains(date)) {
                return true;
            }
        }
        return false;
    }

    private void sort() {
        windows.sort((o1, o2) -> {
            // Orders by the day's numeric value first; only windows on the same day fall through
            // to comparing start offsets.
            int daydiff = o1.getDay().getValue() - o2.getDay().getValue();
            return daydiff != 0 ? daydiff : (int) (o1.getOffsetFromMillis() - o2.getOffsetFromMillis());
        });
        sorted = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("JobSchedule[");
        sb.append(" jobName=").append(jobName);
        // Each window is appended between two separators, and the closing bracket gets its own
        // separated line.
        for (JobWindow window : getWindows()) {
            line(sb, Separator.DEFAULT.getValue(), window);
        }
        line(sb, Separator.DEFAULT.getValue(), "]");
        return sb.toString();
    }

    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts) {
            sb.append(obj);
        }
        sb.append(Separator.DEFAULT.getValue());
    }

    @Override
    public int hashCode() {
        return 31 * jobName.hashCode() + getWindows().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(!(o instanceof JobSchedule)) {
            return false;
        }
        JobSchedule that = (JobSchedule) o;
        // Both sides are sorted before comparing, so schedules whose windows were added in
        // different orders are equal when the sorted lists match.
        return Objects.equals(this.jobName, that.jobName)
                && Objects.equals(this.getWindows(), that.getWindows());
    }
}
