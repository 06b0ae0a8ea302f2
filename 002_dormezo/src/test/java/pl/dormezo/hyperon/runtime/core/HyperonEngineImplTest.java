/*
 * Runs the parameter engine end to end over an in-memory HSQLDB that engine-test.sql fills once
 * per class. The class-level setup builds one engine through HyperonEngineFactory, and the tests
 * read parameters with get or run functions with call, passing a HyperonContext. The engine learns
 * the session user only through the USER slot. Every test therefore sets it first, because JUnit
 * runs tests in no fixed order and a user left by one test would reach the next.
 */
package pl.dormezo.hyperon.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.tordetra.engine.core.ParameterValueNotFoundException;
import org.tordetra.engine.core.UnknownParameterException;

import pl.dormezo.hyperon.runtime.sql.DialectRegistry;

public class HyperonEngineImplTest {

    /**
     * A one-element array lets the session lambda in setUp read a value that the tests change
     * later; null stands for no session user.
     */
    private static final String[] USER = new String[1];

    private static HyperonEngineImpl engine;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before the factory builds the engine, so the engine is created with the HSQLDB
        // dialect already registered.
        DialectRegistry.setDialect("hsqldb");
        JDBCDataSource ds = new JDBCDataSource();
        ds.setUrl("jdbc:hsqldb:mem:engine-test");
        ds.setUser("SA");
        try (Connection c = ds.getConnection()) {
            ScriptUtils.executeSqlScript(c, new ClassPathResource("pl/dormezo/hyperon/runtime/core/engine-test.sql"));
        }
        HyperonEngineFactory factory = new HyperonEngineFactory(ds, null);
        // With automatic watchers off, the engine starts no watchers of its own beside the tests.
        factory.setAutoStartWatchers(false);
        // The lambda reads USER[0] at each call, so a test switches user by assigning the slot,
        // without rebuilding the engine.
        factory.setSessionProvider(() -> USER[0]);
        engine = factory.create();
    }

    /**
     * Reads the output level "rate" of the parameter "tariff" for the given context.
     */
    private static BigDecimal rate(HyperonContext ctx) {
        return engine.get("tariff", ctx).getBigDecimal("rate");
    }

    @Test
    public void matchesRowsToGivenOrContextValuesPreferringNamedValuesToDefaults() {
        USER[0] = null;
        assertEquals(new BigDecimal("1.5"), rate(new HyperonContext(25, "A")));
        assertEquals(new BigDecimal("2.0"), rate(new HyperonContext().set("policy.age", 40).set("policy.product", "A")));
        assertEquals(new BigDecimal("9.9"), rate(new HyperonContext(25, "B")));
    }

    @Test
    public void unknownParameterAndUnmatchedValuesFail() {
        USER[0] = null;
        // A parameter name the engine does not know fails before any matching; a known parameter
        // with no row for "Y" fails with the other exception.
        assertThrows(UnknownParameterException.class, () -> engine.get("nothing", new HyperonContext()));
        assertThrows(ParameterValueNotFoundException.class, () -> engine.get("strict", new HyperonContext("Y")));
    }

    @Test
    public void usersSeeTheirSessionCopyAndTheirChosenRegionVersion() {
        // A user with a session copy of tariff gets the copy's rate 5.0, while the next user still
        // gets the published 1.5.
        USER[0] = "anna";
        assertEquals(new BigDecimal("5.0"), rate(new HyperonContext(25, "A")));
        USER[0] = "bob";
        assertEquals(new BigDecimal("1.5"), rate(new HyperonContext(25, "A")));
        // For "regional", two users get different rows, "one" and "two", from the region version
        // each has chosen.
        assertEquals("one", engine.get("regional", new HyperonContext()).row(0).getString("v"));
        USER[0] = "carl";
        assertEquals("two", engine.get("regional", new HyperonContext()).row(0).getString("v"));
    }

    @Test
    public void functionsAndCascadesRunForTheContext() {
        USER[0] = null;
        HyperonContext ctx = new HyperonContext().set("policy.age", 20).set("policy.product", "A");
        // The result is read through Number because its concrete type is not fixed; with argument
        // 200 it must come out as 300.
        assertEquals(300.0, ((Number) engine.call("premium", ctx, 200)).doubleValue(), 1e-9);
        assertEquals(new BigDecimal("90.0"), engine.call("discount", ctx, new BigDecimal(100)));
        // compareTo is used so that a result of 150 with any scale passes, which equals would
        // reject.
        assertEquals(0, new BigDecimal(150).compareTo(engine.get("quote", ctx).getBigDecimal()));
    }
}
