/*
 * Serves diagnostic pages under /profiler/core that dump runtime caches as preformatted HTML text:
 * parameter groups, function groups, versions, prepared parameters, and compiled Rhino and Groovy
 * functions. Further actions clear the prepared parameter cache and run a SHA-1 check or repair.
 * Each handler opens output with begin, writes lines, and closes it with end from TextController,
 * delegating the real work to the injected managers and services. The sorted listings compare
 * case-insensitive string keys built by the sortkey helpers.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Function;
import org.tordetra.engine.core.prepared.CacheEntry;
import org.tordetra.engine.core.prepared.PreparedParamCache;
import org.tordetra.engine.core.prepared.PreparedParameter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.hyperon.runtime.function.groovy.shell.CompiledGroovyFunction;
import pl.dormezo.hyperon.runtime.model.MpParameter;
import pl.dormezo.hyperon.runtime.utils.HprDate;
import pl.dormezo.hyperon.runtime.utils.HprString;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1ReportService;
import pl.dormezo.mpp.mp.service.job.digest.Sha1Report;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.utils.IntervalFormatter;

/**
 * Miscellaneous rarely used features.
 * <p/>
 * Under "/profiler/core"
 */
@Controller
@RequestMapping("/profiler/core")
public class CoreController extends TextController {

    /**
     * Turns a millisecond age into text for the "loaded at" suffix of a prepared parameter line.
     */
    private final IntervalFormatter intervalFormatter = new IntervalFormatter();

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private VersionCacheManager versionCacheManager;

    @Autowired
    private ParamSha1ReportService paramSha1ReportService;

    @Autowired
    private ParamService paramService;

    public CoreController() {
    }

