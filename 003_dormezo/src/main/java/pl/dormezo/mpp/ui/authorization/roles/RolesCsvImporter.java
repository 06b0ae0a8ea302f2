/*
 * Parses semicolon-separated CSV bytes into SystemRole objects and merges them into the stored
 * roles. Rows whose code matches an existing role update that role's description, and the
 * remaining rows are added as new roles.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.google.common.collect.Iterables;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvToBeanBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;

public class RolesCsvImporter {

    public final static char separator = ';';

    private SystemRoleManagementService roleService;

    public RolesCsvImporter(SystemRoleManagementService roleService) {
        this.roleService = roleService;
    }

    public void importRoles(ByteArrayOutputStream outputStream) throws Exception {
        List<SystemRole> roles = readRoles(outputStream);
        writeRoles(roles);
    }

    /**
     * Bytes are decoded with the platform default charset. Columns map by position, so the first
     * field fills code and the second fills description.
     */
    private List<SystemRole> readRoles(ByteArrayOutputStream outputStream) throws IOException {

        InputStreamReader isReader = new InputStreamReader(new ByteArrayInputStream(outputStream.toByteArray()));
        ColumnPositionMappingStrategy<SystemRole> mappingStrategy = new ColumnPositionMappingStrategy<>();
        String[] columns = new String[]{"code", "description"};
        mappingStrategy.setColumnMapping(columns);

        return new CsvToBeanBuilder(isReader)
                .withMappingStrategy(mappingStrategy)
                .withSeparator(separator)
                .build().parse();

    }

    /**
     * Existing roles are loaded once before the loop and never reloaded, so a new code repeated in
     * the file reaches add once for each row.
     */
    private void writeRoles(List<SystemRole> roles) {
        List<SystemRole> existingRoles = roleService.getRoles();
        for (SystemRole newRole : roles) {
            SystemRole oldRole = findRoleByCode(newRole.getCode(), existingRoles);
            addOrUpdateRole(newRole, oldRole);
        }
    }

    /**
     * Exact, case-sensitive match on code, returning null when no existing role has it.
     */
    private SystemRole findRoleByCode(String code, List<SystemRole> existingRoles) {
        return Iterables.tryFind(existingRoles, role -> code.equals(role.getCode())).orNull();
    }

    /**
     * For a known code only the description is copied onto the stored role, so its other fields
     * keep their stored values.
     */
    private void addOrUpdateRole(SystemRole newRole, SystemRole oldRole) {
        if (oldRole != null) {
            oldRole.setDescription(newRole.getDescription());
            roleService.modify(oldRole);
        } else {
            roleService.add(newRole);
        }
    }

}
