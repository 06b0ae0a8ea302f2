/*
 * Builds and wires the Hyperon runtime once the root Spring context is refreshed, and shuts its
 * background workers down when that context closes. On refresh, onApplicationEvent passes to
 * onStart and then setup. Setup configures a HyperonEngineFactory, creates the engine, and hands
 * the engine, the factory's DAOs and its script invokers to injected services. It then fills the
 * function, parameter, version and session caches, and starts the watchers only after that. On
 * close, cleanUp stops every watcher and job and then closes the external data sources.
 */
package pl.dormezo.mpp.mp.watcher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.core.HyperonEngineFactory;
import pl.dormezo.hyperon.runtime.core.HyperonEngineImpl;
import pl.dormezo.hyperon.runtime.core.StdFunctionInterceptor;
import pl.dormezo.hyperon.runtime.core.domain.AttributeValueProvider;
import pl.dormezo.hyperon.runtime.core.domain.AttributeValueResolver;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCacheProvider;
import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.RhinoFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.context.RhinoContextFactory;
import pl.dormezo.hyperon.runtime.rhino.RhinoHyperon;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCache;
import pl.dormezo.mpp.cache.domain.GUIMpDomainCacheManager;
import pl.dormezo.mpp.cache.domain.GUIMpDomainRefreshController;
import pl.dormezo.mpp.cache.users.UserCacheWatcher;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.external.CoreExternalDataSourceProvider;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.function.groovy.testinvoker.GroovyTestInvoker;
import pl.dormezo.mpp.mp.service.function.rhino.logger.SimulationLogger;
import pl.dormezo.mpp.mp.service.function.rhino.testinvoker.RhinoTestInvoker;
import pl.dormezo.mpp.mp.service.job.reject.ExpiredRemoteSessionRejectJob;
import pl.dormezo.mpp.mp.service.job.truncate.ParamTruncateJob;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.mp.tordetra.proxy.SpringConnectionInterceptor;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.spring.HyperonPropertyProvider;

/**
 * Receives every ApplicationEvent published to the context; only refresh and close events do
 * anything, all others pass through both type checks.
 */
@Component
public class SpringContextMonitor implements ApplicationListener<ApplicationEvent> {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;
    
    @Autowired
    private MppStartupLoader loader;
    
    @Autowired
    private FunctionCacheManager functionManager;
    
    @Autowired
    private ParamCacheManager parameterManager;
    
    @Autowired
    private VersionCacheManager versionManager;
    
    @Autowired
    private ParamWatcher paramWatcher;
    
    @Autowired
    private FunctionWatcher functionWatcher;
    
    @Autowired
    private VersionWatcher versionWatcher;
    
    @Autowired
    private UserCacheWatcher usersWatcher;
    
    @Autowired
    private SessionWatcher sessionWatcher;
    
    @Autowired
    private LicenseWatcher licenseWatcher;
    
    @Autowired
    private RefreshWatcher refreshWatcher;
    
    @Autowired
    private ParamService paramService;
    
    @Autowired
    private RhinoTestInvoker rhinoTestInvoker;
    
    @Autowired
    private GroovyTestInvoker groovyTestInvoker;
    
    @Autowired
    private WorkSessionService workSessionService;
    
    @Autowired
    private ParameterJdbcDao parameterJdbcDao;
    
    @Autowired
    private ParameterEntryRepository parameterEntryRepository;
    
    @Autowired
    private UserVersionCustomDao userVersionDao;

    @Autowired
    private ParamTruncateJob paramTruncateJob;

    @Autowired
    private ExpiredRemoteSessionRejectJob expiredRemoteSessionRejectJob;
    
    @Autowired
    private DomainCacheService domainCacheService;
    
    /**
     * When false, setup leaves all seven watchers unstarted and only logs that auto start is
     * disabled; the deprecated setter can also change it before setup runs.
     */
    @Value("${hyperon.watchers.autoStart:true}") 
    private boolean autoStartWatchers; 
    
    /**
     * Kept as a string rather than a boolean: getValueNeverNull treats only the exact text "false"
     * as false.
     */
    @Value("${mpp.engine.valueNeverNull:true}")
    private String confValueNeverNull;
    
    @Value("${mpp.build.version:1}")
    private String buildVersion;
    
    @Value("${mpp.build.number:1}")
    private String buildNumber;
    
    @Value("${mpp.logo.path:none}")
    private String logoPath;
    
    @Value(value = "${mpp.database.dialect}")
    private String dialect;
    
    /**
     * Defaults to null through the SpEL expression; setup passes the schema to the factory only
     * when it is non-empty, so an empty value behaves like an unset one.
     */
    @Value("${mpp.database.schema:#{null}}")
    private String dbSchema;

    @Autowired
    private CoreExternalDataSourceProvider externalDataSourceProvider;
    
