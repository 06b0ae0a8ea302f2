/*
 * Checks the domain cache over an in-memory HSQLDB filled with the engine script followed by the
 * domain script. The cache, provider and manager are built on the factory's own domain DAO and
 * version resolver, so they read the same data and versions as the engine. The attribute value
 * provider can only be attached after create, because its resolver takes the built engine. As in
 * the engine test, USER decides which session copies the lookups see.
 */
package pl.dormezo.hyperon.runtime.core.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Connection;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.core.HyperonEngineFactory;
import pl.dormezo.hyperon.runtime.core.HyperonEngineImpl;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObject;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCacheManager;
import pl.dormezo.mpp.cache.domain.GUIMpDomainRefreshController;

public class MpDomainCacheTest {

    private static final String[] USER = new String[1];

    private static MpDomainCache cache;

    @BeforeClass
    public static void setUp() throws Exception {
        DialectRegistry.setDialect("hsqldb");
        JDBCDataSource ds = new JDBCDataSource();
        ds.setUrl("jdbc:hsqldb:mem:domain-test");
        ds.setUser("SA");
        try (Connection c = ds.getConnection()) {
            ScriptUtils.executeSqlScript(c, new ClassPathResource("pl/dormezo/hyperon/runtime/core/engine-test.sql"));
            ScriptUtils.executeSqlScript(c, new ClassPathResource("pl/dormezo/hyperon/runtime/core/domain-test.sql"));
        }
        // wired as SpringContextMonitor wires it
        HyperonEngineFactory factory = new HyperonEngineFactory(ds, null);
        factory.setAutoStartWatchers(false);
        // Enabled before redefineDomainCache and create, so the engine is built with the domain
        // cache on.
        factory.setEnableDomainCache(true);
        MpDomainCacheProvider provider = new MpDomainCacheProvider(factory.getDomainCacheJdbcDao(), factory.getEffectiveVersionResolver());
        factory.redefineDomainCache(new GUIMpDomainCache(), provider, new GUIMpDomainCacheManager(provider,
                new GUIMpDomainRefreshController(factory.getDomainCacheJdbcDao())));
        factory.setSessionProvider(() -> USER[0]);
        HyperonEngineImpl engine = factory.create();
        // Attribute values of domain elements are computed through the engine, so this wiring
        // comes last.
        factory.getDomainCacheProvider().setAttributeValueProvider(new AttributeValueProvider(new AttributeValueResolver(engine), null));
        cache = engine.getDomainCache();
    }

    private static Object rate(HyperonDomainObject element) {
        // The "rate" attribute is evaluated for the context age 25, product A and returned as its
        // raw value.
        return element.getAttribute("rate").getValue(new HyperonContext(25, "A")).get();
    }

    @Test
    public void publishedDomainWithoutUser() {
        USER[0] = null;
        // Without a user only published elements count: P1 gives "5", P2 exists and P3 does not.
        assertEquals("5", rate(cache.getDomain("P", "/products[P1]")));
        // A path without the leading slash resolves as well.
        assertNotNull(cache.getDomain("P", "products[P2]"));
        assertNull(cache.getDomain("P", "/products[P3]"));
    }

    @Test
    public void sessionCopiesReplaceHideAndAddElementsForTheirUser() {
        USER[0] = "anna";
        HyperonDomainObject p1 = cache.getDomain("P", "/products[P1]");
        // The element found is the session copy, which reports 11 through getCopyFrom and gives
        // its own rate 5.0.
        assertEquals(Integer.valueOf(11), p1.getCopyFrom());
        assertEquals(new BigDecimal("5.0"), rate(p1));
        // For this user the session copies hide P2 and add P3, the reverse of the published state.
        assertNull(cache.getDomain("P", "/products[P2]"));
        assertNotNull(cache.getDomain("P", "/products[P3]"));
    }
}
