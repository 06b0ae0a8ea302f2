/*
 * Creates users through UserManagementService and checks them both through the sign-in
 * UserDetailsService and through the service's own lookups. Each test adds a fresh user first,
 * since password changes, reset tokens and preferences all need a stored account. The reset test
 * also shows that a token must be persisted as ACTIVE before it resolves to its user.
 */
package pl.dormezo.mpp.mp.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetailsService;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.SecurityUtils;

/**
 * User accounts as the administration screens and the reset-password link keep them.
 */
public class UserAccountTest extends BackendTest {

    @Autowired
    private UserManagementService users;
    @Autowired
    private SystemRoleManagementService roles;
    @Autowired
    private UserDetailsService signIn;

    @Test
    public void newUserSignsInWithTheRightsOfItsRolesAndItsChangedPassword() {
        SystemUser carol = user("carol", "carol@example.com");
        // ADMIN is taken from the stored roles, and the right MPP_ACCESS is expected to reach the
        // user through that role at sign-in.
        carol.getRoles().add(roles.getRoleByCode("ADMIN"));
        users.add(carol, true);

        MppUserDetails details = (MppUserDetails) signIn.loadUserByUsername("carol");
        assertTrue(details.hasRight(SystemRights.MPP_ACCESS.name()));
        // The plain password "first" set by user() is expected back in the form that
        // SecurityUtils.encryptPassword gives.
        assertEquals(SecurityUtils.encryptPassword("first"), details.getPassword());

        // carol.getId() relies on add having filled in the id of this same object.
        users.changePassword(carol.getId(), "second", true);
        assertEquals(SecurityUtils.encryptPassword("second"), signIn.loadUserByUsername("carol").getPassword());
    }

    @Test
    public void resetTokenLeadsToItsUserOnceItIsMailed() {
        users.add(user("dave", "dave@example.com"), true);
        users.addOrUpdateResetPasswordToken("dave@example.com");
        ResetPasswordToken token = users.getPasswordTokenByEmail("dave@example.com");
        assertEquals(ResetPasswordStatus.NEW, token.getStatus());
        // While the token is NEW, it resolves to no user.
        assertNull(users.getUserByPasswordToken(token.getToken()));

        // as the token sender marks it once the mail is out
        token.setStatus(ResetPasswordStatus.ACTIVE);
        users.persistPasswordToken(token);
        assertEquals("dave", users.getUserByPasswordToken(token.getToken()).getLogin());
    }

    @Test
    public void userChangedByAnImportKeepsItsPreferences() {
        users.add(user("fred", "fred@example.com"), true);
        users.modifyOrCreateSystemUserPreference("fred", "preferredProfile", "P1");

        SystemUser fromFile = user("fred", "fred@example.com");
        // The imported user carries its password already passed through encryptPassword, along
        // with a changed first name.
        fromFile.setPassword(SecurityUtils.encryptPassword("first"));
        fromFile.setFirstName("Fred");
        users.importUser(fromFile);

        SystemUser fred = users.getUserByLogin("fred");
        assertEquals("Fred", fred.getFirstName());
        // iterator().next() takes the first preference; fred has only the one set above.
        assertEquals("P1", fred.getPreferences().iterator().next().getValue());
    }

    private static SystemUser user(String login, String email) {
        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setEmail(email);
        user.setPassword("first");
        return user;
    }
}
