/*
 * Collects configuration and assembles an engine in create. The invokers and the decoding strategy
 * exist from construction, so callers can configure them before create wires them in. The domain
 * DAO, version resolver and external storage DAO are each built lazily, once, under the factory
 * lock. create builds the domain cache when it is enabled, then the JDBC DAO and the engine. It
 * binds the decoding strategy to the engine if the strategy has none, registers the same global
 * objects with both invokers, and starts the watcher when asked to.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.constants.FunctionCode;
import pl.dormezo.hyperon.runtime.core.domain.AbstractDomainCacheManager;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheJdbcDao;
import pl.dormezo.hyperon.runtime.core.domain.DomainCacheRefreshController;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCache;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCacheProvider;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.dao.external.ExternalStorageDao;
import pl.dormezo.hyperon.runtime.function.log.Logger;
import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.RhinoFunctionInvoker;
import pl.dormezo.hyperon.runtime.rhino.RhinoDate;
import pl.dormezo.hyperon.runtime.rhino.RhinoDomain;
import pl.dormezo.hyperon.runtime.rhino.RhinoHyperon;
import pl.dormezo.hyperon.runtime.rhino.RhinoMath;
import pl.dormezo.hyperon.runtime.rhino.RhinoStr;
import pl.dormezo.hyperon.runtime.rhino.RhinoType;
import pl.dormezo.hyperon.runtime.rhino.RhinoUtil;
import pl.dormezo.hyperon.runtime.sql.DialectRegistry;
import pl.dormezo.hyperon.runtime.sql.DialectTemplate;

/**
 * Builds an engine over the program's database. The parts that exist before the engine (the
 * function invokers, the decoding strategy, the domain cache DAO and the version resolver) can be
 * taken from the factory and configured first; {@link #create()} then puts them together and
 * gives the invokers their global objects: log, date, math, str, util, type, domain and, until
 * others are set, mpp and hyperon for the engine itself.
 */
public class HyperonEngineFactory {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(HyperonEngineFactory.class);

    /**
     * Already wrapped by the connection interceptor when one is given, so every DAO made here
     * takes its connections through that wrapper.
     */
    private final DataSource dataSource;

    /**
     * Created eagerly and final, so the getters hand out the very instances that create later
     * passes to the engine and fills with globals.
     */
    private final RhinoFunctionInvoker rhinoFunctionInvoker = new RhinoFunctionInvoker();
    private final GroovyFunctionInvoker groovyFunctionInvoker = new GroovyFunctionInvoker();
    private final DecodingStrategy decodingStrategy = new DecodingStrategy();
    /**
     * create passes this map to the engine DAO; names are resolved against it when parameters use
     * an external source.
     */
    private final Map<String, DataSource> externalDataSources = new ConcurrentHashMap<>();

    /**
     * Volatile because getDialectTemplate reads it without the factory lock, through suppliers
     * held by the DAOs. Null means the registry's default template is used.
     */
    private volatile DialectTemplate dialectTemplate;
    /**
     * Each of these is built on first request by its synchronized getter and then kept, so the
     * engine, the domain cache provider and the domain cache share one resolver and one domain
     * DAO.
     */
    private DomainCacheJdbcDao domainCacheJdbcDao;
    private EffectiveVersionResolver effectiveVersionResolver;
    private ExternalStorageDao externalStorageDao;

    private boolean autoStartWatchers = true;
    private boolean enableDomainCache;
    private boolean refreshOnlyViaWatcher;
    private boolean valueNeverNull;
    private LevelCreatorInterceptor levelCreatorInterceptor;
    /**
     * A default logger exists from the start, so the log global is set even when setLogger is
     * never called.
     */
    private Logger logger = new Logger();
    private SessionProvider sessionProvider;

    /**
     * These stay null until redefineDomainCache or the first create with the domain cache on;
     * after that, every later create reuses them.
     */
    private MpDomainCache domainCache;
    private MpDomainCacheProvider domainCacheProvider;
    private AbstractDomainCacheManager domainCacheManager;

