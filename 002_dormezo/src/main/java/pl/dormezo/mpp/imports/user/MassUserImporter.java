/*
 * Reads user rows from the first sheet of an XLSX workbook and feeds each one to a
 * UsersImportChain, which filters duplicates and then adds, updates or skips users.
 * incorrectFileFormat checks that the file opens, that the sheet name and the first header cell
 * match a localized value, and counts the data rows into total. importAction then turns each data
 * row into a SystemUser and calls processNext on the chain. After all rows it collects every
 * element's statuses and adds one summary. rowsCount, errorsCount and the chain are instance
 * state, so they add up over every file this importer handles.
 */
package pl.dormezo.mpp.imports.user;

import static pl.dormezo.mpp.utils.Messages.message;
import static pl.dormezo.mpp.utils.Messages.multiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Phase;
import pl.dormezo.mpp.imports.ImportStatus.FileImportStatus.Status;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.SecurityUtils;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

/**
 * Import u≈ºytkownik√≥w (zo masowego importu)
 * zawiera szeregu walidator√≥w, kt√≥re walidujƒÖ r√≥znƒÖ rzeczy,
 * wszystko opakowywane w instancjƒô {@link pl.dormezo.mpp.imports.user.UsersImportChain}
 */
public class MassUserImporter extends AbstractMassImporter implements MassImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MassUserImporter.class);

    /**
     * Stays null until setProgressListener is called; every progress method checks for null and
     * then does nothing.
     */
    private ProgressListener progressListener;

    private SystemRoleManagementService roleService;

    /**
     * Number of data rows below the header, set only by incorrectFileFormat and reported as the
     * total on each progress step.
     */
    private int total;

    /**
     * One chain per importer; its duplicate maps and consumed counts carry over from row to row,
     * so duplicates are found across the whole import.
     */
    private final UsersImportChain importChain;

    private String fileName;

    /**
     * errorsCount counts rows that failed to parse plus users whose chain processing threw;
     * rowsCount counts every data row read, failed or not.
     */
    private int errorsCount = 0;
    private int rowsCount = 0;

    public MassUserImporter(String uploadedFilename, UserManagementService userService,
                            SystemRoleManagementService roleService,
                            ImportResultHandler handler) {
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.GLOBAL);
        this.roleService = roleService;
        // The chain loads users from userService while it is built, so later rows are checked
        // against users as they were when this importer was created.
        this.importChain = new UsersImportChain(userService);
    }

    @Override
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        // Returns true only after recording an ERROR status for the file; false lets the import go
        // ahead.
        try {
            XSSFWorkbook wb = new XSSFWorkbook(stream);
            DataFormatter formatter = new DataFormatter();
            XSSFSheet sheet = wb.getSheetAt(0);

            Iterator<Row> rowIterator = sheet.iterator();

            // An empty sheet leaves row null, which is then rejected as an incorrect format.
            Row row = rowIterator.hasNext() ? rowIterator.next() : null;
            wb.close();

            // The first sheet's name and the text of its first cell must each match one of the
            // localized variants.
            if (row == null || invalidFormat(formatter, sheet, row)) {
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
                        message("import.incorrectFileFormat"), false,
                        Phase.VALIDATION, Status.ERROR));
                return true;
            }
            // Counts only rows after the header: a header plus five users gives total 5.
            total = 0;
            while (rowIterator.hasNext()) {
                total++;
                rowIterator.next();
            }
        } catch (IOException e) {
            // Reached when the stream cannot be read as an XLSX workbook; this is reported as a
            // file error, not a format error.
            LOGGER.error("", e);
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(FilenameUtils.getName(filename),
                    message("import.fileError"), false,
                    Phase.VALIDATION, Status.ERROR));
            return true;
        }
        return false;
    }

    @Override
    protected void importActionZipEntry(InputStream stream, String fileName) throws IOException {
        // Entries from a ZIP archive are imported exactly like single files.
        importAction(stream, fileName);
    }

    @Override
    protected void importAction(InputStream stream, String fileName) throws IOException {
        this.fileName = fileName;
        // Rows must all pass through the chain before statuses are collected, because the counts
        // and duplicate reports are built while processing.
        importData(stream);
        collectImportStatuses();
    }


    private void collectImportStatuses() {
        // Statuses come out grouped by chain element, in chain order.
        importStatus.addAll(importChain.getAllStatuses());

        final int totalRejected = importChain.getRejectedCount();
        final int totalErrors = errorsCount;

        // Example: 10 rows with 1 parse error, 2 rejected, 3 new, 2 modified and 2 unchanged. A
        // row that fails to parse never reaches the chain, so the five figures add up to
        // rowsCount.
        FileImportStatus summary = new FileImportStatus(message("settings.users.export.usersSheet"),
                message("settings.users.import.summary", rowsCount, totalErrors, totalRejected,
                        importChain.getNewUsersCount(), importChain.getModifiedUsersCount(),
                        importChain.getUnchangedUsersCount()), true, Phase.IMPORT, Status.INFO);
        importStatus.addFileStatus(summary);
    }

    @Override
    public void updateStatus(String name, int count) {
        // The count argument is not used; each step reports the name against the total found
        // during validation.
        if (progressListener != null) {
            progressListener.nextFile(name, total);
        }
    }

    @Override
    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            progressListener.nextFile(message("import.validationStatus",
                    FilenameUtils.getName(filename), activeFile, howManyEntries));
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        // Detail progress is off, so setDetailProgressListener ignores the listener it is given.
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "settings.users.import.object.header";
    }

    private boolean invalidFormat(DataFormatter formatter, XSSFSheet sheet, Row row) {

        // Either check failing marks the file as invalid: the sheet name, or the formatted first
        // cell of the header row, is not among the localized values.
        return !multiMessage("settings.users.export.usersSheet").contains(sheet.getSheetName()) ||
                !multiMessage("settings.users.export.columns.login").contains(formatter.formatCellValue(row.getCell(0)));
    }

    private void importData(InputStream stream) throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook(stream);
        DataFormatter formatter = new DataFormatter();

        XSSFSheet sheet = wb.getSheetAt(0);

        Iterator<Row> rowIterator = sheet.iterator();
        // Skips the header row, which incorrectFileFormat has already checked.
        rowIterator.next();
        while (rowIterator.hasNext()) {
            Row row = null;
            SystemUser user = null;
            String[] rowToSave = null;

            try {
                row = rowIterator.next();
                // Incremented before parsing, so rows that fail still count toward the summary
                // total.
                rowsCount++;

                // Seven columns in order: login, first name, last name, email, password, status,
                // roles. DataFormatter turns a missing cell into an empty string.
                rowToSave = new String[7];
                for (int i = 0; i < rowToSave.length; i++) {
                    rowToSave[i] = formatter.formatCellValue(row.getCell(i));
                }
                user = rowToUser(rowToSave);
                tryImportUser(user);
            } catch (RuntimeException e) {
                LOGGER.error("error parsing user row", e);
                errorsCount++;
                importStatus.addFileStatus(new ImportStatus.FileImportStatus(sheet.getSheetName(),
                        e,
                        message("settings.users.import.errorParsingRow", StringUtils.join(row, ","), e.getMessage()),
                        Phase.IMPORT,
                        Status.ERROR));
            } finally {
                // Runs for every row, successful or not, so progress moves forward once per data
                // row.
                updateProgressBar(user, rowToSave);
            }
        }
    }

    /**
     * Chain failures are caught here, apart from parse failures, so the message can name the
     * parsed user; the user is then consumed by no later element.
     */
    private void tryImportUser(SystemUser user) {
        try {
            importChain.processNext(user);
        } catch (RuntimeException e) {
            LOGGER.error("error validating user " + user, e);
            errorsCount++;
            importStatus.addFileStatus(new ImportStatus.FileImportStatus(message("settings.users.export.usersSheet"),
                    e,
                    message("settings.users.import.errorImportingUser", user),
                    Phase.IMPORT,
                    Status.ERROR));
        }
    }

    private void updateProgressBar(SystemUser user, String[] rowToSave) {
        try {
            String login;
            // Falls back from the parsed login to the raw first cell, then to the sheet title when
            // nothing was parsed.
            if (user != null && user.getLogin() != null) {
                login = user.getLogin();
            } else if (rowToSave != null && rowToSave[0] != null) {
                login = rowToSave[0];
            } else {
                login = message("settings.users.export.usersSheet");
            }
            updateStatus(login, 1);
        } catch (RuntimeException e) {
            LOGGER.error("error updating progress bar", e);

        }

    }

    private SystemUser rowToUser(String[] row) {
        SystemUser user = new SystemUser();
        user.setLogin(row[0]);
        user.setFirstName(row[1]);
        user.setLastName(row[2]);
        user.setEmail(row[3]);
        user.setPassword(parsePassword(row[4]));
        // The cell must match an enum constant name exactly; any other text throws
        // IllegalArgumentException and fails the row.
        user.setStatus(UserStatus.valueOf(row[5]));
        user.setRoles(parseRoles(row[6]));
        return user;
    }

    private String parsePassword(String value) {
        final String finalValue;
        // A value in braces is kept as an already hashed password: "{abc}" is stored as "abc". Any
        // other value, including an empty one, is passed through encryptPassword.
        if (value.startsWith("{") && value.endsWith("}")) {
            //hasło już było wyeksportowane jako zahaszowane
            finalValue = value.substring(1, value.length() - 1);
        } else {
            finalValue = SecurityUtils.encryptPassword(value);
        }

        return finalValue;
    }

    private Set<SystemRole> parseRoles(String value) {
        Set<SystemRole> roles = new HashSet<>();
        // Codes are comma-separated and trimmed, and blank parts are skipped: " ADMIN, USER,,"
        // looks up ADMIN and USER. Any code not found throws and rejects the whole row.
        for (String roleCode : value.split(",")) {
            if (!StringUtils.isBlank(roleCode)) {
                roleCode = StringUtils.trimToEmpty(roleCode);
                SystemRole role = roleService.getRoleByCode(roleCode);
                if (role != null) {
                    roles.add(role);
                } else {
                    LOGGER.warn("Role not found: {}", roleCode);
                    throw new ImportException(message("settings.users.import.roleNotFound", roleCode));
                }
            }
        }
        return roles;
    }


}
