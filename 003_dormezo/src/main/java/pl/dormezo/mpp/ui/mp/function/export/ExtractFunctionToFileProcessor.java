package pl.dormezo.mpp.ui.mp.function.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.export.ExtractParameterExporter;

/**
 * This processor is responsible for creating report on selected functions.
 * Method returns List with file path.
 */

public class ExtractFunctionToFileProcessor implements ReportToFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtractFunctionToFileProcessor.class);

	/** Set of DtoObject ids to extract functions information about */
	private Set<Integer> selectedIds;
	/** MP service to obtain proper function object (Dto object) */
	private FunctionCacheManager service;
	private String fileName;
	private boolean cancelled;

	public ExtractFunctionToFileProcessor(List<Integer> selectedIds, FunctionCacheManager mpService) {
		// Copying into a TreeSet drops duplicate ids and walks them in ascending order; later
		// changes to the caller's list have no effect. A null list or a null id throws
		// NullPointerException.
		this.selectedIds = new TreeSet<Integer>(selectedIds);
		service = mpService;
		fileName = "extract_functions_";
	}

	public List<String> createReportAsFile(String tempFilesPath,
										   ProgressListener progressListener) throws IOException, InterruptedException {
		LOGGER.info("functions extract export");
		List<String> createdFiles = new ArrayList<>();

		// The name is appended straight to tempFilesPath, so the path must end with a separator.
		// The file has no extension.
		FileOutputStream out = new FileOutputStream(new File(tempFilesPath + fileName));

		ExtractParameterExporter exporter = new ExtractParameterExporter();

		exporter.initWithStyleAndHeader(out);
		try {

		// Keyed by function code so rows come out sorted by code. Two ids with the same code give
		// one row, and the higher id wins.
		SortedMap<String, FunctionDto> selectedParamMap = new TreeMap<>();
		for (Integer fid : selectedIds) {
			FunctionDto f = service.get(fid);
			selectedParamMap.put(f.getCode(), f);
		}
		Collection<FunctionDto> sorted = selectedParamMap.values();
		for (FunctionDto f : sorted) {
			progressListener.nextFile(f.getCode());
			try {
				// converted to extract parameter
				ExtractedData param = new ExtractedData(f.getCode(), f.getDigest(), f.getRegionCode());
				exporter.addParameterAsNewRow(param);
			} catch (GeneralSecurityException e) {
				LOGGER.error("function " + f.getCode() + " skipped - sha error", e);
			}
			// Checked after each row, so the current function is always written first. On cancel,
			// finish() still closes the file, but no name is returned.
			if (cancelled)
				throw new InterruptedException();
		}
		} finally {
			exporter.finish();
		}
		// Returns the bare name, relative to tempFilesPath.
		createdFiles.add(fileName);
		return createdFiles;
	}

	/**
	 * Counts distinct ids, which can be more than the rows written when codes repeat or a digest
	 * fails.
	 */
	public int howManyPositions() {
		return selectedIds.size();
	}

	public void setCancelled() {
		this.cancelled = true;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public boolean isMultiProgress() {
		return false;
	}

}
