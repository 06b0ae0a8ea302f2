/*
 * Every connection this data source gives out is a dynamic proxy, and every statement that
 * connection creates or prepares is a further proxy that times its execute calls. Control runs
 * from DataSourceProxy through ConnectionHandler to StatementHandler, and each handler forwards
 * the call to the real object before wrapping or measuring around it. The SQL captured at prepare
 * time is reused when execute is called without it, and all timings go to the JdbcProfiler
 * singleton.
 */
package pl.dormezo.hyperon.runtime.profiler.jdbc.proxy;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import pl.dormezo.hyperon.runtime.profiler.jdbc.JdbcProfiler;

/**
 * A data source that records in {@link JdbcProfiler} how long each statement run through its
 * connections takes, keyed by the SQL text. Everything else is passed to the wrapped data
 * source, which {@link #unwrap(Class)} gives back.
 */
public class DataSourceProxy implements DataSource {

    private final DataSource target;

    public DataSourceProxy(DataSource target) {
        this.target = target;
    }

    public DataSource getTarget() {
        return target;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return profiled(target.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return profiled(target.getConnection(username, password));
    }

    private static Connection profiled(Connection connection) {
        // Only the Connection interface is proxied, so casting the result to a driver-specific
        // connection class fails.
        return (Connection) Proxy.newProxyInstance(DataSourceProxy.class.getClassLoader(),
                new Class<?>[]{Connection.class}, new ConnectionHandler(connection));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return target.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        target.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        target.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return target.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return target.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The wrapped source itself is checked first and only then asked to unwrap further, so
        // unwrap(DataSource.class) returns the real source rather than this proxy.
        if (iface.isInstance(target)) {
            return iface.cast(target);
        }
        return target.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(target) || target.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        return "DataSourceProxy[" + target + "]";
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            // Reflection wraps the target's exception in InvocationTargetException; rethrowing the
            // cause lets callers catch the original SQLException.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Hands out profiled statements.
     */
    private static final class ConnectionHandler implements InvocationHandler {

        private final Connection connection;

        ConnectionHandler(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = DataSourceProxy.invoke(connection, method, args);
            String name = method.getName();
            // This branch covers createStatement, prepareStatement and prepareCall; every other
            // result, such as metadata, passes through unwrapped.
            if (result instanceof Statement && (name.equals("createStatement") || name.startsWith("prepare"))) {
                // prepareStatement and prepareCall take the SQL as their first argument;
                // createStatement has none or only int options, so its SQL stays null here.
                String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
                // The narrowest of the three interfaces is picked, so the proxy can still be cast
                // to the type the caller asked for, e.g. a PreparedStatement.
                Class<?> type = result instanceof CallableStatement ? CallableStatement.class
                        : result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
                return Proxy.newProxyInstance(DataSourceProxy.class.getClassLoader(), new Class<?>[]{type},
                        new StatementHandler((Statement) result, sql));
            }
            return result;
        }
    }

    /**
     * Times the execute calls of a statement.
     */
    private static final class StatementHandler implements InvocationHandler {

        private final Statement statement;
        private final String preparedSql;

        StatementHandler(Statement statement, String preparedSql) {
            this.statement = statement;
            this.preparedSql = preparedSql;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only the execute family (execute, executeQuery, executeUpdate, executeBatch and
            // similar) is timed; setters, addBatch and close go straight through.
            if (!method.getName().startsWith("execute")) {
                return DataSourceProxy.invoke(statement, method, args);
            }
            // A SQL argument given to the call wins over the prepared text, as with
            // Statement.execute(sql).
            String sql = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql;
            long start = System.currentTimeMillis();
            try {
                return DataSourceProxy.invoke(statement, method, args);
            } finally {
                // The time is recorded in finally, so failing statements are timed too. A plain
                // statement's executeBatch has no SQL and is keyed "(batch)", and trimming merges
                // texts that differ only in outer whitespace.
                JdbcProfiler.getSingleton().addTime(sql == null ? "(batch)" : sql.trim(), System.currentTimeMillis() - start);
            }
        }
    }
}
