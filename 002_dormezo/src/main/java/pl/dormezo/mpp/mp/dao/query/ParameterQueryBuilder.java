/*
 * Supplies the SQL that stamps a parameter's last-update value and clears its DIGEST column,
 * passed through a dialect template obtained once per instance.
 */
package pl.dormezo.mpp.mp.dao.query;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

@Component
public class ParameterQueryBuilder {
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    public String updateLastUpdateAndNullifySha1JdbcStatement() {
        // Arguments are positional: the last-update value comes first, then the parameter ID.
        return dialect.parse("update @PARAMETER set LASTUPDATE = ?, DIGEST = NULL where ID = ?");
    }
}
