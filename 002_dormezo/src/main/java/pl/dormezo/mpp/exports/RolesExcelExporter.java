/*
 * Builds a workbook with three sheets (roles, rights, and role-to-right pairs) from the two
 * services and writes it to the stream. Roles are fetched once and used for both the first and the
 * third sheet, and the progress listener is told after each sheet. Each sheet starts with a header
 * row and fills data from row 1, and once the exporter is cancelled no further data rows are
 * created.
 */
package pl.dormezo.mpp.exports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;

public class RolesExcelExporter extends AbstractExcelExporter {

    public static final int HOW_MANY = 5;

    public void export(OutputStream out, SystemRoleManagementService roleService, SystemRightService rightService, ProgressListener progressListener) throws IOException {

        List<SystemRole> roles = roleService.getRoles();
        writeRoles(roles);
        progressListener.nextFile(message("settings.roles.export.rolesSheet"));

        writeRights(rightService.getRights());
        progressListener.nextFile(message("settings.roles.export.rightSheet"));

        writeRolesRights(roles);
        progressListener.nextFile(message("settings.roles.export.rolesRightSheet"));

        workBook.write(out);
    }

    /**
     * One row per role and right pair; a role without rights adds no row, and cancellation is
     * checked before each pair.
     */
    private void writeRolesRights(List<SystemRole> roles) {

        Sheet objectsSheet = workBook.createSheet(message("settings.roles.export.rolesRightSheet"));
        initColumnsWidth(2, objectsSheet);

        Row header = objectsSheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, message("settings.roles.export.rolesRightSheet.roleCode"), header);
        createHeaderCell(i, message("settings.roles.export.rolesRightSheet.rightCode"), header);


        int rowIndex = 1;
        for (SystemRole role : roles) {
            for (SystemRightDto right : role.getRights()) {
                if (isCancelled()) return;

                // Resets the column so each pair starts again at column 0.
                i = 0;
                Row row = objectsSheet.createRow(rowIndex++);
                createDataCell(i++, role.getCode(), row);
                createDataCell(i, right.getCode(), row);
            }
        }
    }

    private void writeRights(List<SystemRightDto> rights) {

        Sheet objectsSheet = workBook.createSheet(message("settings.roles.export.rightSheet"));
        initColumnsWidth(2, objectsSheet);


        Row header = objectsSheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, message("settings.roles.export.rightSheet.code"), header);
        createHeaderCell(i, message("settings.roles.export.rightSheet.description"), header);


        int rowIndex = 1;
        // The loop runs through every right even after cancellation; createRows then returns
        // without creating a row.
        for (SystemRightDto right : rights) {
            createRows(objectsSheet, rowIndex++, right.getCode(), right.getDescription());
        }

    }

    private void writeRoles(List<SystemRole> roles) {

        Sheet objectsSheet = workBook.createSheet(message("settings.roles.export.rolesSheet"));
        initColumnsWidth(2, objectsSheet);

        Row header = objectsSheet.createRow(0);
        int i = 0;
        createHeaderCell(i++, message("settings.roles.export.rolesSheet.code"), header);
        createHeaderCell(i, message("settings.roles.export.rolesSheet.description"), header);

        int rowIndex = 1;
        for (SystemRole role : roles) {
            createRows(objectsSheet, rowIndex++, role.getCode(), role.getDescription());
        }
    }

    /**
     * Writes one two-column row, code then description, unless the exporter is cancelled.
     */
    private void createRows(Sheet objectsSheet, int rowIndex, String code, String description) {
        if (isCancelled()) {
            return;
        }

        Row row = objectsSheet.createRow(rowIndex);
        createDataCell(0, code, row);
        createDataCell(1, description, row);
    }

}
