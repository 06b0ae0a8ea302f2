/*
 * Implements user management over three DAOs and a users cache, turning entities into DTOs with
 * one shared SystemUserConverter. Reads run in read-only transactions and writes in read-write
 * ones, while three methods carry no transaction annotation. Preference writes go to the
 * preference DAO and are then pushed into the cache by login. Reset tokens are created here in NEW
 * status, but lookup by token matches only ACTIVE ones, so a new token must be moved to ACTIVE,
 * for instance through persistPasswordToken, before it resolves a user.
 */
package pl.dormezo.mpp.mp.service.user;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.dao.user.ResetPasswordDao;
import pl.dormezo.mpp.dao.user.SystemUserPreferenceJPADao;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;
import pl.dormezo.mpp.domain.SystemRoleJPA;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleConverter;
import pl.dormezo.mpp.mp.service.security.SecurityUtils;

@Service
public class UserManagementServiceImpl implements UserManagementService {

    private static final Logger log = LoggerFactory.getLogger(UserManagementServiceImpl.class);
    private static final SystemUserConverter CONVERTER = new SystemUserConverter();

    @Autowired
    private UserManagementDao dao;
    @Autowired
    private SystemUserPreferenceJPADao prefDao;
    @Autowired
    private ResetPasswordDao resetPasswordDao;

    @Autowired
    private UsersCacheManager userCache;