    /**
     * @param connectionInterceptor how connections are taken from the data source; null to take
     *                              them as it gives them
     */
    public HyperonEngineFactory(DataSource dataSource, ConnectionInterceptor connectionInterceptor) {
        // The interceptor is applied once, here; everything below works with the wrapped source.
        this.dataSource = connectionInterceptor != null ? connectionInterceptor.intercept(dataSource) : dataSource;
    }

    /**
     * Whether the engine starts its own watcher, which empties its caches whenever parameters or
     * functions are stored anew (default true).
     */
    public void setAutoStartWatchers(boolean autoStartWatchers) {
        this.autoStartWatchers = autoStartWatchers;
    }

    /**
     * Whether the engine gets a domain cache (default false).
     */
    public void setEnableDomainCache(boolean enableDomainCache) {
        this.enableDomainCache = enableDomainCache;
    }

    /**
     * Whether cached parameters and functions are refreshed only when the watchers invalidate them;
     * otherwise (the default) each use checks that the stored version was not updated since.
     */
    public void setRefreshOnlyViaWatcher(boolean refreshOnlyViaWatcher) {
        this.refreshOnlyViaWatcher = refreshOnlyViaWatcher;
    }

    /**
     * Whether a nullable parameter without a matching row gives an empty value rather than null
     * (default false).
     */
    public void setValueNeverNull(boolean valueNeverNull) {
        this.valueNeverNull = valueNeverNull;
    }

    public void setLevelCreatorInterceptor(LevelCreatorInterceptor levelCreatorInterceptor) {
        this.levelCreatorInterceptor = levelCreatorInterceptor;
    }

    /**
     * Sets the logger functions write to ("log").
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setSessionProvider(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    /**
     * Sets the schema the program's tables are read from, in place of the connection's default.
     */
    public void setDbSchema(String dbSchema) {
        // Reads the dialect from the registry at call time and pairs it with the schema. DAOs
        // holding the getDialectTemplate supplier see the change on their next read.
        this.dialectTemplate = new DialectTemplate(DialectRegistry.getDialect(), dbSchema);
    }

    /**
     * Adds data sources that parameters with an external source read their rows from, by name.
     */
    public void addExternalDataSources(Map<String, DataSource> dataSources) {
        // When a name is added twice, the later data source replaces the earlier one.
        externalDataSources.putAll(dataSources);
    }

    /**
     * Puts the given domain cache, its provider and its manager in place of those the engine
     * would make.
     */
    public void redefineDomainCache(MpDomainCache cache, MpDomainCacheProvider provider, AbstractDomainCacheManager manager) {
        // These take effect at the next create with the domain cache on. createDomainCache then
        // builds none of its own, because domainCache is set, but it still rewires the cache's
        // manager and session provider.
        this.domainCache = cache;
        this.domainCacheProvider = provider;
        this.domainCacheManager = manager;
    }

    public DecodingStrategy getDecodingStrategy() {
        return decodingStrategy;
    }

    public RhinoFunctionInvoker getRhinoFunctionInvoker() {
        return rhinoFunctionInvoker;
    }

    public GroovyFunctionInvoker getGroovyFunctionInvoker() {
        return groovyFunctionInvoker;
    }

    public synchronized DomainCacheJdbcDao getDomainCacheJdbcDao() {
        if (domainCacheJdbcDao == null) {
            // Given the method reference rather than the template, so a schema set afterwards is
            // still used.
            domainCacheJdbcDao = new DomainCacheJdbcDao(dataSource, this::getDialectTemplate);
        }
        return domainCacheJdbcDao;
    }

    public synchronized EffectiveVersionResolver getEffectiveVersionResolver() {
        if (effectiveVersionResolver == null) {
            effectiveVersionResolver = new EffectiveVersionResolver(dataSource, this::getDialectTemplate);
        }
        return effectiveVersionResolver;
    }

    public synchronized ExternalStorageDao getExternalStorageDao() {
        if (externalStorageDao == null) {
            // Takes the template current at this first call; a later setDbSchema does not reach
            // this DAO.
            externalStorageDao = new ExternalStorageDao(dataSource, getDialectTemplate());
        }
        return externalStorageDao;
    }