    @Autowired
    private SpringConnectionInterceptor springConnectionInterceptor; 

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            onStart((ContextRefreshedEvent) event);
        }
        
        if (event instanceof ContextClosedEvent) {
            onClose((ContextClosedEvent) event);
        }
    }
    
    /**
     * Child contexts also publish their refresh events to listeners in the parent, so the parent
     * check limits setup to the root context's refresh.
     */
    private void onStart(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        if (context.getParent() == null) {
            try {
                logPlaceholders();
                setup(context);
            }
            catch(IllegalStateException e) {
                throw e;
            }
            catch (RuntimeException e) {
                log.error("MP initialization failed", e);
            }
        }
    }
    
    private void setup(ApplicationContext context) {
        emptyLine();
        log.info("Spring context started, initializing Hyperon Studio...");
        final long t = System.currentTimeMillis();
        
        logMppVersion(context);
        setupExternalDatasources();
        
        HyperonEngineFactory factory = new HyperonEngineFactory(dataSource, springConnectionInterceptor);
        // The factory's own watcher start is switched off; the injected watchers are started at
        // the end of setup according to autoStartWatchers.
        factory.setAutoStartWatchers(false);
        factory.setLevelCreatorInterceptor(new StdFunctionInterceptor(paramService));
        factory.setLogger(new SimulationLogger());
        factory.getDecodingStrategy().setEngine(paramService);
        factory.setEnableDomainCache(true);
        factory.setRefreshOnlyViaWatcher(false);
        factory.setValueNeverNull(getValueNeverNull());
        
        // The provider, refresh controller and manager all share the factory's domain cache DAO;
        // redefineDomainCache installs them, together with a fresh GUIMpDomainCache, before create
        // is called.
        MpDomainCacheProvider domainCacheProvider = new MpDomainCacheProvider(factory.getDomainCacheJdbcDao(), factory.getEffectiveVersionResolver());
        GUIMpDomainRefreshController domainRefreshController = new GUIMpDomainRefreshController(factory.getDomainCacheJdbcDao());
        GUIMpDomainCacheManager domainCacheManager = new GUIMpDomainCacheManager(domainCacheProvider, domainRefreshController);
        
        factory.redefineDomainCache(new GUIMpDomainCache(), domainCacheProvider, domainCacheManager);
        // The engine's session identity is the current login user name, looked up each time
        // through the method reference rather than captured once here.
        factory.setSessionProvider(LoginHelper::getCurrentUserName);
        factory.addExternalDataSources(externalDataSourceProvider.getDataSourceMap());

        if (StringUtils.isNotEmpty(dbSchema)) {
            factory.setDbSchema(dbSchema);
        }

        // Every factory setting above must be made before create; the steps below use both the new
        // engine and objects still taken from the factory.
        HyperonEngineImpl engine = factory.create();
        
        // Must come before the invoker setup below, because the RhinoHyperon globals and the
        // attribute value resolver all read through paramService.
        paramService.setup(engine); // might be used by invokers.
        parameterJdbcDao.setup(factory.getExternalStorageDao());
        parameterEntryRepository.setup(factory.getExternalStorageDao());
        
        // The attribute value provider is attached only when the factory exposes a domain cache
        // provider; its resolver reads attribute values through paramService, which already holds
        // the engine.
        if (factory.getDomainCacheProvider() != null) {
            AttributeValueProvider attrValueProvider = new AttributeValueProvider(new AttributeValueResolver(paramService), null);
            factory.getDomainCacheProvider().setAttributeValueProvider(attrValueProvider);
        }
        
        // The cast relies on the engine returning the GUIMpDomainCache passed to
        // redefineDomainCache; a different type would raise ClassCastException, which onStart logs
        // rather than rethrows.
        domainCacheService.setup((GUIMpDomainCache) engine.getDomainCache());
        
        RhinoFunctionInvoker invoker = factory.getRhinoFunctionInvoker();
        // Scripts see the same API under two global names, "mpp" and "hyperon", each backed by its
        // own RhinoHyperon instance over paramService; the Groovy invoker below gets the same
        // pair.
        invoker.addGlobalObject("mpp", new RhinoHyperon(paramService));
        invoker.addGlobalObject("hyperon", new RhinoHyperon(paramService));
        invoker.initContextFactory(new RhinoContextFactory());
        
        // The test invoker is given the Rhino invoker only after its globals and context factory
        // are in place.
        rhinoTestInvoker.init(invoker);

        GroovyFunctionInvoker groovyInvoker = factory.getGroovyFunctionInvoker();
        groovyInvoker.addGlobalObject("mpp", new RhinoHyperon(paramService));
        groovyInvoker.addGlobalObject("hyperon", new RhinoHyperon(paramService));
        
        groovyTestInvoker.init(groovyInvoker);
        
        // Caches load in this order: functions, parameters, versions, then sessions. Only the
        // function cache needs the factory, to reach both script invokers.
        setupFunctionCache(factory);
        setupParameterCache();
        setupVersionCache();
        setupSessionCache();
        
        // Watchers start only after every cache is filled, so their first refresh works on loaded
        // data.
        if (autoStartWatchers) {
            log.info("automatically starting core watchers...");
            
            paramWatcher.start();
            functionWatcher.start();
            versionWatcher.start();
            usersWatcher.start();
            sessionWatcher.start();
            licenseWatcher.start();
            refreshWatcher.start();
        } else {
            log.info("core watchers auto start is disabled.");
        }

        log.info("Hyperon Studio is fully initialized, time={}", (System.currentTimeMillis() - t));
    }
    
    /**
     * Registers external data sources against the main data source; this runs before the factory
     * reads the provider's data source map.
     */
    private void setupExternalDatasources() { externalDataSourceProvider.configure(dataSource); }

    private void closeExternalDatasources() { externalDataSourceProvider.close(); }

    private void emptyLine(){
        log.info("");
    }

    private void logPlaceholders() {
        emptyLine();
        HyperonPropertyProvider.printPlaceholders();
    }
    
    /**
     * The logo is logged only when getLogo finds a readable resource at logoPath; the version and
     * build numbers are logged in every case.
     */
    private void logMppVersion(ApplicationContext context){
        String logo = getLogo(context);
        if (logo != null) {
            log.info("\n\n{}\n", logo);
        }
        log.info("using version : {}  ", buildVersion);
        log.info("using build   : {}\n", buildNumber);
    }
    
    /**
     * Reads the whole resource as text in the platform default charset. It returns null when the
     * resource does not exist, or when reading fails, in which case the IOException is logged.
     */
    private String getLogo(ApplicationContext context){
        Resource r = context.getResource(logoPath);
        try {
            if (!r.exists())
                return null;
            
            return org.apache.commons.io.IOUtils.toString(r.getInputStream(), Charset.defaultCharset());
        }
        catch (IOException e) {
            log.error("", e);
        }
        
        return null;
    }

    /**
     * Uses the same root-context check as onStart, so closing a child context leaves the watchers
     * running; a failure is logged and does not interrupt context shutdown.
     */
    private void onClose(ContextClosedEvent event) {
        if (event.getApplicationContext().getParent() == null) {
            try {
                cleanUp();
            }
            catch (RuntimeException e) {
                log.error("MP stopping failed", e);
            }
        }
    }
    
    /**
     * Stops all seven watchers and both jobs, the truncate and expired remote session reject jobs,
     * which setup never starts here. After a short DateUtil.sleep it closes the external data
     * sources, so these are always closed last.
     */
    private void cleanUp() {
        log.info("Spring context closed, stopping deamons...");
        paramWatcher.stop();
        functionWatcher.stop();
        versionWatcher.stop();
        usersWatcher.stop();
        sessionWatcher.stop();
        licenseWatcher.stop();
        paramTruncateJob.stop();
        refreshWatcher.stop();
        expiredRemoteSessionRejectJob.stop();

        DateUtil.sleep(200);

        closeExternalDatasources();
    }
    
    /**
     * Loads every function through the startup loader, stores them in the manager, then
     * initializes it with the runtime function cache settings and both invokers; the logged size
     * is the count loaded from the loader.
     */
    private void setupFunctionCache(HyperonEngineFactory factory) {
        log.info("building function master index...");
        final long t = System.currentTimeMillis();
        
        final List<FunctionDto> all = loader.loadAllFunctions();
        functionManager.putAll(all);
        functionManager.initialize(paramService.runtimeConfiguration().getFunctionCache(), factory.getRhinoFunctionInvoker(), factory.getGroovyFunctionInvoker());
        
        final long time = System.currentTimeMillis() - t;
        log.info("function master index ready to use, size={}, time={}", all.size(), time);
    }
    
    /**
     * Same pattern as the function cache: load every parameter, put them into the manager, then
     * initialize it with the runtime parameter cache settings.
     */
    private void setupParameterCache() {
        log.info("building parameter master index...");
        final long t = System.currentTimeMillis();
        
        final List<ParameterDto> all = loader.loadAllParameters();
        parameterManager.putAll(all);
        parameterManager.initialize(paramService.runtimeConfiguration().getParamCache());
        
        final long time = System.currentTimeMillis() - t;
        log.info("parameter master index ready to use, size={}, time={}", all.size(), time);
    }
    
    private void setupVersionCache() {
        // Region versions go in first; per-user versions are then added one entry per user and
        // region record through putUserVersion.
        List<VersionData> versions = userVersionDao.getAllRegionVersions();
        versionManager.putAll(versions);
        
        List<UserVersionData> userVersions = userVersionDao.getUserRegionVersions();
        for (UserVersionData uv : userVersions) {
            versionManager.putUserVersion(uv.getUser(), uv.getVersionData());
        }

        // The guard ensures printState, which renders the whole version state, is built only when
        // debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("\n{}", versionManager.printState());
        }
    }
    
    /**
     * Brings the session cache in line with sessions that are still open, before the session
     * watcher can start.
     */
    private void setupSessionCache() {
        workSessionService.syncSessionCacheForOpenSessions();
    }

    /**
     * It changes the behaviour only if called before the root context's refresh event triggers
     * setup; afterwards the flag is no longer read.
     */
    @Deprecated
    public void setAutoStartWatchers(boolean autoStartWatchers) {
        this.autoStartWatchers = autoStartWatchers;
    }
    
    /**
     * The check is exact and case-sensitive: "false" gives false, while "False", "no" or the
     * default "true" all give true.
     */
    private boolean getValueNeverNull() {
        return ! ("false".equals(confValueNeverNull));
    }

}
