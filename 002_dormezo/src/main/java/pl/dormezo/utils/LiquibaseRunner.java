/*
 * Runs Liquibase's update on the caller's connection and puts the connection's auto-commit mode
 * back afterwards. runLiquibase takes the connection from getConnection, passes a Liquibase from
 * createLiquibase to run, and restores auto-commit in finally. Subclasses can override
 * getConnection and run. SchemaStatus also calls createLiquibase, to read the same changelog.
 */
package pl.dormezo.utils;

import java.sql.Connection;
import java.sql.SQLException;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the program's database schema up to date: runs every change set of the changelog
 * {@link #CHANGELOG} (tables, sequences, indexes and the first administrator) that the database
 * has not run yet, on the connection of the given {@link Parameters}. The change sets already run
 * are recorded by Liquibase in the table DATABASECHANGELOG, so a second run changes nothing.
 * <p>
 * The connection is left open, with its auto-commit mode as it was.
 */
public class LiquibaseRunner {

    /** Classpath location of the changelog. */
    public static final String CHANGELOG = "db/changelog.xml";

    private static final Logger log = LoggerFactory.getLogger(LiquibaseRunner.class);

    /**
     * @throws SQLException when the connection cannot be read or reset
     * @throws LiquibaseException when the changelog cannot be read or a change set fails
     */
    public void runLiquibase(Parameters params) throws SQLException, LiquibaseException {
        Connection con = getConnection(params);
        // Reading the metadata already needs a usable connection; if it fails here, nothing has
        // run yet.
        log.info("database {} (user {}, dialect {}), changelog {}", con.getMetaData().getURL(), params.getUser(),
                params.getDialect(), CHANGELOG);
        // Recorded before the update, which may change it.
        boolean autoCommit = con.getAutoCommit();
        try {
            run(createLiquibase(con));
        } finally {
            // Liquibase turns auto-commit off where the database runs DDL in transactions.
            if (!con.isClosed() && con.getAutoCommit() != autoCommit) {
                // Reset only on an open connection whose mode has changed.
                con.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * @return the connection the runner works on, the one the parameters hold
     */
    public Connection getConnection(Parameters params) {
        return params.getCon();
    }

    /**
     * Runs the change sets not run yet.
     */
    protected void run(Liquibase liquibase) throws LiquibaseException {
        // Empty contexts and labels filter nothing out, so every change set not yet recorded in
        // DATABASECHANGELOG runs.
        liquibase.update(new Contexts(), new LabelExpression());
    }

    /**
     * @return Liquibase over the changelog and the given connection; it is not to be closed, since
     *         that would close the connection
     */
    static Liquibase createLiquibase(Connection con) throws LiquibaseException {
        // Liquibase picks its Database implementation from the database product the connection
        // reports.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(con));
        // The changelog is read through this class's class loader.
        return new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(LiquibaseRunner.class.getClassLoader()), database);
    }
}