    /**
     * Prints each parameter group's toString followed by a blank line, in the order the manager
     * returns them.
     */
    @GetMapping(
            value = "/pcm",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void pcm(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<ParameterGroup> groups = paramCacheManager.getCodeGroups();
        for (ParameterGroup group : groups) {
            writer.println(group.toString());
            writer.println();
        }
        end(writer);
    }

    /**
     * Same layout as pcm, but for the function groups.
     */
    @GetMapping(
            value = "/fcm",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void fcm(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<FunctionGroup> groups = functionCacheManager.getCodeGroups();
        for (FunctionGroup group : groups) {
            writer.println(group.toString());
            writer.println();
        }
        end(writer);
    }

    /**
     * Lists every cached version, sorted by a "region:number" string.
     */
    @GetMapping(
            value = "/vcm",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void vcm(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);
        List<VersionData> all = versionCacheManager.getAll();
        // List.sort works in place, so the list returned by getAll must be mutable. Numbers
        // compare as text: "PL:10" sorts before "PL:9" because '1' is less than '9'.
        all.sort((o1, o2) -> sortkey(o1).compareToIgnoreCase(sortkey(o2)));
        for (VersionData v : all) {
            writer.println(v);
        }
        end(writer);
    }

    /**
     * Lists the runtime's prepared parameter cache, sorted by key and numbered from 1.
     */
    @GetMapping(
            value = "/ppcache",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void ppcahe(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);

        PreparedParamCache ppCache = paramService.runtimeConfiguration().getParamCache();
        List<CacheEntry<PreparedParameter>> cache = ppCache.list();

        // A first pass finds the longest key, which format passes on as the alignment width. With
        // an empty cache maxLen stays 0 and the loop below prints nothing.
        int maxLen = 0;
        for (CacheEntry<PreparedParameter> entry : cache) {
            maxLen = Math.max(entry.getKey().length(), maxLen);
        }

        cache.sort((o1, o2) -> sortkey(o1).compareToIgnoreCase(sortkey(o2)));
        for (int i = 0; i < cache.size(); i++) {
            CacheEntry<PreparedParameter> entry = cache.get(i);
            // %3d right-aligns the 1-based position in three columns, so the entry at index 2
            // prints as "[  3]".
            writer.println(String.format("[%3d] %s", i + 1, format(entry, maxLen)));
        }
        end(writer);
    }

    /**
     * Dumps the Rhino and Groovy compile caches, each line showing the integer map key
     * right-aligned in ten columns.
     */
    @GetMapping(
            value = "/cfcache",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void cccahe(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);

        Map<Integer, Function> rhinoCache = functionCacheManager.getRhinoFunctionInvoker().getCompileCacheSnapshot();
        writer.println("rhino compile cache:");

        for (Map.Entry<Integer, Function> e : rhinoCache.entrySet()) {
            Integer implId = e.getKey();
            Function f = e.getValue();
            // Rhino functions print through their own toString, while Groovy entries go through
            // format(CompiledGroovyFunction).
            writer.println(String.format("[%10d] -> %s", implId, f.toString()));
        }
        writer.println();

        HashMap<Integer, CompiledGroovyFunction> groovyCache = functionCacheManager.getGroovyFunctionInvoker().getCompileCacheSnapshot();
        writer.println("groovy compile cache:");

        for (Map.Entry<Integer, CompiledGroovyFunction> e : groovyCache.entrySet()) {
            Integer implId = e.getKey();
            CompiledGroovyFunction f = e.getValue();
            writer.println(String.format("[%10d] -> %s", implId, format(f)));
        }
        end(writer);
    }

    /**
     * Example output: "#12, fileName=x.groovy, compiled=true", built from the three getters.
     */
    private String format(CompiledGroovyFunction f) {
        return "#" + f.getImplId() + ", fileName=" + f.getFileName() + ", compiled=" + f.getCompiled();
    }

    /**
     * Calls invalidate on the runtime's prepared parameter cache, then prints a fixed
     * confirmation. If invalidate throws, the confirmation is never written.
     */
    @GetMapping(
            value = "/ppcache/invalidate",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void ppcacheInvalidate(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);

        PreparedParamCache ppCache = paramService.runtimeConfiguration().getParamCache();
        ppCache.invalidate();

        writer.println("all in-memory indexes cleared.");
        end(writer);
    }

    /**
     * Asks the service to verify the stored SHA-1 values, then sends the report summary both to
     * the log and to the page.
     */
    @GetMapping(
            value = "/sha1check",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void sha1check(HttpServletResponse response) throws IOException {
        log.info("enter /core/sha1check");
        PrintWriter writer = begin(response);

        Sha1Report report = paramSha1ReportService.verifySha1Values();
        String summary = report.printSummary();
        log.info("Report: {}", summary);

        writer.println(summary);
        end(writer);
    }

    /**
     * Same flow as sha1check, except that it calls repairSha1Values; the summary still comes from
     * the returned report.
     */
    @GetMapping(
            value = "/sha1repair",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void sha1repair(HttpServletResponse response) throws IOException {
        log.info("enter /core/sha1repair");
        PrintWriter writer = begin(response);

        Sha1Report report = paramSha1ReportService.repairSha1Values();
        String summary = report.printSummary();
        log.info("Report: {}", summary);

        writer.println(summary);
        end(writer);
    }

    // utility

    private String sortkey(VersionData v) {
        // Example: region "PL" with number 3 gives "PL:3".
        return v.getRegionCode() + ":" + v.getNumber();
    }

    private String sortkey(CacheEntry<?> e) {
        // Prepared cache entries sort by their key alone.
        return e.getKey();
    }

    /**
     * Builds one line: the key passed with maxLen to HprString.alignLeft, then "  -> ", then the
     * parameter details.
     */
    private String format(CacheEntry<PreparedParameter> entry, int maxLen) {
        String key = entry.getKey();
        PreparedParameter pp = entry.getValue();

        StringBuilder sb = new StringBuilder(256);
        sb.append(HprString.alignLeft(key, maxLen));
        sb.append("  -> ");
        formatPreparedParameter(sb, pp);

        return sb.toString();
    }

    private void formatPreparedParameter(StringBuilder sb, PreparedParameter pp) {
        // The metadata is cast to MpParameter, so metadata of any other type throws
        // ClassCastException here.
        MpParameter p = (MpParameter) pp.getMetadata();

        // The fixed part of the line lists the id, last update, region version id, input/output
        // levels, null and memory flags, and row count.
        sb.append('#').append(p.getId());
        sb.append(" lu=").append(HprDate.formatTimestamp(p.getLastUpdate()));
        sb.append(" rvid=").append(p.getRegionVersionId());
        sb.append(" levels=").append(p.getInputLevels()).append('/').append(p.getOutputLevels());
        sb.append(pp.isNullable() ? " nullable" : " notnull");
        // "in-mem" or "no-mem" reflects isCacheable, not where the rows actually sit.
        sb.append(pp.isCacheable() ? " in-mem" : " no-mem");
        sb.append(" rows=").append(p.getEntriesCount());

        if (p.isDistinct()) {
            sb.append(", distinct");
        }

        if (p.isExternalSource()) {
            sb.append(", ext");
            // A null data source is shown as "std". Each external query is appended only when it
            // is non-null.
            sb.append(", ds=").append(p.getExternalDataSource() != null ? p.getExternalDataSource() : "std");

            if (p.getExternalInMemQuery() != null) {
                sb.append(" in-mem = [").append(p.getExternalInMemQuery()).append("]");
            }

            if (p.getExternalNonMemQuery() != null) {
                sb.append(" non-mem = [").append(p.getExternalNonMemQuery()).append("]");
            }
        }

        if (p.isAutoRefresh()) {
            sb.append(", refresh=").append(p.getAutoRefreshPeriod());
        }

        Date loadedAt = p.getLoadedAt();
        if (loadedAt != null) {
            // The age is the current time minus the load time in milliseconds; a parameter loaded
            // 90000 ms ago passes 90000 to the formatter.
            String agoStr = intervalFormatter.format(System.currentTimeMillis() - loadedAt.getTime());
            String atStr = HprDate.formatTimestamp(loadedAt);
            sb.append(String.format(" (loaded at %s, ~ %s)", atStr, agoStr));
        }
    }
}
