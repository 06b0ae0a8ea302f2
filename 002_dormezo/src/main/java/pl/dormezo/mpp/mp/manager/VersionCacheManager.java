package pl.dormezo.mpp.mp.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.tordetra.engine.util.Separator;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.hyperon.runtime.sync.SyncResult;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

/**
 * Przechowuje wersje obszarów w pamięci i udostępnia wybrane informacje.
 */
@Component
public class VersionCacheManager {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Cache wersji globalnych
	 */
	private Map<Integer, VersionData> vidCache = new ConcurrentHashMap<Integer, VersionData>();

	/**
	 * Cache wersji globalnych indeksowanych wg kodu i wersji obszaru.
	 */
	private Map<String, VersionData> uidCache = new ConcurrentHashMap<String, VersionData>();

	/**
	 * Cache wersji poszczegolnych uzytkownikow
	 */
	private Map<String, UserView> userMap = new ConcurrentHashMap<String, UserView>();

    private static final int INITIAL_BUFFER_SIZE = 1000;


    /*================================================================================================================*/

	/**
	 * Wstawienie pojedyńczej wersji do cache'a.
	 */
	public void put(VersionData v) {
		vidCache.put(v.getId(), v);
		// If two versions share code and number, uidCache keeps the last one put. remove() relies
		// on the id check for this case.
		uidCache.put(uid(v), v);
	}

	/**
	 * Wrzuca kolekcję wersji do pamięci.
	 */
	public void putAll(Collection<VersionData> list) {
		for (VersionData v : list) {
			put(v);
		}
	}

	/**
	 * Service for synchronization of versionCacheManager with source collection.
	 *
	 * @param versions new versions
	 * @return sync result
	 */
	public SyncResult<VersionData> sync(Collection<VersionData> versions) {
		SyncResult<VersionData> result = new SyncResult<VersionData>();

		// Ids of the incoming versions. Any cached id missing from them is treated as deleted
		// below.
		Map<Integer, VersionData> map = new HashMap<Integer, VersionData>();
		for (VersionData v : versions) {
			map.put(v.getId(), v);
		}

		// update existing
		for (VersionData curr : versions) {
			int vid = curr.getId();
			VersionData prev = vidCache.get(vid);

			// A changed version is reported as updated. An unchanged one is neither reported nor
			// re-put.
			if (prev != null && !eq(prev, curr)) {
				result.addUpdated(curr);
				put(curr);
			}

			if (prev==null) {
				result.addCreated(curr);
				put(curr);
			}
		}

		// find deleted
		for (VersionData prev : getAll()) {
			int vid = prev.getId();
			if (!map.containsKey(vid)) {
				result.addDeleted(prev);
				remove(prev.getId());
			}
		}

		return result;
	}

	/**
	 * Compares to versionData object arguments to one another
	 *
	 * @param v1 first object
	 * @param v2 second object
	 * @return true if equal, false otherwise
	 */
	private boolean eq(VersionData v1, VersionData v2) {
		// The profile is not compared, so a change of profile alone is not reported as an update.
		return (v1.getId() == v2.getId()) &&
				(v1.getRegionId() == v2.getRegionId()) &&
				eq(v1.getRegionCode(), v2.getRegionCode()) &&
				eq(v1.getNumber(), v2.getNumber()) &&
				(v1.isActive() == v2.isActive());
	}

	/**
	 * Compares two string objects to one another
	 *
	 * @param s1 first string
	 * @param s2 second string
	 * @return true if equal, false otherwise
	 */
	private boolean eq(String s1, String s2) {
		// Null-safe: two nulls are equal, and a null against a non-null is not.
		if (s1 != null) {
			return s1.equals(s2);
		}
		return s2 == null;
	}

	/**
	 * Usuwanie wersji z cache'a.
	 */
	public void remove(int vid) {
		VersionData v = vidCache.remove(vid);
		if (v != null) {
			String uid = uid(v);
			VersionData stored = uidCache.get(uid);
			// Same guard as in put(): the uid entry is cleared only while it still belongs to this
			// vid.
			if (stored != null && stored.getId() == vid) {
				uidCache.remove(uid);
			}
		}
	}




	/*================================================================================================================*/

	public void putUserVersion(String user, VersionData v) {
		// The user's view is created on first use.
		getUserView(user).put(v);
	}

