/*
 * Keeps one process-wide database dialect and schema, and the SQL template built from them, in
 * static volatile fields. setDialect and setSchema replace a value and drop the cached template,
 * so the next getDialectTemplate builds a fresh one from the current pair. If no dialect was set,
 * getDialect falls back to the system property on first use. Both getters read without locking
 * when a value is present and lock only to fill a missing one.
 */
package pl.dormezo.hyperon.runtime.sql;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;

/**
 * Holds the dialect of the program's database for code that has no other way to reach it (the
 * JPA naming strategy, DAOs). It is set once at startup with {@link #setDialect(String)} from the
 * setting "mpp.database.dialect"; until then the JVM system property of that name is used, if
 * present.
 */
public final class DialectRegistry {

    /** Setting (and system property) naming the dialect. */
    public static final String DIALECT_PROPERTY = "mpp.database.dialect";

    private static volatile HyperonDialect dialect;
    private static volatile String schema;
    private static volatile DialectTemplate template;

    private DialectRegistry() {
    }

    /**
     * @param name a dialect name, see {@link HyperonDialect#of(String)}
     * @throws HyperonIllegalStateException when the name names no dialect
     */
    public static synchronized void setDialect(String name) {
        HyperonDialect d = HyperonDialect.of(name);
        if (d == null) {
            throw new HyperonIllegalStateException("unknown database dialect: '" + name
                    + "', known dialects: hsqldb, postgresql");
        }
        dialect = d;
        // Clearing the template makes the next getDialectTemplate rebuild it with the new dialect.
        template = null;
    }

    /**
     * Sets the schema that qualifies the tables and sequences of raw SQL; null or blank for the
     * connection's default schema.
     */
    public static synchronized void setSchema(String schemaName) {
        schema = schemaName;
        // As with the dialect, a schema change takes effect through a rebuilt template.
        template = null;
    }

    /**
     * @throws HyperonIllegalStateException when no dialect was set
     */
    public static HyperonDialect getDialect() {
        HyperonDialect d = dialect;
        if (d != null) {
            return d;
        }
        synchronized (DialectRegistry.class) {
            // The check is repeated under the lock so that only one thread resolves the property;
            // the call to setDialect can enter because this thread already holds the same class
            // monitor.
            if (dialect == null) {
                String name = System.getProperty(DIALECT_PROPERTY);
                if (name == null) {
                    throw new HyperonIllegalStateException("database dialect not set, set '"
                            + DIALECT_PROPERTY + "' (hsqldb or postgresql)");
                }
                setDialect(name);
            }
            return dialect;
        }
    }

    /**
     * @return the template for the current dialect and schema
     */
    public static DialectTemplate getDialectTemplate() {
        DialectTemplate t = template;
        if (t != null) {
            return t;
        }
        // The dialect is resolved before the lock is taken; this throws when neither a setting nor
        // the property names one.
        HyperonDialect d = getDialect();
        synchronized (DialectRegistry.class) {
            if (template == null) {
                template = new DialectTemplate(d, schema);
            }
            return template;
        }
    }
}
