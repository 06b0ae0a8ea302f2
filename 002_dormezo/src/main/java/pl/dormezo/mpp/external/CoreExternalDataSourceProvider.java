/*
 * Builds pooled JDBC data sources for external databases named in configuration and keeps them by
 * code beside a standard data source. configure must run first. It stores the standard source and
 * reads a comma-separated list of codes. For each code it reads url, username and password
 * properties and registers a c3p0 pool wrapped in a DataSourceProxy. getDataSource then resolves a
 * code to a registered source, and close shuts the pools down in registration order.
 */
package pl.dormezo.mpp.external;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.EngineUtil;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.profiler.jdbc.proxy.DataSourceProxy;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;
import pl.dormezo.mpp.utils.spring.HyperonPropertyProvider;

@Component
public class CoreExternalDataSourceProvider {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keeps insertion order, so listing and closing follow the order of the configured codes. A
     * repeated code replaces the earlier entry.
     */
    private final Map<String, DataSource> dataSourceMap = new LinkedHashMap<>();

    /**
     * One dialect serves every external source, so all of them get the same driver class and
     * validation query.
     */
    private final DialectTemplate dialect = DialectRegistry.getDialectTemplate();

    private DataSource standardDataSource;

    /**
     * If the list property is blank or missing, only the standard source is available.
     */
    public void configure(DataSource dataSource) {
        standardDataSource = dataSource;

        String value = HyperonPropertyProvider.getProperty("mpp.external.datasources");
        if (StringUtils.isNotBlank(value)) {
            String[] codes = getDataSourceCodes(value);
            if (log.isInfoEnabled()) {
                log.info("creating external datasources: {}", Arrays.toString(codes));
            }
            for (String token : codes) {
                createDataSource(token);
            }
        }
    }

    /**
     * A blank code selects the standard source. A code that was skipped or failed to build yields
     * null from the map.
     */
    public DataSource getDataSource(String code) {
        if (StringUtils.isBlank(code)) {
            return standardDataSource;
        }
        return dataSourceMap.get(code);
    }

    /**
     * Returns the live map, whereas getDataSourceCodes returns a copy of the keys.
     */
    public Map<String, DataSource> getDataSourceMap() {
        return dataSourceMap;
    }

    /**
     * Splits on commas and trims each piece, e.g. "main, archive" gives "main" and "archive".
     */
    private String[] getDataSourceCodes(String text) {
        String[] tokens = EngineUtil.split(text, ',');
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim();
        }
        return tokens;
    }

    private void createDataSource(String dataSourceCode) {
        log.debug("");
        log.debug("creating datasource: {}", dataSourceCode);

        // With code "main", this reads the property datasource.main.url.
        String url = getProp("datasource.%s.url", dataSourceCode);
        String user = getProp("datasource.%s.username", dataSourceCode);
        String pass = getProp("datasource.%s.password", dataSourceCode);

        // Only url and user are required. A blank password triggers just the warning in getProp.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(user)) {
            log.warn("datasource {} - incomplete configuration, skipping...", dataSourceCode);
            return;
        }

        try {
            DataSource dataSource = createDataSource(url, user, pass);
            register(dataSourceCode, dataSource);
        } catch (PropertyVetoException | RuntimeException e) {
            log.error("failed to create datasource: " + dataSourceCode, e);
        }
    }

    private DataSource createDataSource(String url, String user, String pass) throws PropertyVetoException {
        ComboPooledDataSource ds = new ComboPooledDataSource();

        ds.setDriverClass(dialect.getJdbcDriverClassName());
        ds.setJdbcUrl(url);
        ds.setUser(user);
        ds.setPassword(pass);

        // Each pool starts with one connection and grows to at most eight.
        ds.setInitialPoolSize(1);
        ds.setMinPoolSize(1);
        ds.setMaxPoolSize(8);

        ds.setPreferredTestQuery(dialect.getValidationQuery());
        // c3p0 reads the test period, maximum connection age and unreturned-connection timeout in
        // seconds, and the checkout timeout in milliseconds. So a checkout waits up to two
        // minutes, and a connection held for two hours is reclaimed.
        ds.setIdleConnectionTestPeriod(20);
        ds.setMaxConnectionAge(600);
        ds.setCheckoutTimeout(120000);
        ds.setUnreturnedConnectionTimeout(7200);

        // The pool is wrapped in a proxy, which is why close unwraps it before closing.
        return new DataSourceProxy(ds);
    }

    public void close() {
        for (Map.Entry<String, DataSource> e : dataSourceMap.entrySet()) {
            String code = e.getKey();
            DataSource dataSource = e.getValue();

            log.info("closing external datasource: {}", code);
            close(dataSource);
        }
    }

    private void close(DataSource dataSource) {
        // Every source registered by this class is a proxy, so its target is taken first. A target
        // that is not a c3p0 pool is left untouched.
        if (dataSource instanceof DataSourceProxy) {
            dataSource = ((DataSourceProxy) dataSource).getTarget();
        }
        if (dataSource instanceof ComboPooledDataSource) {
            try {
                ((ComboPooledDataSource) dataSource).close();
            } catch (RuntimeException e) {
                // The error is logged so that one failing pool does not stop close from reaching
                // the next.
                log.error("failed to close external datasource", e);
            }
        }
    }

    public Collection<String> getDataSourceCodes() {
        return new ArrayList<>(dataSourceMap.keySet());
    }

    private void register(String code, DataSource dataSource) {
        log.info("registering datasource: {} -> {}", code, dataSource);
        dataSourceMap.put(code, dataSource);
    }

    /**
     * Builds the property name from the pattern and code. It warns on a blank value but still
     * returns it, leaving the caller to decide whether the value is required.
     */
    private String getProp(String pattern, String dataSourceCode) {
        String propName = String.format(pattern, dataSourceCode);
        String value = HyperonPropertyProvider.getProperty(propName);

        if (StringUtils.isBlank(value)) {
            log.warn("property not found: {}", propName);
        }
        return value;
    }
}
