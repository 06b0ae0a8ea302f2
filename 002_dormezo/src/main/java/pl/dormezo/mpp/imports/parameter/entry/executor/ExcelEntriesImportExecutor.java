/*
 * Imports parameter entries from one sheet of an xlsx workbook read with Apache POI's XSSFReader,
 * and computes a digest of that sheet. Both tasks read the sheet through
 * ParameterExcelImportService.processEntriesDataStream. For the import it gets an
 * ImportParameterEntryRowHandlerImpl that validates rows and imports them in batches; for the
 * digest it gets a lambda that hashes each row. The row total comes from countDataRows and sets
 * the result size and the progress denominator. getResult returns null until importEntries has
 * run.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.service.IntegerProgressListener;

public class ExcelEntriesImportExecutor implements ImportParameterEntriesExecutor {
	private static Logger log = LoggerFactory.getLogger(ImportParameterEntriesExecutor.class);
	private ParameterExcelImportService excelImportService;
	private IntegerProgressListener listener;
	/**
	 * The reader, shared strings and sheet id are passed unchanged to every service call that
	 * reads the sheet.
	 */
	private XSSFReader excelReader;
	private String[] sharedStrings;
	private String dataSheetId;
	private ParameterEntryImportResult entryImportResult;

	public ExcelEntriesImportExecutor(ExcelProperties excelProperties, IntegerProgressListener listener,
									  ParameterExcelImportService excelImportService) {
		this.excelImportService = excelImportService;
		this.listener = listener;
		this.excelReader = excelProperties.excelReader;
		this.sharedStrings = excelProperties.sharedStrings;
		this.dataSheetId = excelProperties.dataSheetId;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return entryImportResult;
	}

	@Override
	public String getEntriesDigest() {
		// Read or format failures are logged and give a null digest instead of an exception.
		try {
			return computeMatrixSha1();
		} catch (IOException | InvalidFormatException e) {
			log.error("", e);
		}
		return null;
	}

	@Override
	public void importEntries(int pid) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();
			// Counted before any rows are read, so the result and the listener have the total from
			// the start.
			int totalRows = getTotalRowsCount();
			entryImportResult = new ParameterEntryImportResult(totalRows);

			ParameterDto def = excelImportService.getParameterDefinition(pid);
			List<ParameterEntry> buffer = new ArrayList<>();
			// The handler imports the buffer itself at every 2000 valid rows; only the remainder
			// is imported below, with progress reported as totalRows of totalRows.
			processAndImportEntries(buffer, totalRows, def);

			if (!buffer.isEmpty()) {
				importElementsFromBuffer(def, buffer, totalRows, totalRows);
			}
			watch.stop();
			log.debug("Parameters import time for pid={}: {} ms", pid, watch.getTotalTimeMillis());
		} catch (InvalidFormatException | IOException e) {
			log.error("", e);
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}

	private void processAndImportEntries(List<ParameterEntry> buffer, int totalRows, ParameterDto def)
			throws IOException, InvalidFormatException {
		ImportParameterEntryRowHandlerImpl rowHandler =
				new ImportParameterEntryRowHandlerImpl(new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer,
						totalRows), def, entryImportResult, excelImportService).withListener(listener);
		// Validation failures raised inside onRow are recorded in entryImportResult instead of
		// being thrown out of this call.
		excelImportService.processEntriesDataStream(excelReader, dataSheetId, sharedStrings, rowHandler);
	}

	private String computeMatrixSha1() throws IOException, InvalidFormatException {
		List<String> shaStore = new ArrayList<>();
		// Reads the same sheet but with a lambda as the handler, so the digest covers the raw rows
		// as delivered: not validated, not trimmed and not resized to the level count.
		excelImportService.processEntriesDataStream(excelReader, dataSheetId, sharedStrings,
				(row) -> shaStore.add(ParamSha1Helper.getRowSha1(row)));
		return ParamSha1Helper.getMatrixSha1(shaStore);
	}

	private void importElementsFromBuffer(ParameterDto def, List<ParameterEntry> buffer, int step, int totalRows) {
		excelImportService.importEntries(def, buffer);
		listener.nextStep(step, totalRows);
	}

	private int getTotalRowsCount() throws IOException, InvalidFormatException {
		return excelImportService.countDataRows(excelReader, dataSheetId);
	}

	/**
	 * Everything needed to locate the data sheet; the executor copies these references when it is
	 * constructed.
	 */
	public static class ExcelProperties {
		private XSSFReader excelReader;
		private String[] sharedStrings;
		private String dataSheetId;

		public ExcelProperties(XSSFReader excelReader, String[] sharedStrings, String dataSheetId) {
			this.excelReader = excelReader;
			this.sharedStrings = sharedStrings;
			this.dataSheetId = dataSheetId;
		}

		public XSSFReader getExcelReader() {
			return excelReader;
		}

		public String[] getSharedStrings() {
			return sharedStrings;
		}

		public String getDataSheetId() {
			return dataSheetId;
		}
	}
}
