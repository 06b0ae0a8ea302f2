/*
 * Scheduled job that recomputes the SHA-1 codes of parameter entries, writes back those that
 * differ and logs a report of the incorrect parameters. Spring first runs it ten seconds after
 * startup and again ten seconds after each return. While isRunning stays true it repeats a
 * repair-then-pause cycle.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ParamSha1RepairJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 10;

    private static final int PAUSE_AFTER_DONE = 600;

    private final ParamSha1ReportService service;

    @Autowired
    public ParamSha1RepairJob(ParamSha1ReportService service) {
        this.service = service;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void run() {
        while (isRunning()) {
            log.info("starting param sha1 repair job...");
            Sha1Report report = service.repairSha1Values();
            if (log.isInfoEnabled()) {
                log.info("report: \n{}", report.printRepairSummary());
            }
            // Passes the 600-second after-run pause and the 10-second delay to the inherited pause
            // before the next round.
            pause(PAUSE_AFTER_DONE, FIXED_DELAY_SEC);
        }
    }
}
