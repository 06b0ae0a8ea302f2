/*
 * Writes a list of system users into one new worksheet of the inherited workbook, then writes that
 * workbook to the caller's stream. export calls writeUsers, which writes a header row of seven
 * localized column titles and then one row per user in list order. After each finished row it
 * reports the user's login to the progress listener. The cancellation flag inherited from the base
 * class is checked after each row. Stopping early still lets export write the rows produced so
 * far.
 */
package pl.dormezo.mpp.exports.user;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.AbstractExcelExporter;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.utils.Messages;

public class UsersExcelExporter extends AbstractExcelExporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(UsersExcelExporter.class);

    public static final String ROLES_SEPARATOR = ",";

    public void export(OutputStream outputStream, List<SystemUser> systemUsers, ProgressListener progressListener) throws IOException {
        writeUsers(systemUsers, progressListener);
        workBook.write(outputStream);
    }

    private void writeUsers(List<SystemUser> systemUsers, ProgressListener progressListener) {
        Sheet objectsSheet = workBook.createSheet(Messages.message("settings.users.export.usersSheet"));
        // Seven matches the seven columns written below.
        initColumnsWidth(7, objectsSheet);

        Row headerRow = objectsSheet.createRow(0);
        int column = 0;

        createHeaderCell(column++, Messages.message("settings.users.export.columns.login"), headerRow);
        createHeaderCell(column++, Messages.message("settings.users.export.columns.firstName"), headerRow);
        createHeaderCell(column++, Messages.message("settings.users.export.columns.lastName"), headerRow);
        createHeaderCell(column++, Messages.message("settings.users.export.columns.email"), headerRow);
        createHeaderCell(column++, Messages.message("settings.users.export.columns.password"), headerRow);
        createHeaderCell(column++, Messages.message("settings.users.export.columns.status"), headerRow);
        // The counter is not advanced here because no column follows this one.
        createHeaderCell(column, Messages.message("settings.users.export.columns.roles"), headerRow);

        // Row 0 holds the headers, so user rows start at index 1.
        int rowIndex = 1;
        for (SystemUser system : systemUsers) {
            column = 0;
            Row dataRow = objectsSheet.createRow(rowIndex++);
            createDataCell(column++, system.getLogin(), dataRow);
            createDataCell(column++, system.getFirstName(), dataRow);
            createDataCell(column++, system.getLastName(), dataRow);
            createDataCell(column++, system.getEmail(), dataRow);
            createDataCell(column++, formatMd5Password(system.getPassword()), dataRow);
            createDataCell(column++, system.getStatus().name(), dataRow);
            createDataCell(column, getRoleCodes(system.getRoles()), dataRow);
            // This runs after the row is written, so a cancelled export keeps this user's row but
            // the listener never hears of it.
            if (isCancelled()) {
                LOGGER.debug("users export cancelled");
                return;
            }
            progressListener.nextFile(system.getLogin());
        }
    }

    /**
     * Wraps the stored value in braces, e.g. "abc" becomes "{abc}". A null password becomes
     * "{null}" through string concatenation.
     */
    private String formatMd5Password(String password) {
        return "{" + password + "}";
    }

    /**
     * Joins role codes in the collection's iteration order with ROLES_SEPARATOR, e.g. ADMIN and
     * USER give "ADMIN,USER". An empty collection gives an empty string.
     */
    private String getRoleCodes(Collection<SystemRole> roles) {
        List<String> roleCodes = new ArrayList<>();
        for (SystemRole role : roles) {
            roleCodes.add(role.getCode());
        }

        return StringUtils.join(roleCodes, ROLES_SEPARATOR);
    }
}
