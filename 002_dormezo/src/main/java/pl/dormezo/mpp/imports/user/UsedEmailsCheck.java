/*
 * Chain element that rejects an imported user whose email already belongs to a persisted user with
 * a different login. It indexes persisted users by non-empty email when constructed. A conflict
 * records an ERROR status and consumes the user, which UsersImportChain counts as rejected.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.utils.Messages;

/**
 * Sprawdza, czy to przypadkiem e-maile użytkownik√≥w nie sƒÖ u≈ºywane przez kogo≈õ innego
 */
public class UsedEmailsCheck extends UsersImportChain.UserImportChainElement {

    private final static Logger log = LoggerFactory.getLogger(UsedEmailsCheck.class);

    /**
     * Maps each persisted email to the login of the user holding it.
     */
    private final Map<String, String> persistedEmailsToLogins;

    public UsedEmailsCheck(List<SystemUser> persistedUsers) {
        // Users without an email hold no address and are not indexed, as uniqueIndex rejects null keys.
        // Persisted emails must be unique because uniqueIndex rejects duplicate keys.
        final Map<String, SystemUser> emailsToUsers = Maps.uniqueIndex(Iterables.filter(persistedUsers, new Predicate<SystemUser>() {
            @Override
            public boolean apply(SystemUser input) {
                return input.getEmail() != null && !input.getEmail().isEmpty();
            }
        }), new Function<SystemUser, String>() {
            @Override
            public String apply(SystemUser input) {
                return input.getEmail() == null ? "" : input.getEmail();
            }
        });

        // transformValues gives a view, so each get maps the found user to its login when the
        // lookup happens.
        persistedEmailsToLogins = Maps.transformValues(emailsToUsers, new Function<SystemUser, String>() {
            @Override
            public String apply(SystemUser input) {
                return input.getLogin();
            }
        });
    }

    @Override
    public SystemUser process(SystemUser input) {
        // An email missing from the map gives null, and the user passes on.
        String persistedLogin = persistedEmailsToLogins.get(input.getEmail());

        // The same email is allowed for the same login, so an existing user can be updated.
        // Example: persisted a@x owned by u1. Importing u1 with a@x passes, but importing u2 with
        // a@x is rejected.
        if (persistedLogin != null && !persistedLogin.equals(input.getLogin())) {
            log.debug("Doubled email detected for user " + input);
            super.appendResult(new ImportStatus.FileImportStatus(Messages.message("settings.users.export.usersSheet"),
                    Messages.message("settings.users.import.emailAlreadyUsed", input.getEmail(), input.getLogin(), persistedLogin),
                    false, ImportStatus.FileImportStatus.Phase.VALIDATION,
                    ImportStatus.FileImportStatus.Status.ERROR));
            // Returning null consumes the user, so no later element adds or updates it.
            return null;
        } else {
            return input;
        }
    }

}
