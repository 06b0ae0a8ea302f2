package pl.dormezo.mpp.mp.helper.user;

import java.util.Comparator;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.security.MppUserDetails;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

@Component
public class UserUtils {

    /**
     * Orders by natural login order; a null login throws on compare.
     */
    public static final Comparator<SystemUser> userLoginComparator = Comparator.comparing(SystemUser::getLogin);

    @Autowired
    protected UserManagementService userManagementService;

    @Autowired
    protected UsersCacheManager userCache;

    public void updateCurrentUserPreferredProfile(String profile) {
        // Throws NullPointerException when there is no current user.
        MppUserDetails mppUserDetails = Objects.requireNonNull(UserRoleChecker.currentUser());
        SystemUser user = userManagementService.modifyOrCreateSystemUserPreference(mppUserDetails.getUser(),
                "DOMAIN_PROFILE",
                profile);
        // The current user's details are refreshed with the saved user and its cache entry, so
        // later reads of the current user see the new preference.
        mppUserDetails.refresh(user, userCache.getUserCacheEntry(user.getLogin()));
    }
}
