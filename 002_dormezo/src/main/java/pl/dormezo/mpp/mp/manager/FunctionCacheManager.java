package pl.dormezo.mpp.mp.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.function.FunctionCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.invoker.GroovyFunctionInvoker;
import pl.dormezo.hyperon.runtime.invoker.RhinoFunctionInvoker;
import pl.dormezo.hyperon.runtime.sync.RuntimeWatcherHelper;
import pl.dormezo.mpp.exception.function.UnknownFunctionTypeException;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;
import pl.dormezo.mpp.mp.api.dto.function.GroovyFunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.RhinoFunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * Caches functions three ways: by id, by uid (code@version:sid), and grouped by code. Every put
 * also marks the function as pending update in its session.
 */
@Component
public class FunctionCacheManager implements ParameterizationCacheManager<FunctionGroup> {

    private static final int INITIAL_CAPACITY = 128;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /* cache indexing */
    private final Map<Integer, FunctionDto> fidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, FunctionDto> uidCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);
    private final Map<String, FunctionGroup> codeCache = new ConcurrentHashMap<>(INITIAL_CAPACITY);

    /* function runtime resources */
    private RhinoFunctionInvoker rhinoFunctionInvoker;
    private GroovyFunctionInvoker groovyFunctionInvoker;

    @Autowired
    private SessionCacheManager sessionCacheManager = new SessionCacheManager();
    /**
     * Stays null until initialize is called, and invalidateFunctionCache passes it on as is.
     */
    private FunctionCache functionCache;

    /**
     * Default invokers are created here so the compile-cache methods work before initialize
     * supplies others.
     */
    public FunctionCacheManager() {
        rhinoFunctionInvoker = new RhinoFunctionInvoker();
        groovyFunctionInvoker = new GroovyFunctionInvoker();
    }

    public void put(FunctionDto f) {
        int fid = f.getId();
        int sid = f.getSessionId();
        String code = f.getCode();
        String uid = uid(f);

        // An existing entry with the same id or uid is replaced.
        fidCache.put(fid, f);
        uidCache.put(uid, f);
        getGroup(code).put(f);

        getSession(sid).setToUpdate(f);
    }

    public void putAll(Collection<FunctionDto> list) {
        for (FunctionDto f : list) {
            put(f);
        }
    }

    public FunctionDto get(int fid) {
        return fidCache.get(fid);
    }

    public FunctionDto get(String code, String version, int sid) {
        return uidCache.get(uid(code, version, sid));
    }

    public Map<Integer, FunctionDto> getAll() {
        return new HashMap<Integer, FunctionDto>(fidCache);
    }

    public void remove(int fid) {
        FunctionDto f = get(fid);

        if (f != null) {
            int sid = f.getSessionId();
            String code = f.getCode();

            fidCache.remove(fid);

            String uid = uid(f);
            // The uid entry is dropped only when it still belongs to this id, because a later put
            // with the same code, version and session may have replaced it.
            FunctionDto stored = uidCache.get(uid);
            if (stored != null && stored.getId() == fid) {
                uidCache.remove(uid);
            }
            getGroup(code).remove(fid);

            // Session entries are cleared only for positive session ids.
            if (sid > 0) {
                getSession(sid).removeFunction(fid);
            }
        }
    }

    public void markFunctionToDelete(int fid, int sid) {
        FunctionDto f = get(fid);
        if (f == null) {
            // An id that is not cached throws instead of being marked.
            throw new HyperonRuntimeException("Function not found in cache manager: " + fid);
        }
        log.debug("marking function to delete: {} in session: {}", f, sid);
        getSession(sid).setToDelete(f);
    }

    public void removeFromSession(int fid, int sid) {
        log.debug("removing from session: fid={}, sid={}", fid, sid);
        getSession(sid).removeFunction(fid);
    }

    public void revertUpdate(int fid, int sid) {
        // The function is read before remove so its runtime caches can still be invalidated. If it
        // was not cached, f is null and no runtime cache is invalidated.
        FunctionDto f = get(fid);
        remove(fid);
        removeFromSession(fid, sid);
        invalidateRuntimeCache(f);
    }

    public void revertDelete(int fid, int sid) {
        // Only the session mark is dropped, because markFunctionToDelete never removed the
        // function from the cache.
        removeFromSession(fid, sid);
    }

    public void invalidateFunctionCache(int fid) {
        RuntimeWatcherHelper.invalidateFunction(functionCache, fid);
    }

    public void invalidateCompileCache(FunctionDto f) {
        FunctionImplDto impl = f.getImpl();

        if (impl instanceof RhinoFunctionDto) {
            rhinoFunctionInvoker.invalidate(impl.getId());
        } else if (impl instanceof GroovyFunctionDto) {
            groovyFunctionInvoker.invalidate(impl.getId());
        } else {
            // Only Rhino and Groovy implementations are handled. Any other type throws, and a null
            // impl throws NullPointerException at getClass().
            throw new UnknownFunctionTypeException(impl.getClass(), impl.getType());
        }
    }

    public void invalidateRuntimeCache(FunctionDto f) {
        if (f != null) {
            invalidateRuntimeCache(f.getId(), f);
        }
    }

    public void invalidateRuntimeCache(int fid, FunctionDto f) {
        // The function cache is invalidated by id even when f is null.
        invalidateFunctionCache(fid);
        if (f != null) {
            invalidateCompileCache(f);
        }
    }

    /**
     * The key is code@ver:sid, or code:sid when there is no version. For example, ("A", "2", 5)
     * gives "A@2:5". Unlike UidHelper, sid 0 is still appended, as in "A:0".
     */
    private String uid(String code, String ver, int sid) {
        if (ver != null) {
            return code + '@' + ver + ':' + sid;
        } else {
            return code + ':' + sid;
        }
    }

    public String uid(String code, RegionVersionDto rv, int sid) {
        String ver = rv != null ? rv.getNumber() : null;
        return uid(code, ver, sid);
    }

    public String uid(FunctionDto f) {
        return uid(f.getCode(), f.getRegionVersion(), f.getSessionId());
    }

    @Override
    public Session getSession(int sid) {
        return sessionCacheManager.getSession(sid);
    }

    /**
     * Creates and registers an empty group on first access, so this never returns null.
     */
    public FunctionGroup getGroup(String code) {
        FunctionGroup group = codeCache.get(code);
        if (group == null) {
            group = codeCache.computeIfAbsent(code, FunctionGroup::new);
        }
        return group;
    }

    public Set<String> getCodes() {
        return new HashSet<String>(codeCache.keySet());
    }

    @Override
    public List<FunctionGroup> getCodeGroups() {
        return new ArrayList<FunctionGroup>(codeCache.values());
    }

    public boolean exists(String code) {
        FunctionGroup group = codeCache.get(code);
        // A group that exists but has been emptied counts as absent.
        return group != null && !group.isEmpty();
    }

    /**
     * Replaces the invokers created in the constructor; the function cache is set only here.
     */
    public void initialize(FunctionCache functionCache,
            RhinoFunctionInvoker rhinoFunctionInvoker,
            GroovyFunctionInvoker groovyFunctionInvoker) {
        this.functionCache = functionCache;
        this.rhinoFunctionInvoker = rhinoFunctionInvoker;
        this.groovyFunctionInvoker = groovyFunctionInvoker;
    }

    public FunctionCache getFunctionCache() {
        return functionCache;
    }

    public RhinoFunctionInvoker getRhinoFunctionInvoker() {
        return rhinoFunctionInvoker;
    }

    public GroovyFunctionInvoker getGroovyFunctionInvoker() {
        return groovyFunctionInvoker;
    }
}
