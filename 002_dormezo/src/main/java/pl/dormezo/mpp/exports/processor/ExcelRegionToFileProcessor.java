/*
 * Writes all regions, optionally limited to one profile, into a single Excel workbook in the temp
 * directory. It hands an open stream to RegionExcelExporter, which also drives progress, and keeps
 * the exporter in the inherited exporter field.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.RegionExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.region.RegionService;

public class ExcelRegionToFileProcessor extends AbstractReportToFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelRegionToFileProcessor.class);
	private String profile;
	private RegionService regionService;

	public ExcelRegionToFileProcessor(String profile, RegionService regionService) {
		this.profile = profile;
		this.regionService = regionService;
	}

	@Override
	public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws FileNotFoundException, IOException, InterruptedException {
		LOGGER.info("regions export");

		List<String> createdFiles = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");

		// With profile "north" the name is regions-north-<timestamp>.xlsx; with null, the profile
		// part and its dash are left out.
		String filename = "regions-" + (profile == null ? "" : profile + "-") + sdf.format(new Date()) + ".xlsx";
		// The stream is closed even if export throws, and the file name is then not added to the
		// result.
		try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
			LOGGER.info("adding file: " + filename);
			exporter = new RegionExcelExporter();
			((RegionExcelExporter) exporter).export(out, regionService, profile, progressListener);
		}
		createdFiles.add(filename);
		return createdFiles;
	}

	@Override
	public int howManyPositions() {
		return 3;
	}
}
