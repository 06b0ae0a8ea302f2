/*
 * Reads two system parameters through the parameter service and turns their rows into job
 * configuration objects. getJobsConfiguration first asks ParameterManager whether the schedule
 * parameter is defined, then fetches its matrix for the given server id and adds the parsed
 * windows of each row to the named job. A failed fetch is logged and treated as an empty matrix,
 * so the result is an empty configuration rather than an error. getParamTruncateConfiguration has
 * no such guard: it reads every row of the truncate parameter in an empty context and builds one
 * truncate rule per row.
 */
package pl.dormezo.mpp.system;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.UnknownParameterException;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.core.EmptyParamValue;
import pl.dormezo.hyperon.runtime.core.HyperonContext;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.job.JobWindow;
import pl.dormezo.mpp.mp.service.job.config.JobsConfiguration;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRules;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;
import pl.dormezo.mpp.system.conf.Period;

@Service
public class SystemFacade {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemFacade.class);

    private static final String SYSTEM_JOB_SCHEDULE = "system.job.schedule";

    private static final String SYSTEM_JOB_TRUNCATE = "system.job.param.truncate";

    /**
     * Pusta Wartość param service
     */
    private static final ParamValue EMPTY_SCHEDULE = new EmptyParamValue();

    @Autowired
    private ParamService paramService;

    @Autowired
    private ParameterManager parameterManager;

    public JobsConfiguration getJobsConfiguration(String serverId) {
        JobsConfiguration conf = new JobsConfiguration();

        // Without this check the schedule is never requested, so an undefined parameter yields a
        // configuration with no windows.
        if (paramExists(SYSTEM_JOB_SCHEDULE)) {
            ParamValue matrix = getParamSystemJobSchedule(serverId);

            for (MultiValue row : matrix) {
                String jobName = row.getString("job.name");
                String window = row.getString("job.window");

                // Rows with the same job name accumulate, because each row's parsed windows are
                // added to the list that conf.get returns for that name.
                conf.get(jobName).addAll(JobWindow.parse(window));
            }
        }
        return conf;
    }

    private ParamValue getParamSystemJobSchedule(String serverId) {
        ParamValue matrix;
        try {
            // The server id is the only context value, so the schedule matrix can differ per
            // server.
            HyperonContext ctx = new HyperonContext().set("system.server.id", serverId);
            matrix = paramService.get(SYSTEM_JOB_SCHEDULE, ctx);
        } catch (HyperonRuntimeException | UnknownParameterException e) {
            LOGGER.error("", e);
            // Falling back to the shared empty value lets the caller's loop run zero times instead
            // of having to handle null.
            matrix = EMPTY_SCHEDULE;
        }
        return matrix;
    }

    private boolean paramExists(String code) {
        return parameterManager.getCurrentParameter(code) != null;
    }

    public ParamTruncateRules getParamTruncateConfiguration() {
        ParamTruncateRules rules = new ParamTruncateRules();
        // Exceptions from this call are not caught here, unlike the schedule lookup, so they reach
        // the caller.
        ParamValue pv = paramService.get(SYSTEM_JOB_TRUNCATE, new HyperonContext());

        for (MultiValue row : pv) {
            int priority = row.getInteger("priority");
            String pattern = row.getString("param code");
            int minTail = row.getInteger("min tail");
            int maxTail = row.getInteger("max tail");
            String interval = row.getString("max interval");
            boolean archive = row.getHolder("archive").booleanValue();

            // Each column maps onto one builder step; the "max interval" text must be in Period's
            // format, such as "30d", or the Period constructor throws and the whole call fails.
            ParamTruncateRule rule = new ParamTruncateRule.Builder(priority, pattern)
                    .withMinTail(minTail)
                    .withMaxTail(maxTail)
                    .withMaxInterval(new Period(interval))
                    .withArchive(archive)
                    .build();
            rules.addRule(rule);
        }
        return rules;
    }
}
