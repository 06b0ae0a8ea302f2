/*
 * Binder variant whose bind sets every collected entry as a named parameter on a JPA query, in
 * insertion order.
 */
package pl.dormezo.mpp.mp.dao.util.binder;

import java.util.Map;

import javax.persistence.Query;

public class JpaBinder extends Binder {
    @Override
    public void bind(Query query) {
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            query.setParameter(e.getKey(), e.getValue());
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
        }
    }
}
