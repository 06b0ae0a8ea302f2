/*
 * Caches one entry per login, filled lazily. Every public lookup first loads the login from the
 * DAO if it is absent, reading rights and then preferences. Logins whose rights query returns no
 * rows are never stored, so each lookup for them queries again. invalidate() empties the map, and
 * the next lookup for each login reloads it.
 */
package pl.dormezo.mpp.cache.users;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.profiler.annotation.Profiling;

/**
 * User security cache.
 */
@Service
@Profiling(profilerName="userCache")
public class UsersCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UsersCacheManager.class);

    private final UserJdbcDao dao;

    private Map<String, UserCacheEntry> loginCache = new ConcurrentHashMap<>();

    @Autowired
    public UsersCacheManager(UserJdbcDao dao) {
        this.dao = dao;
    }

    /**
     * Invalidates all users, called when timestamp indicates possibility of modification in users domain.
     */
    public void invalidate() {
        loginCache.clear();
    }

    public UserCacheEntry getUserCacheEntry(String login) {
        reloadCache(login);

        if (loginCache.containsKey(login)) {
            return loginCache.get(login);
        }

        return null;
    }

    public boolean hasRight(String login, String rightCode) {
        reloadCache(login);

        if (loginCache.containsKey(login)) {
            return loginCache.get(login).hasRight(rightCode);
        }

        return false;
    }

    public String getCurrentProfile(String login) {
        reloadCache(login);

        // Null both for a login that cannot be loaded and for a loaded user with no DOMAIN_PROFILE
        // preference.
        return loginCache.containsKey(login) ? loginCache.get(login).getCurrentProfile() : null;
    }

    private void reloadCache(String login) {
        if (!loginCache.containsKey(login)) {
            LOGGER.info("reloading user cache for user {}", login);

            UserCacheEntry user = reloadUser(login);
            if (user != null) {
                loginCache.put(login, user);
            }
        }
    }

    private UserCacheEntry reloadUser(String login) {
        UserCacheEntry dto = dao.getUserRights(login);
        // Id 0 means the rights query matched no rows, so no preferences are read and nothing is
        // cached.
        if (dto.getId() == 0) {
            return null;
        }
        else {
            dao.getUserPreferences(dto);
            return dto;
        }
    }

    public void reloadPreferences(String login) {
        LOGGER.info("reloading preferences for {}", login);

        UserCacheEntry current = loginCache.get(login);

        // A cached entry has its preferences replaced in place; otherwise a full load, which also
        // reads preferences, is done.
        if (current != null) {
            dao.getUserPreferences(current);
        }
        else {
            reloadCache(login);
        }
    }

    public void addPreference(String login, String key, String value) {
        reloadCache(login);

        UserCacheEntry current = loginCache.get(login);

        if (current != null) {
            // Changes only the cached entry, not the database, so the value is lost on the next
            // invalidate() or reloadPreferences().
            current.addPreference(key, value);
        }
    }
}
