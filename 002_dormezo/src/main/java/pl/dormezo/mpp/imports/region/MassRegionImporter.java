/*
 * Runs a bulk region import from uploaded workbooks. Each file or zip entry is first
 * format-checked with RegionExcelValidator, then streamed through RegionExcelReader, whose
 * callbacks land in the inner MassRegionProcessor. That processor checks write rights, saves
 * regions, versions and schedules through RegionService, and records per-row statuses in the
 * importStatus shared with AbstractMassImporter. One reader and one pair of override flags serve
 * every file. An interrupted importStatus stops further rows and files, and a missing-rights
 * exception ends reading of the current workbook.
 */
package pl.dormezo.mpp.imports.region;

import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalInt;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exception.rights.MissingProfileRightsException;
import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.utils.Messages;

public class MassRegionImporter extends AbstractMassImporter implements MassImporter {

    private static final Logger log = LoggerFactory.getLogger(MassRegionImporter.class);

    /**
     * Used as the log message for every error this class logs.
     */
    private static final String ERROR_MSG_PREFIX = "region imports";

    /**
     * Stays null until setProgressListener is called, hence the null checks in the status updates.
     */
    private ProgressListener progressListener;

    private final RegionService regionService;
    private final AccessByProfileService accessService;
    private final RegionExcelReader reader;
    /**
     * This flag and overrideVersions are handed unchanged to RegionService's importRegion and
     * importRegionVersion calls.
     */
    private final boolean overrideRegions;
    private final boolean overrideVersions;

    /**
     * Immutable bundle of importer settings, built only through the two static factories because
     * the constructor is private.
     */
    public static class Configuration {

        private final String uploadedFilename;
        private final RegionExcelReader reader;
        private final ImportResultHandler handler;
        private final boolean overrideRegions;
        private final boolean overrideVersions;

        public static Configuration createConfiguration(String uploadedFilename, RegionExcelReader reader,
                                                        ImportResultHandler handler, boolean overrideRegions, boolean overrideVersions) {
            return new Configuration(uploadedFilename, reader, handler, overrideRegions, overrideVersions);
        }

        /**
         * Preset that turns on both override flags.
         */
        public static Configuration createOverrideConfiguration(String uploadedFilename, RegionExcelReader reader, ImportResultHandler handler) {
            return createConfiguration(uploadedFilename, reader, handler, true, true);
        }

        public String getUploadedFilename() {
            return uploadedFilename;
        }

        public RegionExcelReader getReader() {
            return reader;
        }

        public ImportResultHandler getHandler() {
            return handler;
        }

        public boolean isOverrideRegions() {
            return overrideRegions;
        }

        public boolean isOverrideVersions() {
            return overrideVersions;
        }

        private Configuration(String uploadedFilename, RegionExcelReader reader,
                              ImportResultHandler handler, boolean overrideRegions, boolean overrideVersions) {
            this.uploadedFilename = uploadedFilename;
            this.reader = reader;
            this.handler = handler;
            this.overrideRegions = overrideRegions;
            this.overrideVersions = overrideVersions;
        }
    }

    public MassRegionImporter(Configuration configuration, RegionService regionService, AccessByProfileService accessService) {
        // The GLOBAL validation level is fixed for this importer; the reader and both flags are
        // copied out of the configuration once.
        super(configuration.getUploadedFilename(), configuration.getHandler(), AbstractImporter.ValidationLevel.GLOBAL);
        this.reader = configuration.getReader();
        this.overrideRegions = configuration.isOverrideRegions();
        this.overrideVersions = configuration.isOverrideVersions();
        this.regionService = regionService;
        this.accessService = accessService;
    }

    /**
     * Zip entries and plain files go through the same importData path.
     */
    @Override
    protected void importActionZipEntry(InputStream stream, String fileName) throws IOException, MissingProfileRightsException {
        importData(stream, fileName);
    }

    @Override
    protected void importAction(InputStream stream, String fileName) throws IOException, MissingProfileRightsException {
        importData(stream, fileName);
    }

