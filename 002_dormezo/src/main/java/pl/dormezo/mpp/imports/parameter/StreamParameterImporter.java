/*
 * Imports one parameter from an xlsx stream. The stream is copied into a fresh work directory and
 * opened read-only with POI's XSSFReader. The configuration and data sheets are located, the
 * parameter definition is read from the configuration sheet, and it is passed to
 * ParameterImportFacade with an executor that streams the data sheet. The outcome becomes a
 * FileImportStatus in the shared ImportStatus. resolveImportResult maps facade results, while each
 * caught exception type maps to an error message through addFault. With breakIfError set, failures
 * are also rethrown as ImportException. The work directory is removed in every case.
 */
package pl.dormezo.mpp.imports.parameter;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Phase;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Status;
import pl.dormezo.mpp.imports.exception.UnsupportedExcelCellTypeException;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.ExcelEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class StreamParameterImporter {
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamParameterImporter.class);

	private final ParameterImportFacade parameterImportFacade;

	private final IntegerProgressListener detailProgressListener;
	private final ImportStatus importStatus;
	private final ParameterExcelImportService excelImportService;

	/**
	 * Filenames that already have a fault recorded. The set belongs to the instance and grows
	 * across importData calls, so a filename is faulted at most once per importer.
	 */
	private final Set<String> failedXlsxNames = new HashSet<>();

	/**
	 * False unless the five-argument constructor is given true; when false, failures are only
	 * recorded and importData returns normally.
	 */
	private boolean breakIfError = false;

	public StreamParameterImporter(ParameterImportFacade parameterImportFacade, ParameterExcelImportService excelImportService, IntegerProgressListener detailProgressListener, ImportStatus importStatus) {
		this(parameterImportFacade, excelImportService, detailProgressListener, importStatus, false);
	}

	public StreamParameterImporter(ParameterImportFacade parameterImportFacade, ParameterExcelImportService excelImportService, IntegerProgressListener detailProgressListener, ImportStatus importStatus, boolean breakIfError) {
		this.parameterImportFacade = parameterImportFacade;
		this.excelImportService = excelImportService;
		this.detailProgressListener = detailProgressListener;
		this.importStatus = importStatus;
		this.breakIfError = breakIfError;
	}

	public void importData(InputStream stream, String filename) {
		final String tmpDir = WorkDirUtils.createNewWorkDirectory();
		// getName drops any directory part of the uploaded name. The result is appended directly,
		// so the work-directory path must already end with a separator.
		final String tmpFileName = tmpDir + FilenameUtils.getName(filename);

		// A copy failure is reported (or rethrown) inside this call. If execution continues, any
		// later failure for the same file adds no second status, because addFault records each
		// filename once.
		copyStreamToFile(stream, filename, tmpFileName);

		// The package is opened read-only, and try-with-resources closes it before the finally
		// block deletes the directory.
		try (OPCPackage pkg = OPCPackage.open(tmpFileName, PackageAccess.READ)) {
			XSSFReader reader = new XSSFReader(pkg);

			Map<String, String> sheetsNameAndId = getSheetsNameWithId(reader);

			// Both keys return lists of alternative sheet names paired by index. Example: config
			// names [A, B] and data names [X, Y], with only B in the workbook, give index 1, so
			// the data sheet is looked up as Y.
			List<String> configNames = Messages.multiMessage("parametrization.parameters.excel.configurationSheet");
			List<String> dataNames = Messages.multiMessage("parametrization.parameters.excel.dataSheet");

			int index = getIndex(configNames, sheetsNameAndId);

			String configSheetId = index == -1 ? null : sheetsNameAndId.get(configNames.get(index));
			String dataSheetId = index == -1 ? null : sheetsNameAndId.get(dataNames.get(index));

			// When no configuration name matched, both ids are null, but only the configuration
			// fault is recorded, since addFault ignores the second fault for the same file.
			if (incorrectFormat(filename, configSheetId, dataSheetId)) {
				return;
			}
			// An interrupted import returns here without adding any status for this file.
			if (importStatus.isInterrupted()) {
				return;
			}

			// The shared-strings table is read once and shared by the configuration reader and the
			// data-sheet executor.
			final String[] sst = getSharedStrings(reader);
			ParameterDto pDto = getParameterDefinition(reader, sst, configSheetId);
			ParameterImportResult importResult = parameterImportFacade.importParameter(new EntriesFetchExecutorImportConfiguration(createExcelEntriesExecutor(reader, dataSheetId, sst), pDto));
			resolveImportResult(filename, pDto.getCode(), importResult);
		} catch (InvalidFormatException ex) {
			LOGGER.error("", ex);
			addFault(filename, ex, Messages.message("parametrization.parameters.import.error.incorrectXlsxFileFormat"), Phase.IMPORT, Status.ERROR);
			if (breakIfError) {
				throw new ImportException(Messages.message("parametrization.parameters.import.error.incorrectXlsxFileFormat"));
			}
		} catch (ImportException | UnsupportedExcelCellTypeException ex) {
			LOGGER.error("", ex);
			// The cause, when present, is stored as the fault's throwable, while the outer
			// exception's message is what the user sees.
			addFault(filename, ex.getCause() != null ? ex.getCause() : ex, ex.getMessage(), Phase.IMPORT, Status.ERROR);
			if (breakIfError) {
				throw new ImportException(ex.getMessage());
			}
		} catch (IOException ex) {
			catchInputOutPutError(ex, filename);
		} catch (OpenXML4JException ex) {
			LOGGER.error("", ex);
			StringBuilder sb = new StringBuilder();
			// The message starts with the row currently recorded in importStatus, followed by a
			// generic unknown-error text.
			sb.append(Messages.message("common.row", importStatus.getCurrentFileRow())).append(",").append(Messages.message("parametrization.parameters.import.error.unknownError"));
			addFault(filename, ex, sb.toString(), Phase.IMPORT, Status.ERROR);
			if (breakIfError) {
				throw new ImportException(sb.toString());
			}
		} catch (Exception ex) {
			LOGGER.error("", ex);
			String msg = buildImportDataGenericExceptionMessage(ex);
			addFault(filename, ex.getCause() != null ? ex.getCause() : ex, msg, Phase.IMPORT, Status.ERROR);
			if (breakIfError) {
				throw new ImportException(msg);
			}
		} finally {
			// Runs even when an ImportException is rethrown, so the temporary copy never outlives
			// the call.
			WorkDirUtils.removeWorkDirectory(tmpDir);
		}
	}

	private void copyStreamToFile(InputStream stream, String filename, String tmpFileName) {
		try {
			FileUtils.copyInputStreamToFile(stream, new File(tmpFileName));
		} catch (IOException ex) {
			catchInputOutPutError(ex, filename);
		}
	}

	private Map<String, String> getSheetsNameWithId(XSSFReader reader) throws IOException, InvalidFormatException {
		return excelImportService.getSheetsNameWithId(reader);
	}

	private String[] getSharedStrings(XSSFReader reader) throws IOException, InvalidFormatException {
		return excelImportService.getSharedStrings(reader);
	}

	private ParameterDto getParameterDefinition(XSSFReader reader, String[] sharedStrings, String configSheetId) throws IOException, InvalidFormatException {
		return excelImportService.importConfiguration(reader, configSheetId, sharedStrings);
	}

	private ExcelEntriesImportExecutor createExcelEntriesExecutor(XSSFReader reader, String dataSheetId, String[] sst) {
		return new ExcelEntriesImportExecutor(new ExcelEntriesImportExecutor.ExcelProperties(reader, sst, dataSheetId), detailProgressListener, excelImportService);
	}

	private void resolveImportResult(String filename, String paramCode, ParameterImportResult importResult) {
		String name = FilenameUtils.getName(filename);
		// OK and SKIP use the factory statuses. WARNING and ERROR join all error messages with the
		// platform line separator and differ only in the boolean flag and Status. Any other value
		// throws IllegalArgumentException.
		switch (importResult.getImportStatus()) {
			case OK:
				importStatus.addFileStatus(FileImportStatus.createDone(name, paramCode));
				break;
			case SKIP:
				importStatus.addFileStatus(FileImportStatus.createSkipped(name, paramCode, importResult.getMessage()));
				break;
			case WARNING:
				importStatus.addFileStatus(new FileImportStatus(name, importResult.getErrorMessages(System.lineSeparator()),
						true, Phase.IMPORT, Status.WARNING).withCode(paramCode));
				break;
			case ERROR:
				importStatus.addFileStatus(new FileImportStatus(name, importResult.getErrorMessages(System.lineSeparator()),
						false, Phase.IMPORT, Status.ERROR).withCode(paramCode));
				break;
			default:
				throw new IllegalArgumentException("unknown status:" + importResult.getImportStatus());

		}
	}

	/**
	 * Example: an exception with a blank message whose root cause says "bad value" yields the row
	 * text followed by ", bad value". If both messages are null, only the row text is returned.
	 */
	private String buildImportDataGenericExceptionMessage(Exception ex) {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.message("common.row", importStatus.getCurrentFileRow()));
		String msg = ex.getMessage();
		if (StringUtils.isBlank(msg)) {
			msg = Throwables.getRootCause(ex).getMessage();
		}
		if (msg != null) {
			sb.append(", ").append(msg);
		}
		return sb.toString();
	}

	/**
	 * Returns the index of the first configuration-sheet name present in the workbook, or -1 when
	 * none matches.
	 */
	private int getIndex(List<String> configNames, Map<String, String> sheetsNameAndId) {
		for (int i = 0; i < configNames.size(); i++) {
			if (sheetsNameAndId.get(configNames.get(i)) != null) {
				return i;
			}
		}
		return -1;
	}

	private void addFault(String filename, Throwable ex, String faultInfo, Phase phase, Status status) {
		// Set.add returns false for a filename already seen, so only the first fault per file is
		// stored. The key is the full filename, while the status shows only its base name.
		if (failedXlsxNames.add(filename)) {
			FileImportStatus fileStatus = new FileImportStatus(FilenameUtils.getName(filename), ex, faultInfo, phase, status);
			importStatus.addFileStatus(fileStatus);
		}
	}

	/**
	 * Both sheets are always checked and the method returns true if either is missing. These
	 * faults use the VALIDATION phase, while exception faults use IMPORT.
	 */
	private boolean incorrectFormat(String filename, String configSheetId, String dataSheetId) {
		boolean result = false;
		if (configSheetId == null) {
			addFault(filename, null, Messages.message("parametrization.parameters.import.error.canNotFindConfigurationSheet"), Phase.VALIDATION, Status.ERROR);
			result = true;
		}
		if (dataSheetId == null) {
			addFault(filename, null, Messages.message("parametrization.parameters.import.canNotFindDataSheet"), Phase.VALIDATION, Status.ERROR);
			result = true;
		}
		return result;
	}

	/**
	 * Shared by the stream copy and the open/read path; it rethrows only when breakIfError is set.
	 */
	private void catchInputOutPutError(IOException ex, String filename) {
		LOGGER.error("", ex);
		addFault(filename, ex, Messages.message("parametrization.parameters.import.error.inputOutputError"), Phase.IMPORT, Status.ERROR);
		if (breakIfError) {
			throw new ImportException(Messages.message("parametrization.parameters.import.error.inputOutputError"));
		}
	}

}
