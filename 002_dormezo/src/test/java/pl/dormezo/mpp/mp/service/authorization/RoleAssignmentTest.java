/*
 * Checks that a role given a new right passes that right to a user who holds the role, and that
 * taking the role away leaves the user with no roles. The role and the user are each saved and
 * then read back, so later calls work on the stored versions with their ids.
 */
package pl.dormezo.mpp.mp.service.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetailsService;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * Roles as the role and right screens edit them: a new right given to a role, the role given to a
 * user and taken away again.
 */
public class RoleAssignmentTest extends BackendTest {

    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private SystemRightService rights;
    @Autowired
    private UserManagementService users;
    @Autowired
    private UserDetailsService signIn;

    @Test
    public void userHoldsTheRightsOfARoleUntilTheRoleIsTakenAway() {
        SystemRole auditor = new SystemRole();
        auditor.setCode("AUDITOR");
        roles.add(auditor);
        // Re-read so the role carries what add stored, which the right and the user assignment
        // below then point at.
        auditor = roles.getRoleByCode("AUDITOR");
        SystemRightDto report = new SystemRightDto("REPORT_R");
        report.add(auditor);
        rights.save(report, Collections.emptySet());

        SystemUser erin = new SystemUser();
        erin.setLogin("erin");
        erin.setEmail("erin@example.com");
        erin.setPassword("first");
        users.add(erin, true);
        erin = users.getUserByLogin("erin");

        users.addRoleToUsers(Collections.singletonList(erin), auditor);
        // The right is checked through the sign-in lookup, so it has to reach the user's loaded
        // details, not just the role.
        assertTrue(((MppUserDetails) signIn.loadUserByUsername("erin")).hasRight("REPORT_R"));

        // the role screen passes the role as it shows it, not the stored entity
        users.removeRoleFromUsers(Collections.singletonList(erin), auditor.copy());
        // Zero roles means removal matched the role even though a separate copy object was passed.
        assertEquals(0, users.getUserByLogin("erin").getRoles().size());
    }
}
