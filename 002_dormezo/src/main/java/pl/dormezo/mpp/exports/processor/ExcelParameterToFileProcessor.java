/*
 * Exports each parameter, given by ID, to its own Excel workbook named from the parameter code and
 * a millisecond timestamp. For each parameter it counts the rows, tells the optional MassExporter
 * the file name and row count, and writes configuration and header. It then streams rows from
 * mpService.readRows into the exporter while forwarding the current row number. Cancellation is
 * checked only after a workbook is finished; the method then returns an empty list, although files
 * already written stay on disk.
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

import pl.dormezo.mpp.exports.ExcelParameterExporter;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.ValueTypeEnum;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;

public class ExcelParameterToFileProcessor implements ReportToFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelParameterToFileProcessor.class);

	private List<Integer> paramIDs;

	private MpService mpService;

	private boolean cancelled = false;

	private MassExporter massExporter;

	private int entriesCount;
	/**
	 * Used only by howManyPositions, to turn a single parameter's row count into extra progress
	 * positions.
	 */
	private int pageSize = 10000;

	public ExcelParameterToFileProcessor(List<Integer> paramIDs, MpService mpService) {
		this.paramIDs = paramIDs;
		this.mpService = mpService;
	}

	@Override
	public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws FileNotFoundException, IOException, InterruptedException {
		LOGGER.info("parameters export");

		List<String> createdFiles = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");
		for (Integer paramId : paramIDs) {
			ParameterDto parameterDto = mpService.getParameterDefinition(paramId);

			// The same count feeds both the MassExporter row total and the ProgressNotifier's
			// overall value.
			entriesCount = mpService.count(paramId, new MatrixFilter());
			String filename = parameterDto.getCode() + "." + sdf.format(new Date()) + ".xlsx";
			addFileToMassExporter(entriesCount, filename);

			progressListener.nextFile(filename);

			String fileFullPath = tempFilesPath + filename;
			FileOutputStream out = new FileOutputStream(new File(fileFullPath));
			LOGGER.debug("exporting to file: {}", fileFullPath);

			// Resets the shown row value to zero before this file's rows start arriving.
			updateValueInMassExporter(String.valueOf(0));

			ParameterExporter exporter = new ExcelParameterExporter();
			exporter.init(parameterDto, out);

			exporter.addConfiguration();
			exporter.addHeader();

			// With exactly one parameter, nextFile is reported a second time for the same file,
			// after the header.
			updateProgressForOneFile(progressListener, filename);
			// The overall value is ignored; only the current row number reaches the MassExporter,
			// as a string.
			IntegerProgressListener listener = (current, overall) -> {
				updateValueInMassExporter(String.valueOf(current));
			};
			mpService.readRows(parameterDto, null, new IntegerProgressListener.ProgressNotifier(listener, entriesCount), exporter::addParameterEntries);
			exporter.finish();

			if (cancelled) {
				return new ArrayList<>();
			}

			createdFiles.add(filename);
		}
		return createdFiles;
	}

	public void updateProgressForOneFile(ProgressListener progressListener, String filename) {
		if (paramIDs.size() == 1) {
			progressListener.nextFile(filename);
		}
	}

	public void updateValueInMassExporter(String value) {
		if (massExporter != null) {
			massExporter.updateValue(value, ValueTypeEnum.ROW);
		}
	}

	public void addFileToMassExporter(int entriesCount, String filename) {
		if (massExporter != null) {
			massExporter.addFileWithRowCount(filename, entriesCount);
		}
	}

	@Override
	public int howManyPositions() {
		int result = paramIDs.size();
		// A single parameter adds one position per full page: 25000 rows gives 1 + 25000 / 10000 =
		// 1 + 2 = 3, with integer division dropping the remainder.
		if (result == 1) {
			result += mpService.count(paramIDs.get(0), new MatrixFilter()) / pageSize;
		}
		return result;
	}

	@Override
	public void setCancelled() {
		cancelled = true;
	}

	public void setMassExporter(MassExporter massExporter) {
		this.massExporter = massExporter;
	}

	@Override
	public String getFileName() {
		// Needs at least one ID; only the first parameter's code is returned.
		return mpService.getParameterDefinition(paramIDs.get(0)).getCode();
	}

	@Override
	public boolean isMultiProgress() {
		return paramIDs.size() > 1;
	}

}
