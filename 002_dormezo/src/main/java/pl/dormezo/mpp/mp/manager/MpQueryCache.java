package pl.dormezo.mpp.mp.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.manager.query.QueryKey;
import pl.dormezo.mpp.mp.manager.query.StringList;

@Component
public class MpQueryCache {

    /**
     * QueryKey needs consistent equals and hashCode. get returns null on a miss, and a null key or
     * list throws.
     */
    private Map<QueryKey, StringList> cache = new ConcurrentHashMap<QueryKey, StringList>();

    public void put(QueryKey key, StringList list) {
        cache.put(key, list);
    }

    public StringList get(QueryKey key) {
        return cache.get(key);
    }
}
