package pl.dormezo.mpp.mp.hilo;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

public class IdentifierDaoImpl extends JdbcDaoSupport implements IdentifierDao {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private DialectTemplate dialect;

    IdentifierDaoImpl(DataSource dataSource) {
        // The dialect is read from the global registry once, at construction.
        dialect = DialectRegistry.getDialectTemplate();
        super.setDataSource(dataSource);
    }

    @Override
    public int getUniqueId(String region) {
        log.trace("fetching sequence ({}) next value", region);
        // The result is unboxed to int, so a null result from the query throws
        // NullPointerException.
        int id = getJdbcTemplate().queryForObject(dialect.selectFromSequence(region), Integer.class);
        log.trace("fetched sequence ({}) value: {}", region, id);
        return id;
    }
}
