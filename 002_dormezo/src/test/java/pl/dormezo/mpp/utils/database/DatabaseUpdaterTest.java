/*
 * Runs DatabaseUpdater as start-up would: its private fields are set by reflection and
 * afterPropertiesSet is called, against a private in-memory HSQLDB for each test. The result is
 * read from the ERROR events that a logback ListAppender captures and from the tables in the
 * PUBLIC schema. setUp attaches the appender and creates the database; tearDown detaches it and
 * shuts the database down. The last test damages a created schema by hand and reads what
 * SchemaStatus.verifySchema reports in lenient and strict mode.
 */
package pl.dormezo.mpp.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import pl.dormezo.utils.Parameters;
import pl.dormezo.utils.SchemaStatus;
import pl.dormezo.utils.StatusLiquibase;

/**
 * The start-up schema job: update creates the schema and a second start finds it current, check
 * reports a missing schema without touching the database, skip takes no connection.
 */
public class DatabaseUpdaterTest {

    /**
     * The slf4j logger is cast to logback's Logger so an appender can be attached. The logger is
     * shared, so each test's appender must be detached afterwards or appenders would pile up on
     * it.
     */
    private final Logger log = (Logger) LoggerFactory.getLogger(DatabaseUpdater.class);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();
    private DataSource dataSource;

    @Before
    public void setUp() {
        appender.start();
        log.addAppender(appender);
        // A random database name gives each test an empty database of its own. sql.syntax_ora
        // turns on HSQLDB's Oracle syntax mode.
        dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:" + UUID.randomUUID() + ";sql.syntax_ora=true", "SA", "");
    }

    @After
    public void tearDown() throws SQLException {
        log.detachAppender(appender);
        try (Connection con = dataSource.getConnection()) {
            // Shutting down drops the in-memory database, so nothing carries over to the next
            // test.
            con.createStatement().execute("shutdown");
        }
    }

    @Test
    public void updateCreatesSchemaAndSecondStartFindsItCurrent() throws Exception {
        start(dataSource, "update");
        assertEquals(errors().toString(), 0, errors().size());
        assertTrue(tableNames().contains("PARAMETERENTRY"));

        // An empty action is the ordinary start, which must find the schema up to date and log no
        // error.
        start(dataSource, "");
        assertEquals(0, errors().size());
        StatusLiquibase status = new StatusLiquibase();
        try (Connection con = dataSource.getConnection()) {
            // Liquibase status on the updated database must find no pending change; otherwise the
            // assertion message shows what it found.
            status.runLiquibase(parameters(con));
            assertFalse(status.statusInfo(), status.somethingChange());
            // true asks for the strict check, which also flags columns that are not in the
            // changelog.
            SchemaStatus schema = SchemaStatus.verifySchema(con, parameters(con), true);
            assertTrue(schema.getConcatenatedInvalidTablesInfo(",") + schema.getConcatenatedAdditionalTablesInfo(","), schema.isSchemaOK());
        }
    }

    @Test
    public void checkReportsMissingSchemaAndChangesNothing() throws Exception {
        start(dataSource, "check");
        assertEquals(1, errors().size());
        // check only reports: exactly one error about the missing schema, and no table created.
        assertTrue(errors().get(0), errors().get(0).contains("database schema is missing"));
        assertTrue(tableNames().toString(), tableNames().isEmpty());
    }

    @Test
    public void skipTakesNoConnection() throws Exception {
        // no driver serves this URL: taking a connection would throw
        start(new DriverManagerDataSource("jdbc:none:", "SA", ""), "skip");
    }

    @Test
    public void verifySchemaFindsMissingColumnsAndAdditionalTables() throws Exception {
        start(dataSource, "update");
        try (Connection con = dataSource.getConnection()) {
            con.createStatement().execute("alter table externalstorage drop column value");
            con.createStatement().execute("alter table category add column extra int");
            con.createStatement().execute("create table leftover (id int)");
            // The lenient check lists the dropped column and the extra table but not the added
            // column. The strict check also reports category for its extra column.
            SchemaStatus lenient = SchemaStatus.verifySchema(con, parameters(con), false);
            assertEquals("externalstorage (missing columns: value)", lenient.getConcatenatedInvalidTablesInfo("|"));
            assertEquals("leftover", lenient.getConcatenatedAdditionalTablesInfo("|"));
            SchemaStatus strict = SchemaStatus.verifySchema(con, parameters(con), true);
            assertEquals("category (columns not in the changelog: extra)|externalstorage (missing columns: value)",
                    strict.getConcatenatedInvalidTablesInfo("|"));
        }
    }

    /**
     * Sets the private fields a container would inject, then runs the start-up job synchronously
     * in this thread.
     */
    private void start(DataSource ds, String action) throws Exception {
        DatabaseUpdater updater = new DatabaseUpdater();
        ReflectionTestUtils.setField(updater, "dataSource", ds);
        ReflectionTestUtils.setField(updater, "liquibaseAction", action);
        ReflectionTestUtils.setField(updater, "databaseUser", "SA");
        ReflectionTestUtils.setField(updater, "databaseDialect", "pl.dormezo.hyperon.sqldialect.MppHsqlDialect");
        updater.afterPropertiesSet();
    }

    private Parameters parameters(Connection con) {
        Parameters params = new Parameters();
        params.setCon(con);
        params.setUser("SA");
        params.setDialect("pl.dormezo.hyperon.sqldialect.MppHsqlDialect");
        return params;
    }

    private List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (ILoggingEvent event : appender.list) {
            // Only ERROR events count, so info or warning output from a normal start does not fail
            // the tests.
            if (event.getLevel() == Level.ERROR) {
                errors.add(event.getFormattedMessage());
            }
        }
        return errors;
    }

    private List<String> tableNames() throws SQLException {
        List<String> names = new ArrayList<>();
        try (Connection con = dataSource.getConnection();
             ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }
}
