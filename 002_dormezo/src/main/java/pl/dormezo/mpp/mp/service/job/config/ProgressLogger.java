/*
 * Counts processed items against a known total and logs the percentage done each time the count
 * crosses the next step mark. When finished is called it logs the average throughput. The step can
 * be set as an absolute count or as a percent of the total.
 */
package pl.dormezo.mpp.mp.service.job.config;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressLogger {

    private static final Logger log = LoggerFactory.getLogger(ProgressLogger.class);

    private int total;

    private int done;

    private int step = 1000;

    private int nextLog;

    private final long startTime = System.currentTimeMillis();

    public ProgressLogger(int total, double stepPercent) {
        // Total is set first because setStepPercent computes the step from it.
        setTotal(total);
        setStepPercent(stepPercent);
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStepPercent(double percent) {
        // Example: total 20000 at 5 percent gives step 1000; total 10 at 5 percent gives 0, which
        // is raised to 1.
        step = Math.max(1, (int) (percent / 100d * total));
    }

    public void markDone(int count) {
        done += count;
        // nextLog starts at 0, so the first call always logs. The loop then moves the mark past
        // done in whole steps, so a large jump logs once rather than once per skipped step.
        if (done >= nextLog) {
            logCurrentState();
            while (nextLog <= done) {
                nextLog += step;
            }
        }
    }

    public void finished() {
        logCurrentState();
        double secondsElapsed = (System.currentTimeMillis() - startTime) / 1000d;
        // Throughput is done items over the seconds elapsed since construction, e.g. 12000 items
        // in 60 s give 200/sec and 12000/min.
        double thruputSec = done / secondsElapsed;
        double thruputMin = thruputSec * 60;
        log.info("average throughput: {}/sec or {}/min", Math.round(thruputSec), Math.round(thruputMin));
    }

    private void logCurrentState() {
        // Done is left-padded to the width of total, e.g. total 20000 and done 42 print as 'done
        // 42/20000 = 0.21 %'.
        final int len = String.valueOf(total).length();
        final String doneStr = StringUtils.leftPad(String.valueOf(done), len);
        log.info(String.format("done %s/%d = %.2f %%", doneStr, total, (done * 100d) / total));
    }
}
