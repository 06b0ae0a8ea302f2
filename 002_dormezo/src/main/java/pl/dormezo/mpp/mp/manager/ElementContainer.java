package pl.dormezo.mpp.mp.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Indexes elements both by id and by code@version; add and both remove methods update the two maps
 * together.
 */
public class ElementContainer<T extends Trackable> {

    private static final Logger log = LoggerFactory.getLogger(ElementContainer.class);

    private Map<Integer, T> idMap = new ConcurrentHashMap<>();
    private Map<String, T> uidMap = new ConcurrentHashMap<>();

    /**
     * Used when an element has no region version, so null and "0" give the same key, e.g. "A@0".
     */
    private static final String DEFAULT_VER = "0";

    public void add(T t) {
        idMap.put(t.getId(), t);
        uidMap.put(uid(t), t);
    }

    public boolean contains(String code, String ver) {
        return uidMap.containsKey(uid(code, ver));
    }

    public T get(String code, String ver) {
        return uidMap.get(uid(code, ver));
    }

    public T get(int id) {
        return idMap.get(id);
    }

    public void remove(String code, String ver) {
        String uid = uid(code, ver);
        T t = uidMap.remove(uid);
        if (t != null) {
            idMap.remove(t.getId());
        }
    }

    public void remove(int id) {
        T t = idMap.remove(id);
        if (t != null) {
            log.debug("removed session item by id: {}", t);
            String uid = uid(t);
            T t2 = uidMap.get(uid);
            // The uid entry is removed only if it still points to this id, since a later element
            // with the same code and version may have replaced it.
            if (t2 != null && t2.getId() == id) {
                uidMap.remove(uid);
                log.debug("removed session item by code: {}", t2);
            }
        }
    }

    public List<T> getAll() {
        // Returns a copy taken from idMap, so later changes to the container do not affect the
        // returned list.
        return new ArrayList<T>(idMap.values());
    }

    public boolean isEmpty() {
        // Emptiness is judged by idMap alone.
        return idMap.isEmpty();
    }

    private String uid(String code, String ver) {
        return code + '@' + (ver != null ? ver : DEFAULT_VER);
    }

    private String uid(T t) {
        return uid(t.getCode(), version(t));
    }

    private String version(T t) {
        RegionVersionDto rv = t.getRegionVersion();
        return rv != null ? rv.getNumber() : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Printer.print(idMap.entrySet(), "id map"));
        sb.append(Printer.print(uidMap.entrySet(), "uid map"));
        return sb.toString();
    }
}
