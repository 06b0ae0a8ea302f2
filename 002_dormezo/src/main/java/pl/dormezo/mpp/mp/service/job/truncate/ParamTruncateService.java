/*
 * Runs a parameter cleanup job in stages that share one ParamTruncateJobSetup. analyze creates
 * that setup from the current time, the ids of open work sessions and the configured rules. It
 * then walks every cached code group in code order and records the parameters that qualify for
 * archiving. archive passes the setup to the archiver only when it holds something to archive.
 * findToTruncate loads the parameters to remove as of the setup's time and picks out those with
 * external storage. The two truncate methods act only on the setup's current parameter per call
 * and advance it by marking it done.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRules;
import pl.dormezo.mpp.system.SystemFacade;

@Service
public class ParamTruncateService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Caps the entries removed per call, and is also the threshold that tells truncateNextBatch a
     * parameter has run out of entries.
     */
    private static final int DELETE_BATCH_SIZE = 300;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private WorkSessionDao workSessionDao;

    @Autowired
    private SystemFacade facade;

    @Autowired
    private ParamRemover remover;

    @Autowired
    private ParamArchiver archiver;

    public ParamTruncateJobSetup analyze() {

        // Taken once so every group is judged against the same instant; findToTruncate later
        // reuses it through the setup.
        Date sysdate = new Date();
        Set<Integer> open = getOpenSessionIds();
        ParamTruncateRules rules = facade.getParamTruncateConfiguration();
        ParamTruncateJobSetup setup = new ParamTruncateJobSetup(sysdate, open, rules);

        log.info("preparing to analyze with setup: \n{}", setup.getSetupReport());

        List<ParameterGroup> groups = getAllGroups();
        log.info("found {} code groups", groups.size());

        for (ParameterGroup group : groups) {
            checkParameterGroup(group, setup);
        }

        log.info("leave analyze - setup report: \n{}", setup.getAnylyzeReport());

        return setup;
    }

    /**
     * Archive after analyze
     */
    public void archive(ParamTruncateJobSetup setup) {

        // With no archive candidates the archiver is never called.
        if (setup.hasToArchive()) {
            archiver.archive(setup);
        }
    }

    public void findToTruncate(ParamTruncateJobSetup setup) {

        List<ParameterDto> toRemove = remover.findToRemove(setup.getSysdate());
        log.info("found {} params to remove", toRemove.size());

        // The full list is recorded first; the external-storage list below is only a subset of it
        // and does not replace it.
        setup.toTruncate(toRemove);

        List<ParameterDto> toTruncateExt = filterToRemoveExt(toRemove);
        log.info("found {} params with external values to remove", toTruncateExt.size());

        setup.toTruncateExt(toTruncateExt);
    }

    /**
     * Keeps input order; an empty input yields an empty list.
     */
    private List<ParameterDto> filterToRemoveExt(List<ParameterDto> toRemove) {

        List<ParameterDto> list = new ArrayList<>();

        for (ParameterDto parameterDto : toRemove) {
            if (parameterDto.hasExternalStorage()) {
                list.add(parameterDto);
            }
        }

        return list;
    }

    public void truncateNextBatch(ParamTruncateJobSetup setup) {

        int batchSize = DELETE_BATCH_SIZE;

        ParameterDto p = setup.currentParamToTruncate();
        int pid = p.getId();
        // cnt is how many entries this call removed, at most batchSize. For example, 650 entries
        // are removed as 300, 300 and 50, and the third call finishes the parameter. With exactly
        // 600 entries a third call still runs, removes 0, and only then finishes it.
        int cnt = remover.removeEntries(pid, batchSize);
        log.debug("removed {} entries from pid={}", cnt, pid);
        // a partial batch means no entries are left, so the parameter itself can go
        if (cnt < batchSize) {
            setup.markCurrentParamTruncated();
            remover.removeEmptyParam(pid);
        }
    }

    public void truncateParametersExternalStorageValues(ParamTruncateJobSetup setup) {

        // A null parameter means nothing is queued for external cleanup, and the call does
        // nothing.
        ParameterDto param = setup.currentParamToTruncateExt();
        if (param != null) {
            // Unlike truncateNextBatch, the parameter is marked done after this single call,
            // whatever number of values it removed.
            remover.removeExternalEntries(param, DELETE_BATCH_SIZE);
            setup.markCurrentParamExtTruncated();
        }
    }

    private void checkParameterGroup(ParameterGroup group, ParamTruncateJobSetup setup) {

        final String code = group.getCode();
        final Date sysdate = setup.getSysdate();
        final Set<Integer> openSessions = setup.getOpenSessions();

        // Rules are looked up by group code, so groups without a configured rule are skipped
        // entirely.
        ParamTruncateRule rule = setup.getRule(code);

        if (rule == null) {
            log.trace("no rule found for: {}", code);
            return;
        }

        log.trace("checking {} with rule:  {}", code, rule);

        // The helper decides which parameters of this group qualify under the rule, taking the
        // open session ids into account.
        ParamTruncateHelper helper = new ParamTruncateHelper(group, sysdate, rule, openSessions);

        List<ParameterDto> candidates = helper.findParamsToArchive();

        if (!candidates.isEmpty()) {

            // The guard stops Printer.print from building the listing when trace logging is off.
            if (log.isTraceEnabled()) {
                log.trace("archiving group: {}", group);
                log.trace("{}", Printer.print(candidates, "params qualified to archive"));
            }

            // Every qualifying parameter is recorded as a candidate, but it is queued for
            // archiving only when the rule asks for it.
            setup.toCandidate(candidates);

            if (rule.isArchive()) {
                setup.toArchive(candidates);
            }
        }
    }

    private List<ParameterGroup> getAllGroups() {

        List<ParameterGroup> groups = paramCacheManager.getCodeGroups();

        // Sorts the list returned by the cache manager in place, case-insensitively by code, so
        // the groups are analyzed and logged in a stable order.
        Collections.sort(groups, new Comparator<ParameterGroup>() {
            @Override
            public int compare(ParameterGroup o1, ParameterGroup o2) {
                return o1.getCode().compareToIgnoreCase(o2.getCode());
            }
        });

        return groups;
    }

    private Set<Integer> getOpenSessionIds() {

        // Only the ids are kept, in a set, so later membership checks are cheap and duplicate ids
        // collapse.
        List<WorkSessionJPA> open = workSessionDao.getWorkSessions(WorkSessionStatus.OPEN);
        Set<Integer> set = new HashSet<>();
        for (WorkSessionJPA ws : open) {
            set.add(ws.getId());
        }

        return set;
    }

    /**
     * Replaces the injected remover.
     */
    public void setRemover(ParamRemover remover) {
        this.remover = remover;
    }
}
