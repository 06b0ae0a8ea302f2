/*
 * Exports a set of functions, looked up by ID, into one Excel workbook with a row per function. It
 * also writes each function's script body to its own .js or .groovy file beside the workbook in
 * the temp directory. The workbook is opened and given a header first, rows and script files
 * follow in ID order, and finish completes it. Names of all written files go into createdFiles,
 * script names first and the workbook name last. A function that fails with
 * WrongFunctionArgumentException is skipped, and its details are kept for getErrorList.
 */
package pl.dormezo.mpp.exports.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.exports.ExcelFunctionExporter;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.exports.function.ExportErrorDetails;
import pl.dormezo.mpp.exports.function.WrongFunctionArgumentException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.Messages;

public class ExcelFunctionToFileProcessor implements ReportToFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExcelFunctionToFileProcessor.class);

	/**
	 * Held on the instance and never cleared, so calling createReportAsFile twice on one object
	 * returns the earlier names as well.
	 */
	private List<String> createdFiles = new ArrayList<>();

	private List<Integer> paramIDs;

	private FunctionExporter presenter;

	private boolean cancelled = false;

	/**
	 * Null until createReportAsFile runs; each run starts it as an empty list.
	 */
	private List<ExportErrorDetails> errorList;

	public ExcelFunctionToFileProcessor(List<Integer> paramIDs, FunctionExporter presenter) {
		this.paramIDs = paramIDs;
		this.presenter = presenter;
	}

	@Override
	public List<String> createReportAsFile(String tempFilesPath, ProgressListener progressListener) throws IOException, InterruptedException {
		LOGGER.info("functions export");
		errorList=new ArrayList<>();
		String filenamePrefix = Messages.message("parametrization.functions.export.filenamePrefix");
		String filename = FileName.get(filenamePrefix, null, "xlsx");
		// tempFilesPath is joined by plain concatenation, so it must already end with a path
		// separator.
		FileOutputStream out = new FileOutputStream(new File(tempFilesPath + filename));
		LOGGER.info("adding file: {}", filename);
		ExcelFunctionExporter exporter = new ExcelFunctionExporter();
		exporter.initWithStyleAndHeader(out);
		for (Integer paramId : paramIDs) {
			// Checked only between functions, so a cancel lets the current one finish; the
			// workbook is then left unfinished and no names are returned.
			if (cancelled) {
				throw new InterruptedException();
			}
			FunctionDto functionDto = presenter.getFunctionById(paramId);
			try {
				exporter.addFunctionAsNewRow(functionDto);
				exportFunctionFile(functionDto, tempFilesPath);
				progressListener.nextFile(functionDto.getName());
			} catch (WrongFunctionArgumentException ex) {
				LOGGER.error("", ex);
				errorList.add(ex.getValue());
			}
		}
		exporter.finish();
		createdFiles.add(filename);
		return createdFiles;
	}

	@Override
	public int howManyPositions() {
		return paramIDs.size();
	}

	@Override
	public void setCancelled() {
		cancelled = true;
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	public boolean isMultiProgress() {
		return paramIDs.size() > 1;
	}

	public List<ExportErrorDetails> getErrorList() {
		return errorList;
	}

	/**
	 * The extension follows the implementation type; a null body still yields an empty file, and
	 * its name is recorded.
	 */
	private void exportFunctionFile(FunctionDto functionDto, String tempPath) throws IOException {
		if (functionDto.getImpl() instanceof RhinoFunctionDto) {
			String filename = functionDto.getName() + ".js";
			try (FileOutputStream out = new FileOutputStream(new File(tempPath + filename))) {
				if (functionDto.getImpl() != null && ((RhinoFunctionDto) functionDto.getImpl()).getBody() != null) {
					out.write(((RhinoFunctionDto) functionDto.getImpl()).getBody().getBytes("UTF-8"));
				}
			}
			createdFiles.add(filename);
		} else {
			if (!(functionDto.getImpl() instanceof GroovyFunctionDto)) {
				throw new UnknownFunctionTypeException(functionDto.getImpl().getClass(), functionDto.getImpl().getType());
			}
			String filename = functionDto.getName() + ".groovy";
			try (FileOutputStream out = new FileOutputStream(new File(tempPath + filename))) {
				if (functionDto.getImpl() != null && ((GroovyFunctionDto) functionDto.getImpl()).getBody() != null) {
					out.write(((GroovyFunctionDto) functionDto.getImpl()).getBody().getBytes("UTF-8"));
				}
			}
			createdFiles.add(filename);
		}
	}
}
