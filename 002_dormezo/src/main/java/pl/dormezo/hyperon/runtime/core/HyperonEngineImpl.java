/*
 * Answers get and call by picking the stored version that applies, reusing or loading its cached
 * form, and running it. For a parameter, resolve picks the version and prepare returns a cached or
 * freshly loaded MpPreparedParameter. rows then gives its rows, through the master for a slave;
 * level values are taken from the context or read by path, the matcher filters the rows, and value
 * decodes the output cells. For a function, resolve and function pick and load it, and the Groovy
 * or Rhino invoker runs it. All threads share the caches, which the watcher empties wholesale and
 * prepare or function replace entry by entry.
 */
package pl.dormezo.hyperon.runtime.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.ParameterValueNotFoundException;
import org.tordetra.engine.core.UnknownParameterException;
import org.tordetra.engine.core.context.ParamContext;
import org.tordetra.engine.core.function.Function;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.output.ParamValueImpl;
import org.tordetra.engine.core.parameter.Level;

import pl.dormezo.hyperon.runtime.alias.LevelMapper;
import pl.dormezo.hyperon.runtime.core.domain.MpDomainCache;
import pl.dormezo.hyperon.runtime.core.versioninterceptor.EffectiveVersionResolver;
import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.RhinoFunctionInvoker;
import pl.dormezo.hyperon.runtime.model.MpGroovyFunction;
import pl.dormezo.hyperon.runtime.model.MpParameter;
import pl.dormezo.hyperon.runtime.model.MpRhinoFunction;
import pl.dormezo.hyperon.runtime.profiler.engine.EngineProfiler;

/**
 * The engine: evaluates parameters and calls functions as stored in the program's database.
 * <p>
 * Of the stored versions of a code, the engine takes the copy in the user's open work session,
 * else the version published in the region version in effect for the user (the user's chosen
 * version, else the active one), else the version published in no region. Prepared parameters and
 * loaded functions are cached under code@version:session; unless refreshes come only through the
 * watchers, an entry is loaded again when the stored version was updated since.
 * <p>
 * A parameter's input level values are those the context gives outright, or else those read from
 * the context by each level's source: a context path, or a level creator ("$f ...", "$p ...")
 * handed to the level creator interceptor. The values read are left in the context. The matching
 * rows (see {@link ParamMatcher}) give one output row each, their cells decoded by the decoding
 * strategy; a distinct parameter gives each output row once. A slave parameter shows the rows of
 * its master through its own levels.
 * <p>
 * Evaluation, call and load times go to the {@link EngineProfiler}.
 */
public class HyperonEngineImpl implements HyperonEngine {

    private static final Logger LOG = LoggerFactory.getLogger(HyperonEngineImpl.class);

    /**
     * Used both as the delay before the first check and as the delay between checks.
     */
    private static final long WATCH_PERIOD_SEC = 10;

    private final EngineJdbcDao dao;
    private final EffectiveVersionResolver versionResolver;
    private final SessionProvider sessionProvider;
    private final LevelCreatorInterceptor levelCreatorInterceptor;
    private final DecodingStrategy decodingStrategy;
    private final RhinoFunctionInvoker rhinoInvoker;
    private final GroovyFunctionInvoker groovyInvoker;
    private final MpDomainCache domainCache;
    private final boolean valueNeverNull;
    private final boolean refreshOnlyViaWatcher;

    /**
     * Keyed by ElementVersion.uid(). runtimeConfiguration holds these same two instances, so
     * clearing through it affects this engine.
     */
    private final MpPreparedParamCache paramCache = new MpPreparedParamCache();
    private final MpFunctionCache functionCache = new MpFunctionCache();
    /**
     * Holds the last update of each cached function under the same key as functionCache;
     * function() compares it with the stored version's last update.
     */
    private final Map<String, Date> functionUpdates = new ConcurrentHashMap<>();
    private final RuntimeConfiguration runtimeConfiguration = new RuntimeConfiguration(paramCache, functionCache);
    private final ParamMatcher matcher = new ParamMatcher();

