/*
 * Wraps the engine's data source in Spring's transaction-aware proxy. The proxy gives out the
 * connection bound to the current thread's Spring-managed transaction when there is one, and a
 * connection from the wrapped source otherwise.
 */
package pl.dormezo.mpp.mp.tordetra.proxy;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.core.ConnectionInterceptor;

/**
 * Lets the engine read through the connection of the Spring transaction the calling thread runs
 * in, if any, so that it sees the changes of that transaction (e.g. a function tested in a work
 * session before the session's changes are committed).
 */
@Component
public class SpringConnectionInterceptor implements ConnectionInterceptor {

    @Override
    public DataSource intercept(DataSource dataSource) {
        // Each call returns a new proxy around the given source.
        return new TransactionAwareDataSourceProxy(dataSource);
    }
}
