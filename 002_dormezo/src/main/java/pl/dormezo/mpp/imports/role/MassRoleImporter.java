/*
 * Supplies the save, validation and progress hooks that AbstractMassRolesImport declares. Roles
 * and rights are persisted through the two services, and each outcome is recorded in the inherited
 * importStatus. Each save hook skips a record whose code is blank and adds an error status quoting
 * the row number instead of calling a service. incorrectFileFormat accepts a workbook only when
 * its first sheet's name and first cell match the configured role sheet texts. Progress messages
 * go to an optional ProgressListener that is set after construction, and they are dropped while
 * none is set.
 */
package pl.dormezo.mpp.imports.role;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.AbstractMassRolesImport;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.utils.Messages;

public class MassRoleImporter extends AbstractMassRolesImport implements MassImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MassRoleImporter.class);
    private SystemRoleManagementService roleService;
    private SystemRightService rightService;

    /**
     * Stays null until setProgressListener is called, and both status methods check for null, so
     * an import can run without a listener.
     */
    private ProgressListener progressListener;

    public MassRoleImporter(String uploadedFilename, SystemRoleManagementService roleService, SystemRightService rightService, ImportResultHandler handler) {
        super(uploadedFilename, handler);
        this.roleService = roleService;
        this.rightService = rightService;
    }

    @Override
    protected void saveRole(SystemRole role, int row) {
        // StringUtils.isBlank treats null, empty and whitespace-only codes alike. Such a role gets
        // an error status with the row number and is never passed to roleService.
        if (StringUtils.isBlank(role.getCode())) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rolesSheet"), "", Messages.message("settings.roles.import.roleCodeEmpty", row), ImportStatus.FileImportStatus.Phase.IMPORT));
            return;
        }
        roleService.importRole(role);
        // A success entry uses the role code as the identifier of the imported object.
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rolesSheet"), role.getCode(), true, ImportStatus.FileImportStatus.Phase.IMPORT));
    }

    @Override
    protected void saveRight(SystemRightDto right, int row) {
        if (StringUtils.isBlank(right.getCode())) {

            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rightSheet"), "", Messages.message("settings.roles.import.rightCodeEmpty", row), ImportStatus.FileImportStatus.Phase.IMPORT));
            return;
        }
        // This call has no try/catch, so anything importRight throws leaves this method.
        rightService.importRight(right);
        importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rightSheet"), right.getCode(), true, ImportStatus.FileImportStatus.Phase.IMPORT));
    }

    @Override
    protected void saveRoleRight(String roleCode, String rightCode, int row) {
        // The role code is checked before the right code, so a row with both blank reports only
        // the role error.
        if (StringUtils.isBlank(roleCode)) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rolesRightSheet"), "", Messages.message("settings.roles.import.roleCodeEmpty", row), ImportStatus.FileImportStatus.Phase.IMPORT));
            return;
        }
        if (StringUtils.isBlank(rightCode)) {
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rolesRightSheet"), "", Messages.message("settings.roles.import.rightCodeEmpty", row), ImportStatus.FileImportStatus.Phase.IMPORT));
            return;
        }
        // An ImportException here becomes a failed status for this one pair, and the method
        // returns normally instead of aborting the import.
        try {
            roleService.importRoleRight(roleCode, rightCode);
            // The identifier joins the two codes with a dash, so role "ADMIN" and right "EDIT"
            // give "ADMIN-EDIT".
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rolesRightSheet"), roleCode + '-' + rightCode, true, ImportStatus.FileImportStatus.Phase.IMPORT));
        } catch (ImportException e) {
            LOGGER.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(Messages.message("settings.roles.export.rolesRightSheet"), roleCode + '-' + rightCode, e.getMessage(), ImportStatus.FileImportStatus.Phase.IMPORT));
        }
    }

    /**
     * A true result means the file is rejected, and a VALIDATION-phase error status is added under
     * the file's base name before returning.
     */
    @Override
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        try {
            XSSFWorkbook workbook = new XSSFWorkbook(stream);
            DataFormatter formatter = new DataFormatter();

            // Only the first sheet and its first row are inspected. An empty sheet is reported
            // as an incorrect file format.
            XSSFSheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();
            Row row = rowIterator.hasNext() ? rowIterator.next() : null;
            workbook.close();
            if (row == null || invalidFormat(formatter, sheet, row)) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.incorrectFileFormat"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
                return true;
            }
            return false;
        } catch (IOException e) {
            LOGGER.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename), Messages.message("import.fileError"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            return true;
        }
    }

    /**
     * Fails when the sheet name is not among the texts for the rolesSheet key, or when the
     * formatted first cell is not among the texts for its code key.
     */
    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {
        return !Messages.multiMessage("settings.roles.export.rolesSheet").contains(sheet.getSheetName()) ||
               !Messages.multiMessage("settings.roles.export.rolesSheet.code").contains(formatter.formatCellValue(row.getCell(0)));
    }


    /**
     * Passes the name and count to the listener unchanged.
     */
    @Override
    protected void updateStatus(final String name, int count) {
        if (progressListener != null) {
            progressListener.nextFile(name, count);
        }
    }

    /**
     * The message is built from the file name with its path removed by FilenameUtils.getName, plus
     * the active file index and the entry count.
     */
    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, final String filename) {
        if (progressListener != null) {
            progressListener.nextFile(Messages.message("import.validationStatus",
                                                       FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Returning false signals that no per-step progress is reported, which matches
     * setDetailProgressListener ignoring its argument.
     */
    @Override
    public boolean isDetailProgressActive() {
        return false;
    }

    /**
     * The given listener is discarded and not stored.
     */
    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {

    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    /**
     * Returns a message key, not translated text.
     */
    @Override
    public String getObjectHeader() {
        return "settings.roles.import.object.header";
    }

}
