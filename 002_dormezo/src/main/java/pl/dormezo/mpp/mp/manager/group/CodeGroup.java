/*
 * Indexes the elements that share one code in two maps. Every element is stored under a key built
 * from its version key and version id, and head elements are stored under the version key alone.
 * put keeps both maps current and clears a head when a non-head element with the same element id
 * arrives for that version. remove drops an element id from both maps. Lookups turn region,
 * version and profile into the same key, falling back to the default key when the region or the
 * version is missing.
 */
package pl.dormezo.mpp.mp.manager.group;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Grupa parametrów/słowników jednego kodu. Głównie trzyma referencje do "wierzchołków" w danej wersji i profilu.
 */
public class CodeGroup<E extends GroupElement> {

    private static final Logger log = LoggerFactory.getLogger(CodeGroup.class);

    /**
     * Key for elements lacking either a region code or a version number; getHead() with no
     * arguments reads it.
     */
    private static final String DEFAULT_VER = "0";

    private final String code;
    /**
     * Version key (profile@region/version or the default key) to the head of that version; a later
     * head put replaces the earlier one.
     */
    private final Map<String, E> headMap = new ConcurrentHashMap<String, E>();
    /**
     * Every element put, keyed by guid, so versions of one element with different sids are kept
     * side by side.
     */
    private final Map<String, E> guidMap = new ConcurrentHashMap<String, E>();

    public CodeGroup(String code) {
        this.code = code;
    }

    public void put(E p) {
        // Only elements carrying this group's code may be added.
        if (!p.getElementCode().equals(code)) {
            throw new HyperonRuntimeException("Assertion failed");
        }

        // The guid entry is stored before head handling, so a non-head element stays in getAll
        // even when it clears the head slot.
        guidMap.put(guid(p), p);
        if (p.isHead()) {
            headMap.put(ver(p), p);
        } else {
            // A non-head with the same element id as the current head means that element is no
            // longer head, so the slot is emptied rather than left pointing at the old object.
            E curHead = headMap.get(ver(p));
            if (curHead != null && curHead.getElementId() == p.getElementId()) {
                headMap.remove(ver(p));
            }
        }
    }

    public void remove(int pid) {

        removeFromMap(pid, guidMap, "guid map");
        removeFromMap(pid, headMap, "head map");
    }

    private void removeFromMap(int pid, Map<?, E> map, String mapName) {
        // Removing through the iterator is allowed on ConcurrentHashMap; the loop stops at the
        // first match, so at most one entry per map is removed.
        for (Iterator<? extends Map.Entry<?, E>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<?, E> entry = it.next();
            if (entry.getValue().getElementId() == pid) {
                it.remove();
                log.debug("removed element {} from {}", pid, mapName);
                break;
            }
        }

    }

    public RegionDto getHeadRegion() {
        // Region of whichever head iteration yields first, as ConcurrentHashMap has no defined
        // order; null when no head is stored.
        return headMap.isEmpty() ? null : headMap.values().iterator().next().getRegion();
    }

    public E getHead(String region, String version, String profile) {
        return headMap.get(ver(profile, region, version));
    }

    public E getHead(String region, String version) {
        // Profile comes from LoginHelper's current profile code.
        return getHead(region, version, LoginHelper.getCurrentProfileCode());
    }

    public E getHead(RegionDto region, String version) {
        return getHead(region, version, LoginHelper.getCurrentProfileCode());
    }

    public E getHead(RegionDto region, String version, String profile) {
        return region != null ? getHead(region.getCode(), version, profile) : getHead();
    }

    public E getHead(RegionVersionDto rv) {
        return (rv != null) ? getHead(rv.getRegionCode(), rv.getNumber()) : getHead();
    }

    public E getHead(RegionDto region, RegionVersionDto rv) {
        // Both region and version must be non-null, otherwise the default head is returned even if
        // one of them is given.
        return region != null && rv != null ? getHead(region.getCode(), rv.getNumber(), region.getProfileCode()) : getHead();
    }

    public E getHead(RegionVersion rv) {
        // Profile is taken from the version's own region, not from the current login.
        return (rv != null) ? getHead(rv.getRegionCode(), rv.getNumber(), rv.getRegion().getProfile().getCode()) : getHead();
    }

    public E getHead() {
        return headMap.get(DEFAULT_VER);
    }

    public Collection<E> getAll() {
        // A live view of the map's values, reflecting later puts and removes.
        return guidMap.values();
    }

    public Collection<E> getHeads() {
        return headMap.values();
    }


    private String ver(E p) {
        String region = null;
        String version = null;
        String profile = null;

        RegionDto r = p.getRegion();
        RegionVersionDto rv = p.getRegionVersion();

        // Without a region, profile stays null and the region code comes from the version; string
        // concatenation then gives keys like "null@R1/2".
        if (r != null) {
            region = r.getCode();
            profile = r.getProfileCode();
        }

        if (rv != null) {
            version = rv.getNumber();
            if (region == null) {
                region = rv.getRegionCode();
            }
        }

        return ver(profile, region, version);
    }

    /**
     * Zwraca klucz wersji elementu (profil@region/wersja) lub wersję domyślną, gdy brak regionu lub wersji.
     */
    private String ver(String profile, String region, String version) {
        // Example: profile P, region R1, version 2 give "P@R1/2"; a null region or version gives
        // "0" whatever the others hold.
        return region != null && version != null ? profile + "@"+ region+"/"+ version : DEFAULT_VER;
    }

    /**
     * Zwraca id wersji elementu wykorzystywany <strong>jako ostateczne PK</strong> elementu.
     */
    private String guid(E p) {
        return guid(ver(p), p.getElementSid());
    }


    /**
     * Zwraca id wersji elementu wykorzystywany <strong>jako ostateczne PK</strong> elementu.
     */
    private String guid(String version, int sid) {
        // Example: version key "P@R1/2" and sid 7 give "@P@R1/2:7"; an element without a version
        // gives "@0:7".
        return "@" + version + ":" + sid;
    }

    // get/is

    public String getCode() {
        return code;
    }

    public boolean isEmpty() {
        // Follows guidMap, which holds every element, not only heads.
        return guidMap.isEmpty();
    }

    // utils

    public String toString() {
        return "CodeGroup[" +
                "code=" + code +
                Printer.print(guidMap.entrySet(), "guid map") +
                Printer.print(headMap.entrySet(), "head map") +
                ']';
    }
}
