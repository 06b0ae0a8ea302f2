package pl.dormezo.mpp.mp.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.prepared.CacheEntry;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.core.prepared.PreparedParameter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Zarządzanie parametrami:
 * <ul>
 * <li>wrzucanie parametrów do pamięci, indeksowanie</li>
 * <li>listy parametrów do update oraz delete</li>
 * <li>unieważnianie indeksu TordeTra
 * </ul>
 */
@Service
public class ParamCacheManager implements ParameterizationCacheManager<ParameterGroup> {

	private static final int INITIAL_CAPACITY = 128;

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Cache parametrów indeksowany wg PID.
	 */
	private final Map<Integer, ParameterDto> pidCache = new ConcurrentHashMap<Integer, ParameterDto>(INITIAL_CAPACITY);

	/**
	 * Cache parametrów indeksowany wg UID. (unique id) - code, version, sid.
	 */
	private final Map<String, ParameterDto> uidCache = new ConcurrentHashMap<String, ParameterDto>(INITIAL_CAPACITY);

	/**
	 * Cache parametrów indeksowany wg CODE.
	 */
	private final Map<String, ParameterGroup> codeCache = new ConcurrentHashMap<String, ParameterGroup>(INITIAL_CAPACITY);

	/**
	 * Session cache manager.
	 */
	@Autowired
	private SessionCacheManager sessionCacheManager;

	/**
	 * Cache w smartparamie wykorzystywany do indeksowania, resetowany w stosownych miejscach.
	 * Nie trzymac innych cache'y w tym obiekcie (atzn. instancji impementacji).
	 */
	private PreparedParamCache indexCache = new NopCache();

	/**
	 * Under Spring, field injection runs after this constructor and replaces this instance with
	 * the shared SessionCacheManager. Without Spring, this private instance is the one used.
	 */
	public ParamCacheManager() {
		this.sessionCacheManager = new SessionCacheManager();
	}

	/*================================================================================================================*/

	/**
	 * Zapisuje parametr i unieważnia jego indeks.
	 */
	public void putAndInvalidateIndex(ParameterDto p) {
		put(p);
		// Invalidates by the same uid that put() just stored under, so the index drops whatever it
		// prepared for an earlier parameter with this code, version and sid.
		invalidateIndex(uid(p), p.getId());

		log.debug("after putAndInvalidateIndex: {}", getGroup(p.getCode()));
	}

	/**
	 * Zapisuje parametr w cache'ach. Tworzy grupę (kod), jeśli jeszcze nie istnieje.
	 */
	public void put(ParameterDto p) {
		int pid = p.getId();
		int sid = p.getSessionId();
		String code = p.getCode();
		String uid = uid(code,  p.getRegionVersion(), sid);

		pidCache.put(pid, p);
		// A later parameter with the same uid replaces the earlier one here, while pidCache keeps
		// both entries. This is why remove() checks the id before clearing the uid entry.
		uidCache.put(uid, p);

		// grupowanie wg code
		getGroup(code).put(p);

		// sesje
		getSession(sid).setToUpdate(p);
	}

	/**
	 * Wstawia całą kolekcję parametrów.
	 */
	public void putAll(Collection<ParameterDto> list) {
		for (ParameterDto p : list) {
			put(p);
		}
	}

	/*================================================================================================================*/

	/**
	 * Pobiera parametr za pomocą id nie uwzględniającego numeru wersji obszaru.
	 */
	public ParameterDto get(int pid) {
		// Returns null for an unknown pid.
		return pidCache.get(pid);
	}

	/**
	 * Zwraca obiekt parametru wg kodu, wersji i sid.
	 */
	public ParameterDto get(String code, String version, int sid) {
		return uidCache.get(uid(code, version, sid));
	}

	/**
	 * Zwraca kopie mapy w pamięci.
	 */
	public Map<Integer, ParameterDto> getAll() {
		// Snapshot copy: later puts and removes do not show up in the returned map.
		return new HashMap<Integer, ParameterDto>(pidCache);
	}

	/*================================================================================================================*/

	/**
	 * Unieważnia indeks dla parametru.
	 */
	public void invalidateIndex(ParameterDto p) {
		invalidateIndex(uid(p), p.getId());
	}

	/**
	 * Zwolnienie pamięci indeksu wg uid oraz pid.
	 */
	public void invalidateIndex(String uid, int pid) {
		log.debug("invalidating in-memory index for: {} (#{})", uid, pid);
		// Both keys are dropped, so an entry prepared under either the uid or the pid is released.
		indexCache.invalidate(uid);
		indexCache.invalidate(pid);
	}

	/*================================================================================================================*/