    private void importData(InputStream stream, String fileName) throws IOException, MissingProfileRightsException {
        // Skips the whole file once the shared import status is interrupted; the reader also polls
        // that status row by row.
        if (!importStatus.isInterrupted()) {
            // A new processor is made per file so row statuses carry this file's name, while the
            // reader and its saved id maps are shared across files.
            reader.loadData(stream, new MassRegionProcessor(fileName));
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Only file-level progress is reported; the detail listener is ignored.
     */
    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
        // empty
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "region.import.result.position";
    }

    /**
     * Returns true when the file must be rejected. Try-with-resources closes the stream on every
     * path, so callers cannot read it again afterwards.
     */
    @Override
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        RegionExcelValidator validator = new RegionExcelValidator();
        try (InputStream xlsInputStream = stream) {
            if (validator.isFileCorrect(xlsInputStream)) {
                return false;
            }
            // Reached when the validator rejects the content: records a VALIDATION-phase error for
            // the base file name, then falls through to return true.
            importStatus.addFileStatus(
                    new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.incorrectFileFormat"), false,
                            ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
        } catch (IOException e) {
            // A read failure also counts as an incorrect format, but with a different message.
            log.error(ERROR_MSG_PREFIX, e);
            importStatus.addFileStatus(
                    new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.fileError"), false,
                            ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
        }
        return true;
    }

    @Override
    protected void updateStatus(String name, int count) {
        if (progressListener != null)
            progressListener.nextFile(name, count);
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        // The message receives the base file name, then the active file position and the entry
        // count.
        if (progressListener != null) {
            progressListener.nextFile(
                    Messages.message("import.validationStatus", FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    /**
     * Non-static inner class, so each callback reaches the importer's services, override flags and
     * importStatus directly.
     */
    private class MassRegionProcessor implements RegionExcelProcessor {

        private String fileName;

        private MassRegionProcessor(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public int processRegionAndGetId(RegionDto regionDto, String xlsSheetName, int xlsRowNumber)
                throws MissingProfileRightsException {
            // Rights are checked before any save. This exception is the only one RegionExcelReader
            // rethrows, so it ends processing of the current workbook instead of becoming a row
            // failure.
            if (!accessService.containsImportAndWriteRights(regionDto.getProfileCode())) {
                throw new MissingProfileRightsException(regionDto.getProfileCode(), MissingProfileRightsException.ProfileRight.WRITE);
            }
            int regionId = regionService.importRegion(regionDto, overrideRegions);
            // A success status is recorded only after importRegion returns; if importRegion
            // throws, the reader reports the row through onFailure instead.
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(fileName), getRowId(xlsSheetName, xlsRowNumber),
                    true, ImportStatus.FileImportStatus.Phase.IMPORT));
            return regionId;
        }

        @Override
        public OptionalInt processVersionAndGetId(RegionVersionDto versionDto, String xlsSheetName, int xlsRowNumber) {
            // importRegionVersion may return null. The row is still marked successful, but the
            // empty result keeps the reader from registering a version id, so schedule rows for
            // that version fail with MISSING_VERSION.
            Integer versionId = regionService.importRegionVersion(versionDto, overrideVersions);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(fileName), getRowId(xlsSheetName, xlsRowNumber),
                    true, ImportStatus.FileImportStatus.Phase.IMPORT));
            return versionId == null ? OptionalInt.empty() : OptionalInt.of(versionId);
        }

        @Override
        public void processSchedule(RegionVersionScheduleDto scheduleDto, String xlsSheetName, int xlsRowNumber) {
            // Same pattern as regions: save first, then record success. Exceptions reach onFailure
            // as EXCEPTION through the reader.
            regionService.saveSchedule(scheduleDto);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(fileName), getRowId(xlsSheetName, xlsRowNumber),
                    true, ImportStatus.FileImportStatus.Phase.IMPORT));
        }

        @Override
        public void onFailure(String xlsSheetName, int xlsRowNumber, RegionExcelReader.RegionReaderErrorType errorType, Exception exception) {
            final String rowId = getRowId(xlsSheetName, xlsRowNumber);
            final String baseFileName = FilenameUtils.getName(fileName);
            // Only EXCEPTION and INCORRECT_SCHEDULE_DATE are logged with their exception. The
            // missing-reference cases arrive with null and only record a message carrying the
            // 1-based row number.
            switch (errorType) {
                case EXCEPTION:
                    log.error(ERROR_MSG_PREFIX, exception);
                    // The exception's own message becomes the row's error text.
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(baseFileName, rowId,
                            exception.getMessage(), ImportStatus.FileImportStatus.Phase.IMPORT));
                    break;
                case MISSING_REGION:
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(baseFileName, rowId,
                            Messages.message("region.import.noRegionError", xlsRowNumber),
                            ImportStatus.FileImportStatus.Phase.IMPORT));
                    break;
                case MISSING_VERSION:
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(baseFileName, rowId,
                            Messages.message("region.import.noRegionVersionError", xlsRowNumber),
                            ImportStatus.FileImportStatus.Phase.IMPORT));
                    break;
                case INCORRECT_SCHEDULE_DATE:
                    log.error(ERROR_MSG_PREFIX, exception);
                    importStatus.addFileStatus(new ImportStatus.FileImportStatus(baseFileName, rowId,
                            Messages.message("region.import.incorrectDate", xlsRowNumber),
                            ImportStatus.FileImportStatus.Phase.IMPORT));
                    break;
                // Every constant of RegionReaderErrorType has a case above, so this branch is not
                // reached with the enum as shown.
                default:
                    throw new UnsupportedOperationException("Support for error type " + errorType + " has not been implemented");
            }
        }

        @Override
        public boolean isInterrupted() {
            // Delegates to the shared status so the reader stops between rows and sheets once the
            // import is interrupted.
            return importStatus.isInterrupted();
        }

        /**
         * For example, sheet "Regions" and row 7 give "Regions - 7".
         */
        private String getRowId(String sheetName, int rowNo) {
            return sheetName + " - " + rowNo;
        }
    }
}
