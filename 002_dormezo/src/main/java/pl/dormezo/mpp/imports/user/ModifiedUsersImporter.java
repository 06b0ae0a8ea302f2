package pl.dormezo.mpp.imports.user;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * Oznacza u≈ºytkownik√≥w, kt√≥rzy zmienili swoje parametry
 * a nastƒôpnie zapisuje te (i tylko te!) kt√≥rych nie dotyczy
 * nastƒôpuja import regu≈Ç (np. NewUsersImporter). W szczeg√≥lno≈õci, tylko w tym elemencie
 * dochodzi do nadpisania danych w bazie
 */
public class ModifiedUsersImporter extends UsersImportChain.UserImportChainElement {

    private final static Logger log = LoggerFactory.getLogger(ModifiedUsersImporter.class);

    private final Map<String, SystemUser> loginsToUsers;
    private final UserManagementService userService;

    public ModifiedUsersImporter(UserManagementService userService) {
        this.userService = userService;
        // Persisted users are indexed by login once, at construction. uniqueIndex throws if two
        // persisted users share a login.
        loginsToUsers = Maps.uniqueIndex(userService.getUsers(), SystemUser::getLogin);
    }

    @Override
    public SystemUser process(SystemUser input) {
        // Runs after NewUsersImporter, so only logins already persisted reach this point.
        SystemUser persisted = loginsToUsers.get(input.getLogin());
        if (!persisted.nothingChanged(input)) {
            log.info("updating user " + persisted + " to " + input);
            // Only changed users are written. Unchanged ones pass on to the final element, which
            // counts them.
            userService.importUser(input);
            return null;
        } else {
            return input;
        }
    }
}
