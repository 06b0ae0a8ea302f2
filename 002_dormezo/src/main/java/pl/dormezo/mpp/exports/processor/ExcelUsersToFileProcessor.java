/*
 * Writes system users into one Excel workbook in the temp directory through UsersExcelExporter,
 * returning that workbook's name as the only entry.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.user.UsersExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.utils.FileName;

public class ExcelUsersToFileProcessor extends AbstractReportToFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelUsersToFileProcessor.class);

	/**
	 * Fetched once in the constructor, so users added later are not exported; the same list sizes
	 * the progress in howManyPositions.
	 */
	private List<SystemUser> users;

	public ExcelUsersToFileProcessor(UserManagementService userService) {
		users = userService.getUsers();
	}

	@Override
	public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws IOException, InterruptedException {
		LOGGER.debug("roles export");

		List<String> createdFiles = new ArrayList<>();
		String filename = FileName.get("users", null, "xlsx");
		// try-with-resources closes the stream even if export throws, and then no name is
		// returned.
		try (FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename))) {
			LOGGER.info("adding file: " + filename);
			exporter = new UsersExcelExporter();
			((UsersExcelExporter) exporter).export(out, users, progressListener);
		}
		createdFiles.add(filename);
		return createdFiles;
	}

	@Override
	public int howManyPositions() {
		// One progress position per user in the list fetched at construction.
		return users.size();
	}
}
