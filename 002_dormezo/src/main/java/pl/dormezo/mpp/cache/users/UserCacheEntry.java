/*
 * Holds one user's granted right codes and preference key/value pairs. Each right added through
 * addRight is also sorted by prefix into domain and parameter-category read/write sets, and may
 * set two flags for parameter reads. Strings are interned, and the getters hand back the entry's
 * own sets rather than copies.
 */
package pl.dormezo.mpp.cache.users;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.SystemRights;

public class UserCacheEntry {

    /**
     * Stays 0 until a database row sets it; UsersCacheManager treats 0 as a login with no rights
     * rows and does not cache it.
     */
    private int id;

    private Set<String> rights = new HashSet<>();

    private Map<String, String> preferences = new HashMap<>();

    private Set<String> domainReadRights = new HashSet<>();

    private Set<String> domainWriteRights = new HashSet<>();

    private Set<String> categoryReadRights = new HashSet<>();

    private Set<String> categoryWriteRights = new HashSet<>();

    private boolean readNoACParams;

    private boolean readACParams;

    public void addRight(String rightCode) {
        rights.add(rightCode.intern());

        // The prefix checks are independent, so one code can land in several sets besides rights.
        if (rightCode.startsWith("PROD_R_")) {
            domainReadRights.add(rightCode.intern());
        }

        if (rightCode.startsWith("PROD_W_")) {
            domainWriteRights.add(rightCode.intern());
        }

        // wyznacz uprawnienia do czytania i do pisania parametrow
        if (rightCode.startsWith(SystemRights.PAR_R.name())) {
            categoryReadRights.add(rightCode.intern());

            if(SystemRights.PAR_R.name().equals(rightCode) || SystemRights.PAR_R_ALL.name().equals(rightCode)) {
                // Neither flag is ever reset, so once either is set by any added right it stays
                // true for the life of the entry.
                readNoACParams = true;
            }
            else if (rightCode.startsWith(SystemRights.PAR_R_CAT_.name())) {
                readACParams = true;
            }
        }

        if (rightCode.startsWith(SystemRights.PAR_W.name())) {
            categoryWriteRights.add(rightCode.intern());
        }
    }

    public void addPreference(String key, String value) {
        // A repeated key replaces the earlier value; a null key or value throws from intern().
        preferences.put(key.intern(), value.intern());
    }

    // subfunctionality ------------------------------------------------------------------------------------------------

    public boolean hasRight(String rightCode) {
        return rights.contains(rightCode);
    }

    /**
     * Linear scan over all rights; StringUtils.startsWith treats an empty prefix as a match, so ""
     * returns true whenever any right exists.
     */
    public boolean hasRightWithPrefix(String prefix){
        for (String r : rights) {
            if (StringUtils.startsWith(r, prefix))
                return true;
        }
        return false;
    }

    public String getCurrentProfile() {
        // Null when no DOMAIN_PROFILE preference was loaded or added.
        return preferences.get("DOMAIN_PROFILE");
    }

    // getters/setters -------------------------------------------------------------------------------------------------

    void setId(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    public Set<String> getDomainReadRights() {
        return domainReadRights;
    }

    public Set<String> getDomainWriteRights() {
        return domainWriteRights;
    }

    public Set<String> getRights() {
        return rights;
    }

    public String getPreference(String key) {
        return preferences.get(key);
    }

    public void clearPreferences() {
        // Called before a reload so keys deleted in the database do not linger.
        preferences.clear();
    }

    public Set<String> getCategoryWriteRights() {
        return categoryWriteRights;
    }

    public Set<String> getCategoryReadRights() {
        return categoryReadRights;
    }

    public boolean canReadNoACParams() {
        return readNoACParams;
    }

    public boolean canReadAnyACParam() {
        return readACParams;
    }

    @Override
    public String toString() {
        return "UserCacheEntry [id=" + id + "]";
    }
}
