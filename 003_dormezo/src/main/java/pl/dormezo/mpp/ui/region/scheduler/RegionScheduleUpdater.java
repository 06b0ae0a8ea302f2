package pl.dormezo.mpp.ui.region.scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.mp.service.region.RegionService;

/**
 * Runs on the cron expression from the mpp.updateSystemVersion.task.cron.expression property and
 * asks RegionService to update system versions.
 */
@Service
public class RegionScheduleUpdater {

	private static final Logger log = LoggerFactory.getLogger(RegionScheduleUpdater.class);

	private RegionService regionService;

	@Autowired
	public RegionScheduleUpdater(RegionService regionService) {
		this.regionService = regionService;
	}

	@Scheduled(cron = "${mpp.updateSystemVersion.task.cron.expression}")
	public void updateSystemVersion() {
		log.info("starting system version update");
		StopWatch watch = new StopWatch();
		watch.start();

		// The stop and the elapsed-time log sit in finally, so the time is logged even when the
		// update throws, and the exception still propagates.
		try {
			regionService.updateSystemVersions();
		} finally {
			watch.stop();
			log.info("system version update ended, time:{}", watch.getTotalTimeSeconds());
		}
	}
}
