/*
 * Contract for listing, finding, adding, changing, removing and importing roles, and for ensuring
 * a set of roles exists; its two unchecked exceptions signal a code already taken by another role
 * and a role that still has users.
 */
package pl.dormezo.mpp.mp.service.authorization;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

public interface SystemRoleManagementService {

    List<SystemRole> getRoles();

    SystemRole getRoleByCode(String code);

    void add(SystemRole role);

    void modify(SystemRole role);

    void remove(int roleId);

    Set<SystemRole> createRolesIfNecessary(Set<SystemRole> systemRoles);

    public class SystemRoleExistsException extends RuntimeException {
        private static final long serialVersionUID = 6210659243965632435L;
    }

    public class SystemRoleIsUsedException extends RuntimeException {
        private static final long serialVersionUID = -1832299635043879132L;
    }

    void importRole(SystemRole role);

    void importRoleRight(String roleCode, String rightCode);
}