    /**
     * @return the provider of the engine's domain cache; null when the engine has none
     */
    public MpDomainCacheProvider getDomainCacheProvider() {
        // Null while the domain cache is off. Otherwise it is the provider redefineDomainCache set
        // or createDomainCache made, which is null before either has run.
        return enableDomainCache ? domainCacheProvider : null;
    }

    public synchronized HyperonEngineImpl create() {
        // The cache is built before the engine because the engine and the domain global both
        // receive it.
        MpDomainCache cache = enableDomainCache ? createDomainCache() : null;
        // Given suppliers rather than values, so the dialect template and the external storage DAO
        // are fetched when the DAO needs them.
        EngineJdbcDao dao = new EngineJdbcDao(dataSource, this::getDialectTemplate, externalDataSources, this::getExternalStorageDao);
        HyperonEngineImpl engine = new HyperonEngineImpl(dao, getEffectiveVersionResolver(), sessionProvider,
                levelCreatorInterceptor, decodingStrategy, rhinoFunctionInvoker, groovyFunctionInvoker, cache,
                valueNeverNull, refreshOnlyViaWatcher);
        // A strategy already bound to an engine keeps that engine; otherwise it decodes through
        // the engine made here.
        if (decodingStrategy.getEngine() == null) {
            decodingStrategy.setEngine(engine);
        }
        // mpp and hyperon each get their own wrapper around the same engine.
        addGlobalObject(FunctionCode.MPP.code(), new RhinoHyperon(engine));
        addGlobalObject(FunctionCode.HYPERON.code(), new RhinoHyperon(engine));
        addGlobalObject(FunctionCode.LOG.code(), logger);
        addGlobalObject(FunctionCode.DATE.code(), new RhinoDate());
        addGlobalObject(FunctionCode.MATH.code(), new RhinoMath());
        addGlobalObject(FunctionCode.STR.code(), new RhinoStr());
        addGlobalObject(FunctionCode.UTIL.code(), new RhinoUtil());
        addGlobalObject(FunctionCode.TYPE.code(), new RhinoType());
        // Receives null when the domain cache is off.
        addGlobalObject(FunctionCode.DOMAIN.code(), new RhinoDomain(cache));
        // When this is off, the caches are emptied only through the engine's runtime configuration
        // or refreshed on a changed last update.
        if (autoStartWatchers) {
            engine.startWatcher();
        }
        LOG.info("engine created, domain cache {}, refresh only via watcher {}, value never null {}",
                enableDomainCache ? "on" : "off", refreshOnlyViaWatcher, valueNeverNull);
        return engine;
    }

    private MpDomainCache createDomainCache() {
        if (domainCache == null) {
            // Only when no cache was given: the provider, manager and cache are made together, and
            // the manager gets its own refresh controller over the same domain DAO.
            domainCacheProvider = new MpDomainCacheProvider(getDomainCacheJdbcDao(), getEffectiveVersionResolver());
            // Instantiated through an empty anonymous subclass; nothing is overridden.
            domainCacheManager = new AbstractDomainCacheManager(domainCacheProvider,
                    new DomainCacheRefreshController(getDomainCacheJdbcDao())) {
            };
            domainCache = new MpDomainCache();
        }
        // Set on every create, so a reused or given cache is rewired to the current manager and
        // session provider.
        domainCache.setDomainCacheManager(domainCacheManager);
        domainCache.setSessionProvider(sessionProvider);
        return domainCache;
    }

    private void addGlobalObject(String name, Object object) {
        // Both invokers get the same object under the same name, so Rhino and Groovy functions see
        // identical globals.
        rhinoFunctionInvoker.addGlobalObject(name, object);
        groovyFunctionInvoker.addGlobalObject(name, object);
    }

    private DialectTemplate getDialectTemplate() {
        // Read once into a local, so the null check and the return see the same value even if
        // setDbSchema runs concurrently.
        DialectTemplate template = dialectTemplate;
        return template != null ? template : DialectRegistry.getDialectTemplate();
    }
}