	/**
	 * Usuwa parametr z cache'y oraz z sesji (gdy sid > 0). Nie usuwa pustej grupy.
	 * Indeks jest unieważniany zawsze, także gdy parametru nie ma w cache.
	 */
	public void remove(int pid) {
		ParameterDto p = get(pid);
		if (p != null) {
			int sid = p.getSessionId();
			String code = p.getCode();

			// remove from pid cache
			pidCache.remove(pid);

			// remove from uid cache if not outdated data
			String uid = uid(p);
			ParameterDto storedParam = uidCache.get(uid);
			// Clears the uid entry only if it still points at this pid. A newer parameter stored
			// under the same uid stays reachable.
			if (storedParam != null && storedParam.getId()==pid) {
				uidCache.remove(uid);
			}

			// The group is kept even when it becomes empty. exists() treats an empty group as
			// absent.
			getGroup(code).remove(pid);

			// sesja
			if (sid>0) {
				// Sessions with sid 0 or below are left untouched here, although put() registers
				// the parameter in any session.
				getSession(sid).removeParameter(pid);
			}
		}

		// przy okazji kod po którym odwołuje się ten uid może mieć zmienione opcje preprocessingu
		indexCache.invalidate(pid);
	}

	/**
	 * Zaznacza że parametr ma zostać usunięty. Nie usuwa go z cache.
	 */
	public void markParameterToDelete(int pid, int sid) {
		ParameterDto p = get(pid);
		if (p == null) {
			// Unlike remove(), an unknown pid is an error here.
			throw new HyperonRuntimeException("Parameter not found in cache manager: " + pid);
		}

		log.debug("marking parameter to delete: {} in session: {}", p, sid);

		// sesja
		getSession(sid).setToDelete(p);
	}

	/**
	 * Usuwa parametr z sesji. Parametr nadal istnieje w pamięci.
	 */
	public void removeFromSession(int pid, int sid) {
		log.debug("removing from session: pid={}, sid={}", pid, sid);
		// sesja
		getSession(sid).removeParameter(pid);
	}

	/**
	 * Rollback update - delegates to {@link #remove(int)}.
	 */
	public void revertUpdate(int pid) {
		remove(pid);
	}

	/**
	 * Rollback delete - delegates to {@link #removeFromSession(int, int)}.
	 */
	public void revertDelete(int pid, int sid) {
        removeFromSession(pid, sid);
	}


	/*================================================================================================================*/

	/**
	 * UID parametru: code@version:sid lub code:sid gdy brak wersji.
	 */
	private String uid(String code, String ver, int sid) {
        // Example: code "A", version "2", sid 5 gives "A@2:5". With no version it gives "A:5".
        if (ver != null) {
            return code + "@" + ver + ":" + sid;
        } else {
            return code + ":" + sid;
        }
	}

	public String uid(String code, RegionVersionDto rv, int sid) {
		// A missing region version yields the version-less uid form.
		String ver = rv != null ? rv.getNumber() : null;
		return uid(code, ver, sid);
	}

	public String uid(ParameterDto p) {
		return uid(p.getCode(), p.getRegionVersion(), p.getSessionId());
	}

	/*================================================================================================================*/

	/**
	 * Zwraca grupę dla kodu, tworząc ją jeśli jeszcze nie istnieje.
	 */
	public ParameterGroup getGroup(String code) {
		// Any lookup, even a read, adds an empty group for the code. That group then appears in
		// getCodes() and getCodeGroups().
		ParameterGroup group = codeCache.get(code);
		if (group == null) {
			ParameterGroup created = new ParameterGroup(code);
			group = codeCache.putIfAbsent(code, created);
			if (group == null) {
				group = created;
			}
		}
		return group;
	}

	@Override
	public Session getSession(int sid) {
		return sessionCacheManager.getSession(sid);
	}

	/**
	 * Lista kodów parametrów znajdujących się w storage. Kopia obiektu.
	 */
	public Set<String> getCodes() {
		return new HashSet<String>(codeCache.keySet());
	}

	/**
	 * Lista elementów grup zebranych wg code.
	 */
	@Override
	public List<ParameterGroup> getCodeGroups() {
		return new ArrayList<ParameterGroup>(codeCache.values());
	}

	/**
	 * Sprawdza, czy istnieje niepusta grupa dla kodu.
	 */
	public boolean exists(String code) {
		ParameterGroup group = codeCache.get(code);
		// Empty groups, for example those left behind by remove(), count as not existing.
		return group!=null && !group.isEmpty();
	}

	/*================================================================================================================*/

	/**
	 * Binds TordeTra cache used as index.
	 */
	public void initialize(PreparedParamCache preparedParamCache) {
		// Replaces the no-op cache. Until this is called, all invalidations are discarded.
		this.indexCache = preparedParamCache;
	}

	public PreparedParamCache getIndexCache() {
		return indexCache;
	}

	/**
	 * No OP implementation.
	 */
	private static class NopCache implements PreparedParamCache {

		public void put(String paramName, PreparedParameter pp) {
		}

		public PreparedParameter get(String paramName) {
			// Always a miss, so nothing is ever served from this cache.
			return null;
		}

		@Override
		public void invalidate(String paramName) {
		}

		@Override
		public void invalidate(int id) {
		}

		public void invalidate() {
		}

		public List<CacheEntry<PreparedParameter>> list() {
			return Collections.emptyList();
		}
	}

}
