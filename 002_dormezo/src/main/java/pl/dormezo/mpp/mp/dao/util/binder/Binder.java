/*
 * Collects named query parameters in insertion order and hands them to a JPA query, an array or a
 * collection.
 */
package pl.dormezo.mpp.mp.dao.util.binder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Binder {

    static final Logger log = LoggerFactory.getLogger(Binder.class);

    /**
     * A LinkedHashMap keeps first-insertion order, so args() follows the order of set calls.
     * Setting a name again replaces its value but keeps its position.
     */
    Map<String, Object> binding = new LinkedHashMap<>();

    public void set(String parameterName, Object value) {
        binding.put(parameterName, value);
    }

    /**
     * Wraps the value as %value%. A null value becomes the text %null%.
     */
    public void setLike(String parameterName, String value) {
        set(parameterName, "%" + value + "%");
    }
    
    /**
     * Names entries prefix@0, prefix@1 and so on. A null element throws.
     */
    public void setLowercase(String prefix, List<String> list) {

        int i = 0;
        for (String e : list) {
            set(prefix + "@" + (i++), e.toLowerCase());
        }
    }

    public void bind(Query query) {
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            query.setParameter(e.getKey(), e.getValue());
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
        }
    }

    public Object[] args() {
        return binding.values().toArray();
    }

    /**
     * Returns the map's live values view rather than a copy, unlike args().
     */
    public Collection<Object> argsList() {
        return binding.values();
    }
}
