/*
 * Keeps one job schedule per job name and prints them all as a text block framed by rules of '='
 * characters. Adding a schedule under an existing name replaces the old one. Looking up an unknown
 * name creates, registers and returns an empty schedule, so hasJob is the lookup that never
 * changes the map.
 */
package pl.dormezo.mpp.mp.service.job.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.util.Separator;

import pl.dormezo.mpp.mp.service.job.JobWindow;

public class JobsConfiguration {

    private final Map<String, JobSchedule> jobMap = new HashMap<>();

    public void add(JobSchedule schedule) {
        jobMap.put(schedule.getJobName(), schedule);
    }

    /**
     * After a miss the new empty schedule is stored, so a following hasJob for the same name
     * returns true.
     */
    public JobSchedule get(String jobName) {
        JobSchedule schedule = jobMap.get(jobName);
        if (schedule == null) {
            schedule = new JobSchedule(jobName);
            add(schedule);
        }
        return schedule;
    }

    public boolean hasJob(String jobName) {
        return jobMap.containsKey(jobName);
    }

    @Override
    public int hashCode() {
        return jobMap.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobsConfiguration
                && jobMap.equals(((JobsConfiguration)o).jobMap);
    }

    @Override
    public String toString() {
        return print();
    }

    public String print() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder();
        line(sb, hr);
        line(sb, "jobs configuration:");
        // Iterates a HashMap, so jobs print in no set order; each job gets a blank line, its name,
        // then one indented line per sorted window.
        for (JobSchedule schedule : jobMap.values()) {
            line(sb);
            line(sb, "job name : ", schedule.getJobName());
            for (JobWindow window : schedule.getWindows()) {
                line(sb, "  * ", window);
            }
        }
        line(sb, hr);
        return sb.toString();
    }

    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts) {
            sb.append(obj);
        }
        sb.append(Separator.DEFAULT.getValue());
    }
}
