/*
 * Turns the collected bindings into a Spring named-parameter source for JDBC templates.
 */
package pl.dormezo.mpp.mp.dao.util.binder;

import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class JdbcBinder extends Binder {

    /**
     * Overloads bind rather than overriding it. Each call builds a fresh source holding every
     * current entry.
     */
    public SqlParameterSource bind() {
        MapSqlParameterSource mapping = new MapSqlParameterSource();
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
            mapping.addValue(e.getKey(), e.getValue());
        }
        return mapping;
    }
}
