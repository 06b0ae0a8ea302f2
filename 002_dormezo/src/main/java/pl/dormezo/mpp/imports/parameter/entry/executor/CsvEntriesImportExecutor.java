/*
 * Imports parameter entries from delimited text and computes a digest of that data. importEntries
 * first counts the lines of the file at fileName and creates the result with that total. It then
 * reads the supplied input stream line by line, splits each line on the literal delimiter, and
 * passes the cells to ImportParameterEntryRowHandlerImpl. The handler validates rows and imports
 * them in batches from a shared buffer; whatever is left in the buffer is imported at the end.
 * getEntriesDigest reads the file at fileName separately. getResult returns null until
 * importEntries has run.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.Messages;

public class CsvEntriesImportExecutor implements ImportParameterEntriesExecutor {
	private static Logger log = LoggerFactory.getLogger(ImportParameterEntriesExecutor.class);
	private final ParameterExcelImportService excelImportService;
	private final IntegerProgressListener listener;

	private final String fileName;
	private final String delimiter;
	private final InputStream fileInputStream;
	/**
	 * Replaced on each importEntries call. The row handler records errors and successes into the
	 * instance created there, and any failure replaces it with an error result.
	 */
	private ParameterEntryImportResult entryImportResult;

	public CsvEntriesImportExecutor(CsvProperties csvProperties, IntegerProgressListener listener,
									ParameterExcelImportService excelImportService) {
		this.excelImportService = excelImportService;
		this.listener = listener;
		this.fileName = csvProperties.fileName;
		this.delimiter = csvProperties.delimiter;
		this.fileInputStream = csvProperties.dataSheetInputStream;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return entryImportResult;
	}

	@Override
	public String getEntriesDigest() {
		return computeMatrixSha1();
	}

	/**
	 * Splits every line of the file the same way the import does and collects one row hash per
	 * line, in file order, for ParamSha1Helper to combine; a blank line still yields a one-cell
	 * row.
	 */
	private String computeMatrixSha1() {
		List<String> shaStore = new ArrayList<>();
		try (InputStream is = new FileInputStream(fileName);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
			String line = reader.readLine();
			while (line != null) {
				String[] cells = parseCells(line);
				shaStore.add(ParamSha1Helper.getRowSha1(cells));
				line = reader.readLine();
			}
		} catch (IOException e) {
			// The failure is rethrown as ImportException, so unlike importEntries,
			// getEntriesDigest passes the error on to its caller.
			log.error("", e);
			throw new ImportException(Messages.message("parametrization.parameters.import.error.invalidFile"));
		}

		return ParamSha1Helper.getMatrixSha1(shaStore);
	}

	@Override
	public void importEntries(int pid) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();
			// The total counts every line of the file, blank ones included, and sets both the
			// result size and the progress denominator.
			int totalRows = getTotalRowsCount(fileName);
			entryImportResult = new ParameterEntryImportResult(totalRows);

			ParameterDto def = excelImportService.getParameterDefinition(pid);
			List<ParameterEntry> buffer = new ArrayList<>();
			// The handler adds valid rows to buffer and imports it itself each time it reaches
			// 2000 entries, so afterwards the buffer holds only the remainder.
			processAndImportEntries(buffer, totalRows, def);

			// With 4500 valid lines the handler imports batches at 2000 and 4000 entries, and the
			// last 500 are imported here, with progress reported as 4500 of 4500.
			if (!buffer.isEmpty()) {
				importElementsFromBuffer(def, buffer, totalRows, totalRows);
			}
			watch.stop();
			log.debug("Parameters import time for pid={}: {} ms", pid, watch.getTotalTimeMillis());
		} catch (Exception e) {
			log.error("", e);
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}

	/**
	 * Counts lines of the file at the given path with Files.lines decoded as UTF-8; an IOException
	 * becomes an ImportException.
	 */
	private int getTotalRowsCount(String filename) {
		try (Stream<String> lines = Files.lines(Paths.get(filename), StandardCharsets.UTF_8)) {
			return ((int) lines.count());
		} catch (IOException e) {
			throw new ImportException(Messages.message("parametrization.parameters.import.invalidFile"));
		}
	}

	private void processAndImportEntries(List<ParameterEntry> buffer, int totalRows, ParameterDto def) {
		ImportParameterEntryRowHandlerImpl rowHandler =
				new ImportParameterEntryRowHandlerImpl(new ImportParameterEntryRowHandlerImpl.EntriesConfiguration(buffer,
						totalRows), def, entryImportResult, excelImportService).withListener(listener);
		// Closing the reader also closes the stream passed in through CsvProperties, so that
		// stream can be read by only one import.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, StandardCharsets.UTF_8))) {
			processLine(rowHandler, reader);
		} catch (IOException e) {
			log.error("", e);
			throw new ImportException(Messages.message("parametrization.parameters.import.error.invalidFile"));
		}
	}

	private void processLine(ImportParameterEntryRowHandlerImpl rowHandler, BufferedReader reader) throws IOException {
		String row = reader.readLine();
		String[] columns;
		while (row != null) {
			columns = parseCells(row);
			rowHandler.onRow(columns);
			row = reader.readLine();
		}
	}

	/**
	 * Pattern.quote makes the delimiter literal, so ";" or "|" needs no escaping. String.split
	 * drops trailing empty cells: with ";", "a;b;;" gives [a, b], which the row handler then pads
	 * with nulls.
	 */
	private String[] parseCells(String line) {
		return line.split(Pattern.quote(delimiter));
	}

	private void importElementsFromBuffer(ParameterDto def, List<ParameterEntry> buffer, int step, int totalRows) {
		excelImportService.importEntries(def, buffer);
		listener.nextStep(step, totalRows);
	}

	/**
	 * Inputs for one CSV import: the path used for counting and hashing, the cell delimiter, and
	 * the stream the entries are actually read from. Only the first two have getters.
	 */
	public static class CsvProperties {
		private final String fileName;
		private final String delimiter;
		private final InputStream dataSheetInputStream;

		public CsvProperties(String fileName, String delimiter, InputStream dataSheetInputStream) {
			this.fileName = fileName;
			this.delimiter = delimiter;
			this.dataSheetInputStream = dataSheetInputStream;
		}

		public String getFileName() {
			return fileName;
		}

		public String getDelimiter() {
			return delimiter;
		}
	}
}
