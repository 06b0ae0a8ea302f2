/*
 * Exposes profiler reports under /profiler: JDBC usage, parameter and function engine statistics,
 * HTTP requests timed by RequestTraceFilter, and the domain cache. Each report writes HTML through
 * TextController's begin and end. The matching /clear endpoints reset the same profiler and return
 * a bare redirect view name. The root mapping returns the view that lists these pages.
 */
package pl.dormezo.mpp.controller;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.hyperon.runtime.profiler.CommonProfiler;
import pl.dormezo.hyperon.runtime.profiler.ProfilerHelper;
import pl.dormezo.hyperon.runtime.profiler.ProfilerStat;
import pl.dormezo.hyperon.runtime.profiler.engine.EngineProfiler;
import pl.dormezo.hyperon.runtime.profiler.jdbc.JdbcProfiler;
import pl.dormezo.mpp.profiler.ProfilerManager;
import pl.dormezo.mpp.web.RequestTraceFilter;

@Controller
@RequestMapping("/profiler")
public class ProfilerController extends TextController {

    /**
     * View name returned by every /clear endpoint: the redirect prefix with no target after it.
     */
    private static final String REDIRECT = "redirect:";

    /**
     * View name that Spring MVC's view resolver turns into the list of profiler pages.
     */
    private static final String PROFILER_LIST = "profiler-list";

    public ProfilerController() {
    }

    @GetMapping(
            value = "/usage/jdbc",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void jdbcProfiler(HttpServletResponse response) throws IOException {
        // JdbcProfiler writes its HTML summary into response.getWriter(), which is the same writer
        // begin opened, so the summary lands inside the pre block.
        begin(response);
        JdbcProfiler.getSingleton().writeSummaryAsHtml(response.getWriter());
        end(response);
    }

    /**
     * Resets all statistics held by the JDBC profiler singleton.
     */
    @GetMapping(value = "/usage/jdbc/clear")
    public String jdbcProfilerClear() {
        JdbcProfiler.getSingleton().clear();
        return REDIRECT;
    }

    // engine param

    @GetMapping(
            value = "/usage/engine/param",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void engineParamProfiler(HttpServletResponse response) throws IOException {
        // Prints the parameter engine's invoke statistics, labelled brutto, followed by its load
        // statistics.
        PrintWriter writer = begin(response);

        List<ProfilerStat> invkStats = EngineProfiler.PARAMETER.getInvokeStats();
        List<ProfilerStat> loadStats = EngineProfiler.PARAMETER.getLoadStats();

        ProfilerHelper.writeSummary(writer, invkStats, "invoke statistics (brutto)");
        ProfilerHelper.writeSummary(writer, loadStats, "load statistics");

        end(response);
    }

    /**
     * Clears both the invoke and the load profiler, matching the two sections the report prints.
     */
    @GetMapping(value = "/usage/engine/param/clear")
    public String engineParamClear() {
        EngineProfiler profiler = EngineProfiler.PARAMETER;
        profiler.getInvokeProfiler().clear();
        profiler.getLoadProfiler().clear();

        return REDIRECT;
    }

    // engine function

    @GetMapping(
            value = "/usage/engine/function",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void engineFunctionProfiler(HttpServletResponse response) throws IOException {
        // Same two-section report as the parameter one, but for the function engine.
        PrintWriter writer = begin(response);

        List<ProfilerStat> invkStats = EngineProfiler.FUNCTION.getInvokeStats();
        List<ProfilerStat> loadStats = EngineProfiler.FUNCTION.getLoadStats();

        ProfilerHelper.writeSummary(writer, invkStats, "invoke statistics (brutto)");
        ProfilerHelper.writeSummary(writer, loadStats, "load statistics");

        end(response);
    }

    @GetMapping(value = "/usage/engine/function/clear")
    public String engineFunctionClear() {
        // Clears both function profilers, as the parameter clear does.
        EngineProfiler profiler = EngineProfiler.FUNCTION;
        profiler.getInvokeProfiler().clear();
        profiler.getLoadProfiler().clear();

        return REDIRECT;
    }

    // http requests

    @GetMapping(
            value = "/usage/http",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void httpRequestProfiler(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Summarises the HTTP request statistics that RequestTraceFilter collects. An optional
        // "filter" request parameter narrows them to keys containing that text.
        PrintWriter writer = begin(response);

        CommonProfiler profiler = RequestTraceFilter.getProfiler();
        List<ProfilerStat> stats = profiler.getStatistics();

        String filter = request.getParameter("filter");
        if (filter != null) {
            List<ProfilerStat> filtered = new ArrayList<>();

            // The filter and each key are both lowercased, so filter=API keeps "/app/api/x". An
            // empty filter keeps every key. Each key is cast to String, so a non-String key throws
            // ClassCastException.
            filter = filter.toLowerCase();
            for (ProfilerStat stat : stats) {
                if (((String) stat.getKey()).toLowerCase().contains(filter)) {
                    filtered.add(stat);
                }
            }

            // Both counts print only when a filter is given; the total counts keys before
            // filtering.
            ProfilerHelper.writeln(writer, "   total keys: " + stats.size());
            ProfilerHelper.writeln(writer, "filtered keys: " + filtered.size());
            stats = filtered;
        }

        ProfilerHelper.writeSummary(writer, stats, "http requests");
        end(response);
    }

    // domain cache

    @GetMapping(
            value = "/usage/domain",
            produces = { MediaType.TEXT_HTML_VALUE }
    )
    public void domainProfiler(HttpServletResponse response) throws IOException {
        PrintWriter writer = begin(response);

        // Appends, unchanged, the text that ProfilerManager.print returns for the profiler named
        // domainCache.
        writer.append(ProfilerManager.print("domainCache"));

        end(response);
    }

    @GetMapping(value = "/usage/domain/clear")
    public String domainClear() {
        // Clears the same domainCache profiler that the report prints.
        ProfilerManager.clear("domainCache");
        return REDIRECT;
    }

    @GetMapping
    public String list(HttpServletResponse response) {
        // Sets an HTML UTF-8 content type before handing the view name to the resolver.
        response.setContentType("text/html; charset=UTF-8");

        return PROFILER_LIST;
    }
}
