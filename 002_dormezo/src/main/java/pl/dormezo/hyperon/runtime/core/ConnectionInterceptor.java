package pl.dormezo.hyperon.runtime.core;

import javax.sql.DataSource;

/**
 * Decides how the engine obtains its database connections, e.g. so that they join the
 * transaction the calling thread runs in.
 */
public interface ConnectionInterceptor {

    /**
     * @return the data source the engine reads through, in place of the given one
     */
    DataSource intercept(DataSource dataSource);
}
