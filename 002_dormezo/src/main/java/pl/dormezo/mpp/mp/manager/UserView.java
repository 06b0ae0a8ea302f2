/*
 * Maps, for one user, a region identifier built from profile and region code to that user's
 * version data. VersionCacheManager consults this view before falling back to the globally active
 * version.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.mp.manager.model.VersionData;

/**
 * Dla uzytkownika przechowuje wersje obszarow ktore
 * ten uzytkownik uzywa.
 */
public class UserView {

	private static final Logger log = LoggerFactory.getLogger(UserView.class);

	private final String user;

	/**
	 * Mapa wersji uzytkownika.
	 */
	private final Map<RegionIdentifier, VersionData> versionMap = new ConcurrentHashMap< RegionIdentifier, VersionData>();

	public UserView(String user) {
		this.user = user;
	}

	public void put(VersionData v) {
		// A later put for the same profile and region replaces the earlier entry.
		versionMap.put(new RegionIdentifier(v.getProfile(),v.getRegionCode()), v);
		log.debug("add rule: user {} -> {}", user, v);
	}

	public void remove(RegionIdentifier regionIdentifier) {
		versionMap.remove(regionIdentifier);
	}

	public void clear() {
		versionMap.clear();
	}

	public String getVersion(String region, String profileCode) {
		// The arguments come region first, but the key is built profile first, so it matches the
		// key written by put.
		VersionData v = versionMap.get(new RegionIdentifier(profileCode,region));
		// Null means no user-specific rule exists, and the caller then uses the global active
		// version.
		if (v==null) {
			return null;
		}
		return v.getNumber();
	}

	public String getUser() {
		return user;
	}

	/**
	 * Returns the live map, which printState reads directly.
	 */
	public Map<RegionIdentifier, VersionData> getVersionMap() {
		return versionMap;
	}
}
