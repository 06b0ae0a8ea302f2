/*
 * Declares the user operations: lookups of SystemUser DTOs by id, login, email or reset token,
 * creation and modification, bulk role changes, password changes and reset tokens, per-user
 * key/value preferences, and access to a per-login cache entry. Where a boolean flag accompanies a
 * password, it decides whether the password is stored as given or encoded first.
 */
package pl.dormezo.mpp.mp.service.user;

import java.util.List;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;

public interface UserManagementService {

    List<SystemUser> getUsers();

    SystemUser getUser(Integer id);

    SystemUser getUserByLogin(String login);

    SystemUser getUserByEmail(String email);

    List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status);

    SystemUser modifyOrCreateSystemUserPreference(String login, String userPreference, String value);

    SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String userPreference, String value);

    void add(SystemUser dto, boolean encodePassword);

    void modify(SystemUser dto);

    /**
     * Change password for user.
     * 
     * @param userId user id
     * @param newPassword new password
     * @param encode flag indicates if encode or not passed password
     */
    void changePassword(Integer userId, String newPassword, boolean encode);

    void addOrUpdateResetPasswordToken(String userEmail);

    ResetPasswordToken getPasswordTokenByEmail(String email);

    /**
     * Only a token in ACTIVE status resolves to a user; otherwise the result is null.
     */
    SystemUser getUserByPasswordToken(String tokenValue);

    void persistPasswordToken(ResetPasswordToken token);

    void removeRoleFromUsers(final List<SystemUser> users, final SystemRole role);

    void addRoleToUsers(final List<SystemUser> users, final SystemRole role);

    /**
     * Import user, if user already exists will be updated
     * 
     * @param systemUser user to import
     */
    void importUser(SystemUser systemUser);

    List<String> getUsersToFilter();

    SystemUser removeSystemUserPreference(String username, String propertyKey, String value);

    UserCacheEntry getUserCacheEntry(String login);

    /**
     * Returns only the user's flat fields, without roles or preferences, or null when no user has
     * that login.
     */
    SystemUser getUserByLoginCommonData(String login);
}
