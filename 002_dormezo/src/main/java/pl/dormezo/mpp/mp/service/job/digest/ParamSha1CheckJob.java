/*
 * Scheduled job that repeatedly verifies the stored SHA-1 codes of parameter entries and logs the
 * resulting report. Spring first calls run ten seconds after startup and again ten seconds after
 * each return. Inside, the loop repeats a verify-and-pause cycle while isRunning stays true.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.job.AbstractJob;

@Service
public class ParamSha1CheckJob extends AbstractJob {

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 10;

    private ParamSha1ReportService service;

    @Autowired
    public ParamSha1CheckJob(ParamSha1ReportService service) {
        this.service = service;
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void run() {
        while (isRunning()) {
            // before each iteration check job status
            log.info("starting param sha1 checking job...");
            Sha1Report report = service.verifySha1Values();
            if (log.isInfoEnabled()) {
                // The summary is built only when info logging is on, since printing walks every
                // parameter report.
                log.info("report: \n{}", report.printSummary());
            }
            pause();
        }
    }
}
