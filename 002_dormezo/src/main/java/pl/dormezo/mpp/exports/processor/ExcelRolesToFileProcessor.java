/*
 * Writes system roles and their rights into one Excel workbook in the temp directory. It hands an
 * open stream and both services to RolesExcelExporter, which also reports progress. The exporter
 * is kept in the inherited exporter field, and the single workbook name is the only entry
 * returned.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.RolesExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.utils.FileName;

public class ExcelRolesToFileProcessor extends AbstractReportToFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelRolesToFileProcessor.class);

	private SystemRoleManagementService roleService;
	private SystemRightService rightService;

	public ExcelRolesToFileProcessor(SystemRoleManagementService roleService, SystemRightService rightService) {
		this.roleService = roleService;
		this.rightService = rightService;
	}

	@Override
	public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws IOException, InterruptedException {
		LOGGER.debug("roles export");
		List<String> createdFiles = new ArrayList<>();
		String filename = FileName.get("roles", null, "xlsx");
		// tempFilesPath is concatenated directly, so it must end with a separator;
		// try-with-resources closes the stream even when export fails, and in that case no name is
		// returned.
		try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
			LOGGER.info("adding file: " + filename);
			exporter = new RolesExcelExporter();
			((RolesExcelExporter) exporter).export(out, roleService, rightService, progressListener);
		}
		createdFiles.add(filename);
		return createdFiles;
	}

	@Override
	public int howManyPositions() {
		return 5;
	}
}
