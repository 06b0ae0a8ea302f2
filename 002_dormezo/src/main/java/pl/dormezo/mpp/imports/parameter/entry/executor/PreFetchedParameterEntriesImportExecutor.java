/*
 * Walks the rows in order, fits each one to the level count, validates it and buffers the valid
 * ones. Full buffers are written through ImportHelper, and the progress listener is advanced after
 * each write. getResult returns the result of the last importEntries call and is null before the
 * first. getEntriesDigest does not depend on the import and hashes the rows exactly as given.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.ParameterEntryValidator;

/**
 * Imports entries that were already read (one String[] of level values per row), through
 * {@link ImportHelper}. Rows get the same treatment as rows of a sheet or CSV file: they are cut or
 * padded to the level count, blank rows are skipped, each cell is checked against its level type,
 * and valid rows are written in batches.
 */
public class PreFetchedParameterEntriesImportExecutor implements ImportParameterEntriesExecutor {
	private static final Logger log = LoggerFactory.getLogger(ImportParameterEntriesExecutor.class);
	/**
	 * Number of valid rows passed to ImportHelper in one call.
	 */
	private static final int BUFFER_SIZE = 2000;

	private final ImportHelper importHelper;
	private final Collection<String[]> entries;
	private final IntegerProgressListener listener;
	private ParameterEntryImportResult entryImportResult;

	public PreFetchedParameterEntriesImportExecutor(ImportHelper importHelper, Collection<String[]> entries,
													IntegerProgressListener listener) {
		this.importHelper = importHelper;
		this.entries = entries;
		this.listener = listener;
	}

	@Override
	public ParameterEntryImportResult getResult() {
		return entryImportResult;
	}

	@Override
	public String getEntriesDigest() {
		// Hashes the raw rows, not the fitted or trimmed ones, and combines the row digests in
		// iteration order.
		List<String> shaStore = new ArrayList<>(entries.size());
		for (String[] row : entries) {
			shaStore.add(ParamSha1Helper.getRowSha1(row));
		}
		return ParamSha1Helper.getMatrixSha1(shaStore);
	}

	@Override
	public void importEntries(int pid) {
		int totalRows = entries.size();
		// The total counts every row, blank and invalid ones included.
		entryImportResult = new ParameterEntryImportResult(totalRows);
		try {
			ParameterDto def = importHelper.getParameterDefinition(pid);
			ParameterEntryValidator validator = new ParameterEntryValidator(def);
			int levelCount = def.getLevelCount();
			List<ParameterEntry> buffer = new ArrayList<>();
			// Index in the collection, 0 for the first row. It advances for skipped and invalid
			// rows too, so row errors point at the row's position.
			int rowNumber = 0;
			for (String[] row : entries) {
				String[] cells = fitToLevels(row, levelCount);
				if (cells != null && isValid(cells, rowNumber, def, validator)) {
					buffer.add(new ParameterEntry(EntryHelper.trimEntryValues(cells)));
					// Counted when buffered, before its batch is written.
					entryImportResult.addPositiveImportResult();
					if (buffer.size() >= BUFFER_SIZE) {
						// Progress reports the index of the row that filled the batch. With 4500
						// rows, all valid, batches of 2000 go out at indexes 1999 and 3999, and
						// the last 500 go out below with progress 4500 of 4500.
						flush(def, buffer, rowNumber, totalRows);
					}
				}
				rowNumber++;
			}
			if (!buffer.isEmpty()) {
				flush(def, buffer, totalRows, totalRows);
			}
		} catch (RuntimeException e) {
			log.error("", e);
			// A runtime failure replaces the whole result with one ERROR, dropping counts and row
			// errors. Batches already handed to ImportHelper are not undone here.
			entryImportResult = new ParameterEntryImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}

	/**
	 * Null for a row without any value; otherwise the row padded with nulls, or cut, to the level
	 * count. With 3 levels, [a,b] becomes [a,b,null].
	 */
	private String[] fitToLevels(String[] row, int levelCount) {
		int filled = EntryHelper.rightTrimLength(row, levelCount);
		// The emptiness check covers the whole row, cells past the level count included. A row of
		// only null or empty cells is skipped without an error.
		if (filled == 0 || Arrays.stream(row).allMatch(StringUtils::isEmpty)) {
			return null;
		}
		// A row of the right length is returned as the caller's own array, not a copy. With 2
		// levels, [a,b,c] becomes [a,b].
		return row.length == levelCount ? row : Arrays.copyOf(row, levelCount);
	}

	private boolean isValid(String[] cells, int rowNumber, ParameterDto def, ParameterEntryValidator validator) {
		try {
			// An exception from the validator stops checking the rest of the row and is recorded
			// once, prefixed with the row text.
			for (int i = 0; i < cells.length; ++i) {
				validator.isValidType(cells[i], i);
				// The check on the don't-care symbol applies only to non-cacheable parameters.
				// Each failing cell adds its own error for the row.
				if (!def.isCacheable() && !validator.isValidNonMemoryIndexAttribute(cells[i], i)) {
					entryImportResult.addError(rowNumber,
							Messages.message("parametrization.parameters.import.error.nonMemory.illegalDontCareSymbolCellValue", rowNumber));
				}
			}
		} catch (Exception e) {
			entryImportResult.addError(rowNumber, Messages.message("common.row", rowNumber) + ": " + e.getMessage());
		}
		// The row passes only if no error is recorded under its number.
		return !entryImportResult.containsErrors(rowNumber);
	}

	private void flush(ParameterDto def, List<ParameterEntry> buffer, int current, int totalRows) {
		importHelper.importEntries(def, buffer);
		// Cleared after writing, so the same list is refilled for the next batch.
		buffer.clear();
		listener.nextStep(current, totalRows);
	}
}
