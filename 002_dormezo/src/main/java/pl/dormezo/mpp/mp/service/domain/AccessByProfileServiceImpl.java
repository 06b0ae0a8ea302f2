/*
 * Answers right checks for the user named by LoginHelper, using the rights stored in that user's
 * UsersCacheManager entry. Read and write checks share rightControl: an all-profiles right grants
 * everything, otherwise the right must name the profile. The import check looks at the user's
 * general rights instead of the domain read or write sets.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.cache.users.UserCacheEntry;
import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.domain.SystemRights;

@Service
public class AccessByProfileServiceImpl implements AccessByProfileService {

    public static final String READ_ACCESS_PREFIX = "PROD_R_";
    public static final String WRITE_ACCESS_PREFIX = "PROD_W_";

    private final UsersCacheManager userCache;

    @Autowired
    public AccessByProfileServiceImpl(UsersCacheManager userCache) {
        this.userCache = userCache;
    }

    @Override
    public boolean isReadRight(String profile) {
        return rightControl(profile, true);
    }

    @Override
    public boolean isWriteRight(String profile) {
        return rightControl(profile, false);
    }

    @Override
    public boolean containsImportAndWriteRights(String profile) {
        // True when either check passes, so the import right alone is enough.
        return containsImportRight(profile) || rightControl(profile, false);
    }

    /**
     * With read false it searches the domain write rights; for profile X a read check needs
     * PROD_R_ALL or PROD_R_X. A blank or null profile returns true even when the user holds no
     * rights at all.
     */
    private boolean rightControl(String profile, boolean read) {
        Set<String> myAccessRight = findAllControllingAccessByProfile(!read);
        if (myAccessRight.contains(read ? SystemRights.PROD_R_ALL.name() : SystemRights.PROD_W_ALL.name())) {
            return true;
        }
        if (StringUtils.isNotBlank(profile)) {
            String categoryRight = (read ? READ_ACCESS_PREFIX : WRITE_ACCESS_PREFIX) + profile;
            return myAccessRight.contains(categoryRight);
        } else {
            return true;
        }
    }

    /**
     * The profile only has to be non-blank; which profile it is does not affect the
     * SUPERPACK_IMPORT lookup.
     */
    private boolean containsImportRight(String profile) {
        Set<String> myAccessRight = findImportRightsByProfile();
        if (StringUtils.isNotBlank(profile)) {
            return myAccessRight.contains(SystemRights.SUPERPACK_IMPORT.name());
        }
        return false;
    }

    private Set<String> findAllControllingAccessByProfile(boolean write) {
        UserCacheEntry cachedData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        // A user with no cache entry gets an empty set, so every check fails except a read or
        // write check on a blank profile.
        if (cachedData == null) {
            return new HashSet<>();
        }
        if (write) {
            return cachedData.getDomainWriteRights();
        } else {
            return cachedData.getDomainReadRights();
        }
    }

    private Set<String> findImportRightsByProfile() {
        UserCacheEntry cachedData = userCache.getUserCacheEntry(LoginHelper.getCurrentUserName());
        return cachedData != null ? cachedData.getRights() : new HashSet<>();
    }
}
