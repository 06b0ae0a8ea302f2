/*
 * Chain element that saves users whose login was absent from the service's user list when the
 * element was built. It consumes each user it saves, so the modified-users element after it in
 * UsersImportChain never sees new logins.
 */
package pl.dormezo.mpp.imports.user;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

public class NewUsersImporter extends UsersImportChain.UserImportChainElement {

    private final static Logger log = LoggerFactory.getLogger(NewUsersImporter.class);

    private final UserManagementService userService;
    private final List<String> existingLogins;

    public NewUsersImporter(UserManagementService userService) {
        this.userService = userService;
        // A lazy Guava view over the list getUsers returned at construction; each contains call
        // maps and scans it linearly.
        this.existingLogins = Lists.transform(userService.getUsers(), SystemUser::getLogin);
    }

    @Override
    public SystemUser process(SystemUser input) {
        boolean exists = existingLogins.contains(input.getLogin());
        if (!exists) {
            log.info("saving user {}", input);
            // Returning null consumes the user, and apply records it in the new-users count.
            userService.add(input, false);
            return null;
        } else {
            return input;
        }
    }
}