	/**
	 * Dodaje wersje zalezne od poszczegolnego usera.
	 */
	public void putAllUserVersions(Collection<UserVersionData> list) {
		for (UserVersionData uv : list) {
			putUserVersion(uv.getUser(), uv.getVersionData());
		}
	}

	/*================================================================================================================*/

	public void clearUserView(String user) {
		// For an unknown user, this creates an empty view.
		getUserView(user).clear();
	}

	/*================================================================================================================*/


	/**
	 * Zwraca VersionData po jej globalnym id
	 */
	public VersionData get(int vid) {
		return vidCache.get(vid);
	}

	/**
	 * Zwraca wersję wg kodu obszaru i numeru wersji.
	 */
	public VersionData get(String regionCode, String versionNumber) {
		return uidCache.get(uid(regionCode, versionNumber));
	}

	/**
	 * Return one active version of the region
	 */
	public String getActiveVersion(String regionCode, String profile) {
		String version = null;
		for (VersionData v : vidCache.values()) {
			// A null profile matches any profile. When several versions are active, the first one
			// found in the map's unspecified iteration order wins.
			if (v.getRegionCode().equals(regionCode) && v.isActive() && (profile == null || v.getProfile().equals(profile))) {
				version = v.getNumber();
                break;
			}
		}
		return version;
	}


	/**
	 * Metoda wyszukuje najlepszą version dla kombinacji region-version + user.
	 *
	 * @param regionCode region code
	 * @param user user identifier
	 * @param profile profile code
	 *
	 * @return VersionNumber
	 */
	public String getActiveVersion(@NotNull String regionCode, String user, @NotNull String profile) {
        String version = null;

        // A null or unknown user skips the user view.
        if (user != null) {
            UserView userView = userMap.get(user);
            if (userView != null) {
                version = userView.getVersion(regionCode, profile);
            }
        }

        // The user's own version wins. Otherwise the global active version is used, which can be
        // null.
        if (version == null) {
            version = getActiveVersion(regionCode, profile);
        }

        return version;
	}

	/*================================================================================================================*/

	/**
	 * UID obszaru (VID zmienia się za każdym razem).
	 */
	public String uid(String regionCode, String versionNumber) {
		// Example: "R1" and "3" give "R1@3". A null number gives "R1@null".
		return regionCode + "@" + versionNumber;
	}

	/**
	 * UID obszaru (VID zmienia się za każdym razem).
	 */
	public String uid(VersionData v) {
		return uid(v.getRegionCode(), v.getNumber());
	}

	/*================================================================================================================*/

	public List<VersionData> getAll() {
		return new ArrayList<VersionData>(vidCache.values());
	}

	/*================================================================================================================*/

	/**
	 * Zrzut listy w postaci txt.
	 */
	public String printState() {
		StringBuilder sb = new StringBuilder(INITIAL_BUFFER_SIZE);

		line(sb, "VersionCacheManager internal state: ");

		line(sb, "VID cache:");
		for (Map.Entry<Integer, VersionData> e : vidCache.entrySet()) {
			// Right-aligns the vid in a 7-character column.
			line(sb, String.format("%7d : %s", e.getKey(), e.getValue()));
		}

		line(sb, Printer.print(uidCache.entrySet(), "UID cache"));

		// wersje uzytkownikow
		line(sb, "user versions:");
		for (UserView view : userMap.values()) {
            Map<RegionIdentifier, VersionData> userVersions = view.getVersionMap();
            line(sb, Printer.print(userVersions.entrySet(), "user: " + view.getUser()));
		}

		return sb.toString();
	}

	/**
	 * Logowanie vid cache.
	 */
	public void logVidCache() {
        // Avoids building the printout when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("{}", Printer.print(vidCache.values(), "vid cache values"));
        }
	}

	/*================================================================================================================*/

	private UserView getUserView(String user) {
		// Creates and stores a view on first request, so the result is never null.
		UserView view = userMap.get(user);
		if (view==null) {
			view = new UserView(user);
			UserView existing = userMap.putIfAbsent(user, view);
			if (existing != null) {
				view = existing;
			}
		}
		return view;
	}

	private void line(StringBuilder sb, String line) {
		sb.append(line).append(Separator.DEFAULT.getValue());
	}

}
