/*
 * Row callback shared by the CSV and Excel executors. It validates each incoming row against the
 * parameter definition and records the outcomes in a shared ParameterEntryImportResult. Valid rows
 * go into a buffer owned by the caller, which the handler imports every 2000 entries. Each row is
 * resized to the level count, validated cell by cell, trimmed and buffered. The caller must import
 * whatever is left in the buffer after the last row.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ExcelRowHandler;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.ParameterEntryValidator;

class ImportParameterEntryRowHandlerImpl implements ExcelRowHandler {
	private static final int BUFFER_SIZE = 2000;
	private final ParameterExcelImportService excelImportService;
	private final List<ParameterEntry> buffer;
	private final ParameterDto param;
	private final ParameterEntryImportResult entryImportResult;
	private final ParameterEntryValidator validator;
	private IntegerProgressListener listener;
	private int expectedColCount;
	private int totalRowCount;
	/**
	 * Zero-based index of the row being handled. It advances for every row, skipped or not, and is
	 * the number used in error entries and progress reports.
	 */
	private int currentRow;

	ImportParameterEntryRowHandlerImpl(EntriesConfiguration entriesConfiguration, ParameterDto param,
									   ParameterEntryImportResult importResult,
									   ParameterExcelImportService excelImportService) {
		this.buffer = entriesConfiguration.buffer;
		this.totalRowCount = entriesConfiguration.totalRows;
		this.param = param;
		this.expectedColCount = param.getLevelCount();
		this.entryImportResult = importResult;
		this.excelImportService = excelImportService;
		this.validator = new ParameterEntryValidator(param);
	}

	/**
	 * Must be called before a batch fills, because the batch import reports progress through this
	 * listener.
	 */
	ImportParameterEntryRowHandlerImpl withListener(IntegerProgressListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onRow(String[] row) {
		int filledRow = EntryHelper.rightTrimLength(row, expectedColCount);
		// Pads short rows with nulls and cuts longer rows down to the level count. With 3 levels,
		// [a,b] becomes [a,b,null]. A zero-length row is skipped.
		if (filledRow > 0 && row.length != expectedColCount) {
			// resize array to expected column count
			row = Arrays.copyOf(row, expectedColCount);
		}
		// Rows whose cells are all null or empty are skipped with no error and no result, but
		// still advance currentRow.
		if (filledRow > 0 && !isEmpty(row)) {
			try {
				// At this point the row has exactly the level count, so cells past it are never
				// validated.
				for (int i = 0; i < row.length; ++i) {
					validator.isValidType(row[i], i);
					// Non-cacheable parameters get an extra per-cell check. Each failing cell adds
					// another error for the same row, and any of them keeps the row out of the
					// buffer.
					if (!param.isCacheable() && !validator.isValidNonMemoryIndexAttribute(row[i], i)) {
						entryImportResult.addError(currentRow,
								Messages.message("parametrization.parameters.import.error.nonMemory.illegalDontCareSymbolCellValue",
										currentRow));
					}
				}
			} catch (Exception e) {
				// An exception from either check stops the remaining cells of the row from being
				// checked and is recorded as one error prefixed with the row label.
				entryImportResult.addError(currentRow, Messages.message("common.row", currentRow) + ": " + e.getMessage());
			}
			// Only rows with no error recorded under currentRow are buffered and counted as
			// imported; this works because currentRow is never reused for a later row.
			if (!entryImportResult.containsErrors(currentRow)) {
				String[] trimmedEntries = EntryHelper.trimEntryValues(row);
				buffer.add(new ParameterEntry(trimmedEntries));
				entryImportResult.addPositiveImportResult();
				// With 2001 valid rows, the first 2000 are imported here and one is left for the
				// caller.
				if (buffer.size() >= BUFFER_SIZE) {
					importEntriesFromBuffer();
				}
			}
		}
		++currentRow;
	}

	private boolean isEmpty(String[] row) {
		for (String cell : row) {
			if (!StringUtils.isEmpty(cell)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Progress is reported before the import, using the zero-based current row: if every row is
	 * valid, the first batch reports 1999. Clearing afterwards lets the same caller-owned list
	 * collect the next batch.
	 */
	private void importEntriesFromBuffer() {
		listener.nextStep(currentRow, totalRowCount);
		excelImportService.importEntries(param, buffer);
		buffer.clear();
	}

	/**
	 * Pairs the caller's buffer with the total row count. The handler keeps this same list
	 * instance, so the caller can see what is left after the last row.
	 */
	static class EntriesConfiguration {
		List<ParameterEntry> buffer;
		int totalRows;

		EntriesConfiguration(List<ParameterEntry> buffer, int totalRows) {
			this.buffer = buffer;
			this.totalRows = totalRows;
		}

		public List<ParameterEntry> getBuffer() {
			return buffer;
		}

		public int getTotalRows() {
			return totalRows;
		}
	}
}