    /**
     * Level value arrays this engine read from contexts and left in them: a context holding one is
     * read by path again, not taken as given.
     */
    private final Set<Object[]> readLevelValues = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Null until startWatcher runs; once set it is never replaced, so later calls do nothing.
     */
    private ScheduledExecutorService watcher;

    HyperonEngineImpl(EngineJdbcDao dao, EffectiveVersionResolver versionResolver, SessionProvider sessionProvider,
                      LevelCreatorInterceptor levelCreatorInterceptor, DecodingStrategy decodingStrategy,
                      RhinoFunctionInvoker rhinoInvoker, GroovyFunctionInvoker groovyInvoker, MpDomainCache domainCache,
                      boolean valueNeverNull, boolean refreshOnlyViaWatcher) {
        this.dao = dao;
        this.versionResolver = versionResolver;
        this.sessionProvider = sessionProvider;
        this.levelCreatorInterceptor = levelCreatorInterceptor;
        this.decodingStrategy = decodingStrategy;
        this.rhinoInvoker = rhinoInvoker;
        this.groovyInvoker = groovyInvoker;
        this.domainCache = domainCache;
        this.valueNeverNull = valueNeverNull;
        this.refreshOnlyViaWatcher = refreshOnlyViaWatcher;
    }

    /**
     * @return the value; for a nullable parameter without a matching row an empty value, or null
     *         when values may be null
     */
    @Override
    public ParamValue get(String paramName, ParamContext ctx) {
        // The time is recorded in finally, so failed evaluations are profiled too.
        long t = System.currentTimeMillis();
        try {
            return evaluate(paramName, ctx);
        } finally {
            EngineProfiler.PARAMETER.getInvokeProfiler().addTime(paramName, System.currentTimeMillis() - t);
        }
    }

    private ParamValue evaluate(String paramName, ParamContext ctx) {
        // A null context is replaced by an empty one, so path sources then read nothing and their
        // levels stay null.
        ParamContext context = ctx != null ? ctx : new HyperonContext();
        ElementVersion version = resolve(dao.findParameterVersions(paramName));
        if (version == null) {
            throw new UnknownParameterException(paramName);
        }
        MpPreparedParameter pp = prepare(version);
        MpParameter p = pp.getParameter();
        List<String[]> rows = rows(pp, version);

        Object[] given = context.getLevelValues();
        // Membership works by identity, because arrays do not override equals. A context built
        // with given levels keeps using them. After an evaluation by path, the array stored in the
        // context is recognised, so the next parameter evaluated with that context reads by path
        // again rather than reusing another parameter's levels.
        boolean byPath = given == null || given.length == 0 || readLevelValues.contains(given);
        // Copied to the parameter's input level count: extra given values are dropped and missing
        // ones become null.
        Object[] levelValues = byPath ? readLevelValues(p, context) : Arrays.copyOf(given, p.getInputLevels());
        List<String[]> matched = matcher.match(p, rows, levelValues);
        // Recorded only after matching. The weak set lets the array be collected once no context
        // holds it.
        if (byPath) {
            readLevelValues.add(levelValues);
            context.setLevelValues(levelValues);
        }

        if (matched.isEmpty()) {
            if (!p.isNullable()) {
                throw new ParameterValueNotFoundException(paramName, levelValues);
            }
            return valueNeverNull ? new EmptyParamValue() : null;
        }
        // distinct runs after matching, so it dedupes only the rows that matched.
        return value(pp, p.isDistinct() ? distinct(p, matched) : matched, context);
    }