    @Override
    @Transactional(readOnly = true)
    public List<SystemUser> getUsers() {
        log.debug("fetching all users");
        final Collection<SystemUserJPA> allUsers = dao.findAll();
        // Collections2.transform returns a lazy view; copying it into an ArrayList performs every
        // conversion now, while the read-only transaction is still open.
        return Lists.newArrayList(Collections2.transform(allUsers, user -> CONVERTER.toDto(user)));
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByLogin(String login) {
        final SystemUserJPA user = dao.findByLogin(login);
        return convertUser(user);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByEmail(String email) {
        // The lookup uses the lowercased email, and a null email throws NullPointerException.
        final SystemUserJPA user = dao.findByEmail(email.toLowerCase());
        return convertUser(user);
    }

    /**
     * Returns null for a missing user; otherwise it reads the first element of each non-empty
     * collection, so both are accessed inside the caller's transaction before the full conversion.
     */
    private SystemUser convertUser(final SystemUserJPA user) {
        if (user == null) {
            return null;
        }
        if (!user.getPreferences().isEmpty()) {
            user.getPreferences().iterator().next();
        }
        if (!user.getRoles().isEmpty()) {
            user.getRoles().iterator().next();
        }
        log.info("user fetched: {}", user);
        return CONVERTER.toDto(user);
    }

    /**
     * Has no transaction annotation and uses toDtoSimple, so the result never carries roles or
     * preferences; the preference methods below use it only for id and login.
     */
    @Override
    public SystemUser getUserByLoginCommonData(String login) {
        final SystemUserJPA user = dao.findByLogin(login);
        log.info("user fetched: {}", user);
        return user == null ? null : CONVERTER.toDtoSimple(user);
    }

    @Override
    @Transactional
    public void add(SystemUser dto, boolean encodePassword) {
        log.info("creating user: {}", dto.getLogin());
        // The DTO password is copied as given; when encodePassword is set, the entity's password
        // is replaced by SecurityUtils' encryption of it, and the DTO keeps the plain value.
        final SystemUserJPA newUser = CONVERTER.toModel(dto);
        // Any create date in the DTO is overwritten with the current time, and a null status
        // defaults to ACTIVE.
        newUser.setCreateDate(new Date());
        if (newUser.getStatus() == null) {
            newUser.setStatus(UserStatus.ACTIVE);
        }
        if (encodePassword) {
            newUser.setPassword(SecurityUtils.encryptPassword(dto.getPassword()));
        }
        dao.save(newUser);
        // The id the entity holds after save, the create date and the resolved status are written
        // back into the caller's DTO.
        dto.setId(newUser.getId());
        dto.setCreateDate(newUser.getCreateDate());
        dto.setStatus(newUser.getStatus());

    }

    @Override
    @Transactional
    public void modify(SystemUser dto) {
        log.info("modifying user: {} id: {}", dto.getLogin(), dto.getId());
        // Updates the stored user in place. The password is never written here, and roles and
        // preferences are fully replaced by the DTO's lists, so a DTO with empty lists removes
        // them all.
        final SystemUserJPA model = dao.findOne(dto.getId());
        model.setLogin(dto.getLogin());
        model.setFirstName(dto.getFirstName());
        model.setLastName(dto.getLastName());
        model.setEmail(dto.getEmail());
        // The create date also comes from the DTO, which is why importUser first copies the stored
        // date into it.
        model.setCreateDate(dto.getCreateDate());
        model.setStatus(dto.getStatus());
        model.getRoles().clear();
        model.onUpdate();

        for (final SystemRole role : dto.getRoles()) {
            model.addRole(SystemRoleConverter.toModel(role));
        }
        model.getPreferences().clear();
        for (final SystemUserPreference preference : dto.getPreferences()) {
            model.addPreference(SystemUserPreferenceConverter.toModel(preference));
        }
        dao.save(model);

    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUser(Integer id) {
        log.debug("user for id: {}", id);
        final SystemUserJPA user = dao.findOne(id);
        return CONVERTER.toDto(user);
    }

    @Override
    @Transactional
    public void changePassword(Integer userId, String newPassword, final boolean encode) {
        log.info("changing password for user with id: {}", userId);
        // No explicit save follows; the password is set on the entity loaded in this transaction.
        // With encode false, the value is stored exactly as passed, which is how importUser uses
        // it.
        final SystemUserJPA model = dao.findOne(userId);
        if (encode) {
            model.setPassword(SecurityUtils.encryptPassword(newPassword));
        } else {
            model.setPassword(newPassword);
        }
    }

    @Override
    @Transactional
    public void addOrUpdateResetPasswordToken(String userEmail) {
        log.info("adding or updating password token for email: {}", userEmail);
        // The token already found for the email is reused; either way it gets a freshly generated
        // value and is reset to NEW before saving.
        ResetPasswordToken token = resetPasswordDao.findByEmail(userEmail);
        if (token == null) {
            log.debug("token not found - creating new token for email: {}", userEmail);
            token = new ResetPasswordToken();
            token.setEmail(userEmail);
        }
        token.setToken(SecurityUtils.generateToken());
        token.setStatus(ResetPasswordStatus.NEW);
        resetPasswordDao.save(token);
    }

    @Override
    @Transactional(readOnly = true)
    public ResetPasswordToken getPasswordTokenByEmail(String email) {
        log.debug("getting token for email: {}", email);
        return resetPasswordDao.findByEmail(email);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByPasswordToken(String tokenValue) {
        // The user is then found through getUserByEmail, which lowercases the token's email.
        final ResetPasswordToken token = resetPasswordDao.findByTokenAndStatus(tokenValue, ResetPasswordStatus.ACTIVE);
        return token == null ? null : getUserByEmail(token.getEmail());
    }

    @Override
    @Transactional
    public void persistPasswordToken(ResetPasswordToken token) {
        log.info("saving password token for email: {}", token.getEmail());
        resetPasswordDao.save(token);
    }

    @Override
    @Transactional
    public void removeRoleFromUsers(final List<SystemUser> users, final SystemRole role) {
        log.info("romoving role {} from {} users", role.getCode(), users.size());
        // The role is built as a new entity object, so Collection.remove finds it in each user's
        // roles only through equals, not by identity.
        final SystemRoleJPA roleJPA = SystemRoleConverter.toModel(role);
        Iterable<SystemUserJPA> usersFromBase = refreshUsers(users);
        for (SystemUserJPA nextUser : usersFromBase) {
            nextUser.getRoles().remove(roleJPA);
            nextUser.onUpdate();
        }
        dao.save(usersFromBase);
    }

    private Iterable<SystemUserJPA> refreshUsers(final List<SystemUser> users) {
        // Lists.transform gives a lazy view of the DTO ids; findAll loads the stored entities for
        // them, so only the DTOs' ids matter and their own role lists are ignored.
        List<Integer> usersIds = Lists.transform(users, new Function<SystemUser, Integer>() {
            @Override
            public Integer apply(SystemUser input) {
                return input.getId();
            }
        });
        Iterable<SystemUserJPA> ret = dao.findAll(usersIds);
        log.debug("found {} users", users.size());
        return ret;
    }

    @Override
    @Transactional
    public void addRoleToUsers(final List<SystemUser> users, final SystemRole role) {
        log.info("adding role {} to {} users", role.getCode(), users.size());
        final SystemRoleJPA roleJPA = SystemRoleConverter.toModel(role);
        Iterable<SystemUserJPA> usersFromBase = refreshUsers(users);
        // Every loaded user receives the same roleJPA instance and an onUpdate call, then all of
        // them are saved in one call.
        for (SystemUserJPA nextUser : usersFromBase) {
            nextUser.addRole(roleJPA);
            nextUser.onUpdate();
        }
        dao.save(usersFromBase);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status) {
        log.trace("fetching password tokens for status {}", status);
        final List<ResetPasswordToken> ret = resetPasswordDao.findAllByStatus(status);
        log.trace("found {} password tokens for status {}", ret.size(), status);
        return ret;
    }

    @Override
    @Transactional
    public SystemUser modifyOrCreateSystemUserPreference(String login, String userPreference, String value) {
        // An unknown login yields null, which the overload below logs and returns.
        final SystemUser user = getUserByLoginCommonData(login);
        return modifyOrCreateSystemUserPreference(user, userPreference, value);
    }

    @Override
    @Transactional
    public SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String userPreference, String value) {
        if (user != null) {
            // The key is trimmed for lookup and storage, e.g. " theme " is stored as "theme"; an
            // existing value for that user id and key is updated, otherwise a new row is inserted.
            final boolean found = !prefDao.findValue(user.getId(), userPreference.trim()).isEmpty();
            if (!found) {
                log.debug("creating new preference {} with value {} for user {}", userPreference, value,
                          user.getLogin());
                final SystemUserPreferenceJPA pref = new SystemUserPreferenceJPA();
                pref.setKey(userPreference.trim());
                pref.setValue(value.trim());
                // A new SystemUserJPA holding only the id links the preference to its owner
                // without loading the user.
                final SystemUserJPA userJPA = new SystemUserJPA();
                userJPA.setId(user.getId());
                pref.setUser(userJPA);
                prefDao.save(pref);
                // The cache receives key and value as passed, untrimmed, whereas the update branch
                // reloads the whole preference set for the login.
                userCache.addPreference(user.getLogin(), userPreference, value);
            } else {
                prefDao.updateValue(user.getId(), userPreference.trim(), value.trim());
                userCache.reloadPreferences(user.getLogin());
            }
        } else {
            log.warn("user is null - aborting");
        }
        // Returns the same object it received; its preference list is not changed by this call.
        return user;
    }

    @Override
    @Transactional
    public void importUser(SystemUser newUser) {
        log.debug("enter importUser({})", newUser);
        // Users are matched by login. A new login is added with its password stored without
        // encoding, and an existing user is updated only when nothingChanged reports a difference
        // from the stored user's DTO.
        final SystemUserJPA oldUser = dao.findByLogin(newUser.getLogin());
        if (oldUser == null) {
            log.debug("Adding imported user {}", newUser);
            // add, modify and changePassword are called directly on this object rather than
            // through the Spring proxy, so they all run in importUser's transaction.
            add(newUser, false);
        } else if (!newUser.nothingChanged(CONVERTER.toDto(oldUser))) {
            newUser.setId(oldUser.getId());
            newUser.setCreateDate(oldUser.getCreateDate()); // do not overwrite!
            // The file holds no preferences, and modify replaces them with the ones passed in.
            newUser.setPreferences(CONVERTER.toDto(oldUser).getPreferences());
            // modify never writes the password, so a differing imported password is stored
            // separately below without encoding: with stored "x" and imported "y",
            // changePassword(id, "y", false) saves "y".
            modify(newUser);
            // change password
            if (!oldUser.getPassword().equals(newUser.getPassword())) {
                changePassword(oldUser.getId(), newUser.getPassword(), false);
            }
            log.debug("Updating imported user {}", newUser);
        } else {
            log.debug("No changes for imported user {}", newUser);
        }
    }

    @Override
    public List<String> getUsersToFilter() {
        // Returns logins of ACTIVE users only.
        return dao.getLogins(UserStatus.ACTIVE);
    }

    @Override
    @Transactional
    public SystemUser removeSystemUserPreference(String username, String propertyKey, String value) {
        final SystemUser user = getUserByLoginCommonData(username);
        if (user != null) {
            // The key is used as passed, without trimming. Removal and the cache reload for the
            // username happen only when a value exists for that key, and the user, or null for an
            // unknown login, is returned either way.
            final boolean found = !prefDao.findValue(user.getId(), propertyKey).isEmpty();
            if (found) {
                log.debug("removing preference {} for user {}", propertyKey, user.getLogin());
                prefDao.removePreference(user.getId(), propertyKey);
                userCache.reloadPreferences(username);
            }
        } else {
            log.warn("user is null - aborting");
        }
        return user;
    }

    @Override
    public UserCacheEntry getUserCacheEntry(String login) {
        // Answered from the users cache alone, with no DAO call.
        return userCache.getUserCacheEntry(login);
    }

}