    /**
     * @throws HyperonRuntimeException when no function has the name, or it fails
     */
    @Override
    public Object call(String functionName, ParamContext ctx, Object... args) {
        // Resolving and loading happen outside the timed block, so only the invocation counts as
        // call time; load time is recorded in function().
        ElementVersion version = resolve(dao.findFunctionVersions(functionName));
        if (version == null) {
            throw new HyperonRuntimeException("unknown function: " + functionName);
        }
        Function function = function(version);
        long t = System.currentTimeMillis();
        try {
            // Any function that is not a Groovy function goes to the Rhino invoker.
            if (function instanceof MpGroovyFunction) {
                return groovyInvoker.invoke(function, ctx, args);
            }
            return rhinoInvoker.invoke(function, ctx, args);
        } catch (HyperonRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            // Other runtime failures are wrapped with the function name, keeping the cause.
            throw new HyperonRuntimeException("function " + functionName + " failed: " + e.getMessage(), e);
        } finally {
            EngineProfiler.FUNCTION.getInvokeProfiler().addTime(functionName, System.currentTimeMillis() - t);
        }
    }

    /**
     * @return the domain cache, or null when the engine runs without one
     */
    public MpDomainCache getDomainCache() {
        return domainCache;
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    /**
     * Starts a daemon that empties the caches whenever a parameter or function is stored anew.
     */
    synchronized void startWatcher() {
        if (watcher != null) {
            return;
        }
        watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hyperon-engine-watcher");
            // A daemon thread, so the watcher does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The baseline is taken now, so only changes after start empty the caches. It is held in
        // an array so the task can update it.
        Date[] last = {dao.getMaxLastUpdate("parameter"), dao.getMaxLastUpdate("function")};
        // Fixed delay: a slow check pushes the next one back rather than overlapping it.
        watcher.scheduleWithFixedDelay(() -> {
            try {
                Date parameters = dao.getMaxLastUpdate("parameter");
                Date functions = dao.getMaxLastUpdate("function");
                // Any difference counts as a change, whether earlier or later, or a change to or
                // from null.
                if (!sameTime(parameters, last[0])) {
                    LOG.debug("parameters changed, emptying the prepared parameter cache");
                    paramCache.invalidate();
                    last[0] = parameters;
                }
                if (!sameTime(functions, last[1])) {
                    LOG.debug("functions changed, emptying the function cache");
                    functionCache.invalidate();
                    last[1] = functions;
                }
            } catch (RuntimeException e) {
                LOG.error("engine watcher failed, will retry", e);
            }
        }, WATCH_PERIOD_SEC, WATCH_PERIOD_SEC, TimeUnit.SECONDS);
        LOG.info("engine watcher started");
    }

    private ElementVersion resolve(List<ElementVersion> versions) {
        // No stored versions gives null, which the callers turn into an unknown parameter or
        // function.
        if (versions.isEmpty()) {
            return null;
        }
        String user = sessionProvider == null ? null : sessionProvider.getUsername();
        // The open session is looked up only for a non-blank user, and only when some version is
        // not a head one.
        if (user != null && !user.trim().isEmpty() && versions.stream().anyMatch(v -> !v.isHead())) {
            Integer sessionId = dao.findOpenSessionId(user);
            for (ElementVersion v : versions) {
                // A non-head version belonging to the user's open session wins over every head
                // version.
                if (!v.isHead() && sessionId != null && v.getSessionId() == sessionId) {
                    return v;
                }
            }
        }
        // Memoizes the effective version per profile/region pair, so the resolver is asked once
        // per pair in each call. For example, three head versions in region R of profile P ask
        // once for "P/R", and the one whose version number equals the answer is taken.
        Map<String, String> effective = new HashMap<>();
        for (ElementVersion v : versions) {
            // A null answer from the resolver matches no version number, and computeIfAbsent
            // stores no null, so that pair is asked again for the next version.
            if (v.isHead() && v.getRegionCode() != null && v.getVersionNumber().equals(effective.computeIfAbsent(
                    v.getProfileCode() + "/" + v.getRegionCode(),
                    k -> versionResolver.getVersion(v.getProfileCode(), v.getRegionCode(), user, null)))) {
                return v;
            }
        }
        // Fallback: the first head version that has no region.
        for (ElementVersion v : versions) {
            if (v.isHead() && v.getRegionCode() == null) {
                return v;
            }
        }
        return null;
    }

    private MpPreparedParameter prepare(ElementVersion version) {
        // The cache key holds code, version and session, so a session copy and a published version
        // are cached apart.
        String key = version.uid();
        Object cached = paramCache.get(key);
        if (cached instanceof MpPreparedParameter) {
            MpPreparedParameter pp = (MpPreparedParameter) cached;
            // The cached entry is reused only if it was prepared from the same stored id and,
            // unless refreshing only through the watcher, with the same last update time.
            if (Objects.equals(pp.getParameter().getId(), version.getId())
                    && (refreshOnlyViaWatcher || sameTime(pp.getParameter().getLastUpdate(), version.getLastUpdate()))) {
                return pp;
            }
        }
        long t = System.currentTimeMillis();
        EngineJdbcDao.LoadedParameter loaded = dao.loadParameter(version.getId());
        MpParameter p = loaded.getParameter();
        // Rows are kept in memory only for a cacheable, non-slave parameter; otherwise rows()
        // loads the entries on every evaluation.
        List<String[]> rows = p.isCacheable() && !p.isSlave() ? dao.loadEntries(loaded) : null;
        MpPreparedParameter pp = new MpPreparedParameter(loaded, rows);
        // Replaces any entry under the key, including one rejected above as stale.
        paramCache.put(key, pp);
        EngineProfiler.PARAMETER.getLoadProfiler().addTime(version.getCode(), System.currentTimeMillis() - t);
        LOG.debug("prepared parameter {} ({} rows in memory)", key, rows == null ? "no" : rows.size());
        return pp;
    }

    private List<String[]> rows(MpPreparedParameter pp, ElementVersion version) {
        MpParameter p = pp.getParameter();
        if (!p.isSlave()) {
            return pp.getRows() != null ? pp.getRows() : dao.loadEntries(pp.getLoaded());
        }
        // The master is resolved on its own, by the same session and region rules, so it may be at
        // a different version from the slave.
        ElementVersion masterVersion = resolve(dao.findParameterVersions(p.getMasterName()));
        if (masterVersion == null) {
            throw new HyperonRuntimeException("parameter " + version.getCode() + ": unknown master parameter " + p.getMasterName());
        }
        MpPreparedParameter master = prepare(masterVersion);
        // Slave column i takes master column mapIndex(i). If mapIndex gives 2 and then 0, master
        // row [a, b, c] becomes [c, a].
        LevelMapper mapper = new LevelMapper(master.getParameter(), p);
        List<String[]> rows = new ArrayList<>();
        // Recursive, so a master that is itself a slave is expanded through its own master first.
        for (String[] masterRow : rows(master, masterVersion)) {
            String[] row = new String[mapper.getSlaveLevelCnt()];
            for (int i = 0; i < row.length; i++) {
                row[i] = masterRow[mapper.mapIndex(i)];
            }
            rows.add(row);
        }
        return rows;
    }

    private Object[] readLevelValues(MpParameter p, ParamContext ctx) {
        Object[] values = new Object[p.getInputLevels()];
        for (int i = 0; i < values.length; i++) {
            String source = p.getLevels().get(i).getLevelCreator();
            // A level with a blank source is left null.
            if (source == null || source.trim().isEmpty()) {
                continue;
            }
            // A source that starts with "$" after trimming goes to the level creator interceptor;
            // any other source is read as a context path.
            if (source.trim().startsWith("$")) {
                if (levelCreatorInterceptor == null) {
                    throw new HyperonIllegalStateException("parameter " + p.getName() + ": no level creator interceptor for " + source);
                }
                values[i] = levelCreatorInterceptor.createLevelValue(source.trim(), ctx);
            } else {
                Object value = ctx.get(source.trim());
                // SKIP_PARENT is turned into null, so the matcher never sees the marker.
                values[i] = value == HyperonContext.SKIP_PARENT ? null : value;
            }
        }
        return values;
    }

    private static List<String[]> distinct(MpParameter p, List<String[]> rows) {
        Set<List<String>> seen = new HashSet<>();
        List<String[]> result = new ArrayList<>();
        for (String[] row : rows) {
            // Rows are deduped on their output cells only, compared by value through
            // Arrays.asList. With one input level, rows [x, 1], [y, 1], [z, 2] give [x, 1] and [z,
            // 2]; the first row of each output wins.
            if (seen.add(Arrays.asList(Arrays.copyOfRange(row, p.getInputLevels(), row.length)))) {
                result.add(row);
            }
        }
        return result;
    }

    private ParamValue value(MpPreparedParameter pp, List<String[]> rows, ParamContext ctx) {
        MpParameter p = pp.getParameter();
        int inputs = p.getInputLevels();
        List<Level> outputLevels = p.getLevels().subList(inputs, p.getLevels().size());
        // Output level names are mapped to their column, and this one map is shared by every
        // MultiValue of the result.
        Map<String, Integer> index = new HashMap<>();
        for (int j = 0; j < outputLevels.size(); j++) {
            index.put(outputLevels.get(j).getName(), j);
        }
        MultiValue[] values = new MultiValue[rows.size()];
        for (int r = 0; r < values.length; r++) {
            Object[] cells = new Object[outputLevels.size()];
            for (int j = 0; j < cells.length; j++) {
                // Output cell j is column inputs + j of the raw row, decoded with its level, the
                // parameter's array separator and the context.
                cells[j] = decodingStrategy.decode(outputLevels.get(j), rows.get(r)[inputs + j], pp.getArraySeparator(), ctx);
            }
            values[r] = new MultiValue(cells, index);
        }
        return new ParamValueImpl(values);
    }

    private Function function(ElementVersion version) {
        String key = version.uid();
        Function cached = functionCache.get(key);
        // A cached function is reused only for the same stored id and, unless refreshing only
        // through the watcher, the same recorded last update. If no update was recorded, it
        // matches only a version whose last update is null.
        if (cached != null && id(cached) == version.getId()
                && (refreshOnlyViaWatcher || sameTime(functionUpdates.get(key), version.getLastUpdate()))) {
            return cached;
        }
        long t = System.currentTimeMillis();
        Function function = dao.loadFunction(version.getId());
        EngineProfiler.FUNCTION.getLoadProfiler().addTime(version.getCode(), System.currentTimeMillis() - t);
        // The replaced function's compiled form is dropped from its invoker by implementation id
        // before the new one is cached.
        if (cached != null) {
            invalidateCompiled(cached);
        }
        functionCache.put(key, function);
        // ConcurrentHashMap takes no null values, so a null last update is not recorded and any
        // earlier record for the key stays.
        if (version.getLastUpdate() != null) {
            functionUpdates.put(key, version.getLastUpdate());
        }
        return function;
    }

    private void invalidateCompiled(Function function) {
        if (function instanceof MpGroovyFunction) {
            groovyInvoker.invalidate(((MpGroovyFunction) function).getImplId());
        } else if (function instanceof MpRhinoFunction) {
            rhinoInvoker.invalidate(((MpRhinoFunction) function).getImplId());
        }
    }

    private static int id(Function function) {
        if (function instanceof MpGroovyFunction) {
            return ((MpGroovyFunction) function).getId();
        }
        // Gives -1 for a Function that is neither a Groovy nor a Rhino function.
        return function instanceof MpRhinoFunction ? ((MpRhinoFunction) function).getId() : -1;
    }

    private static boolean sameTime(Date a, Date b) {
        // Compares instants by getTime, so a java.util.Date and a java.sql.Timestamp with the same
        // milliseconds count as equal. Two nulls are the same; one null against a date is not.
        return a == null ? b == null : b != null && a.getTime() == b.getTime();
    }
}
