/*
 * Coordinates publishing, reverting and rebasing of work sessions, and the assigning and detaching
 * of region versions for parameters and functions, by delegating to the injected managers,
 * services and caches. Publishing runs in two stages: a scan compares each session element with
 * the current head and collects conflicts. A handler then re-checks, under the global MppLock,
 * that no other publish has happened since the scan, and calls the internal publish. Rebase
 * analysis sends domain objects through the same isProblem chain that publishing uses, sorts them
 * into possible and impossible rebase elements (using the work-session history when needed), and
 * rebaseElements applies the possible ones. Several operations open, bind or unbind the
 * SessionManager context, so these calls must stay paired as they are.
 */
package pl.dormezo.mpp.mp.facade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.MppLock;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCachedDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.FunctionGroup;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.VersionService;
import pl.dormezo.mpp.mp.service.util.DiffUtil;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.LoggingProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ForceProcessChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionConcurrentPublishException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionConverter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil;
import pl.dormezo.mpp.mp.service.worksession.notifier.PublishNotificationSender;
import pl.dormezo.mpp.utils.Messages;

/**
 * Spring service whose collaborators are all field-injected, so an instance built outside the
 * container has only what its setter provides.
 */
@Service
public class MppFacadeImpl implements MppFacade {

    private static final Logger log = LoggerFactory.getLogger(MppFacadeImpl.class);

    /**
     * Log template shared by processChangedElement and markAsMultiple; its two placeholders
     * receive the rebase element and its reason text.
     */
    private static final String WORKSESSIONELEMENT_ADD_TO_REBASE = "worksessionelement add to impossible rebase as {} in processChangedElement with reason {}";

    @Autowired
    private ParameterManager parameterManager;

    @Autowired
    private FunctionManager functionManager;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private VersionService versionService;

    @Autowired
    private RegionService regionService;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private VersionCacheManager versionCacheManager;

    @Autowired
    private DomainElementService deService;

    @Autowired
    private DomainCacheService dcService;

    @Autowired
    private DomainElementDao deDao;

    /**
     * Compares the publish-date snapshots in the publish handler; setDiffUtil replaces it.
     */
    @Autowired
    private DiffUtil util;

    /**
     * Receives the DTO of each session after the internal publish has marked its elements as head.
     */
    @Autowired
    private PublishNotificationSender publishNotifier;

    public void setDiffUtil(DiffUtil util) {
        this.util = util;
    }

    /**
     * Reverts one session element, or its whole group when it has a group id, and dispatches each
     * member to the reverter for its element type.
     */
    @Override
    @Transactional
    public void revertSessionElement(WorkSessionElement e) {
        // TODO: zmiana historii i wycofanie usunietych elementow zeby nie bylo luk

        log.info("enter revert session element: {}", e);

        // An element without a group id is reverted alone; otherwise every member that
        // findAllInGroup returns is reverted in the order the list gives.
        List<WorkSessionElement> allInGroup = new ArrayList<>();
        if (e.getGroupId() != null) {
            allInGroup = workSessionService.findAllInGroup(e.getGroupId());
        } else {
            allInGroup.add(e);
        }

        // The group is printed only for real groups of more than one element, and only when debug
        // logging is on.
        if (allInGroup.size() > 1 && log.isDebugEnabled()) {
            log.debug("reverting all elements from group [{}]: {}", e.getGroupId(), Printer.print(allInGroup, "group"));
        }

        // The operation decides what is undone: the type-specific helpers act only on change or
        // delete operations, and any other operation reverts nothing.
        for (WorkSessionElement groupElement : allInGroup) {

            MpOperation operation = groupElement.getOperation();
            int id = groupElement.getElementId();
            MpElementType type = groupElement.getElementType();

            if (type == MpElementType.PARAMETER) {

                revertParameterElement(operation, id);

            } else if (type == MpElementType.FUNCTION) {

                revertFunctionElement(operation, id);

            } else if (type == MpElementType.DOMAIN_OBJECT) {
                // Every domain-object member uses the session id of the element originally passed
                // in, because that session's DELETE entries are searched to find deleted
                // ancestors.
                revertDomainObjectElement(operation, id, e.getSessionId());

            } else {
                // The exception is unchecked, since the method declares none, so a call through
                // the Spring proxy rolls back the reverts already done in this loop.
                throw new HyperonRuntimeException("revert session element not implemented for: " + type);
            }
        }

    }

    /**
     * Convenience overload with no session message and a progress listener that does nothing; the
     * full overload replaces the null controller.
     */
    @Override
    public void publishWorkSession(int sid, ChangedElementController changesController) {
        publishWorkSession(sid, null, changesController, new FakeProcessProgressListener());
    }

    @Override
    public void publishWorkSession(final int sid, final String sessionMsg, ChangedElementController changesController,
        ProcessProgressListener listener) {

        log.info("enter publishWorkSession, sid={}", sid);
        // Start time, used only for the duration in the leave log.
        long t = System.currentTimeMillis();
        if (changesController == null) {
            changesController = new ForceProcessChangedElementController();
        }

        // Parameters and functions whose head moved go into changedElements, while domain objects
        // that fail isProblem go into toRebaseElements; both sets stay empty when the controller
        // asks for no details.
        Set<WorkSessionChangedElementDto> changedElements = new HashSet<>();
        Set<WorkSessionChangedElementDto> toRebaseElements = new HashSet<>();
        // Snapshot of the newest publish date before scanning; the handler compares it with a
        // fresh read inside the lock to detect a publish that completed in between.
        Date startPublishDate = workSessionService.findMaxPublishDate();
        List<WorkSessionElement> sessionElements = workSessionService.getElementsForWorkSession(sid);
        // Each element gets two head positions plus one: this scan reports positions 1 to n, and
        // the internal publish later reports n+1; for 3 elements the total is 7.
        listener.setHeadTotal(sessionElements.size() * 2 + 1);
        int current = 1;

        for (WorkSessionElement element : sessionElements) {
            listener.processHeadPosition(current++, Messages.message("workSession.validation", element.getElementCode()));

            // Parameters and functions without a base element have no earlier head state to
            // conflict with, so they are skipped; domain objects are always checked because
            // isProblem also covers creates.
            if (element.getBaseElementId() == null && element.getElementType() != MpElementType.DOMAIN_OBJECT) {
                continue;
            }
            switch (element.getElementType()) {
                case PARAMETER:
                    ParameterDto parameter = getHeadParameterWithElementRegionVersion(element);
                    // A conflict means the head's element id differs from the session element's
                    // base id; for example, base 10 with head 12 is a change, and base 10 with
                    // head 10 is not. The base is non-null here because of the skip above.
                    if (parameter != null && parameter.getElementId() != element.getBaseElementId().intValue()) {
                        // Without details nothing is added to the set, so the change is only
                        // logged and the publish later takes the nothing-changed path.
                        if (changesController.needDetails()) {
                            changedElements.add(workSessionService.findDetailsOfChangedElements(parameter.getElementId(), parameter
                                    .getElementSid()));
                        }
                        log.debug("Parameter id={}, code={} is changed, active head id {}, sessionId={}", element.getElementId(), element.getElementCode(),
                            parameter.getId(), sid);
                    }
                    break;
                case FUNCTION:
                    FunctionDto function = getHeadFunctionWithElementRegionVersion(element);
                    if (function != null && function.getElementId() != element.getBaseElementId().intValue()) {
                        if (changesController.needDetails()) {
                            changedElements.add(workSessionService.findDetailsOfChangedElements(function.getElementId(), function.getElementSid()));
                        }
                        log.debug("Function id={}, code={} is changed, active head id {}, sessionId={}", element.getElementId(), element.getElementCode(),
                            function.getId(), sid);
                    }
                    break;
                case DOMAIN_OBJECT:
                    // The head is looked up by the profile and path that WorkSessionUtil extracts
                    // from the element code.
                    DomainElementDto dElement = dcService.getHead(getProfile(element.getElementCode()), getPath(element.getElementCode()));
                    boolean problem = isProblem(element, dElement, sessionElements);
                    if (problem) {
                        if (changesController.needDetails()) {
                            // A missing head means the element is gone from head, so the details
                            // come from the deletion lookup by code and base id rather than from
                            // the change lookup.
                            if (dElement != null) {
                                toRebaseElements.add(workSessionService.findDetailsOfChangedElements(dElement.getId(), dElement.getSessionId()));
                            } else {
                                toRebaseElements.add(workSessionService.findDetailsOfDeletedElements(element.getElementCode(),
                                    element.getBaseElementId()));
                            }
                        }
                        log.debug("DomainElement id={}, code={} is changed, active head id {}, sessionId={}", element.getElementId(),
                            element.getElementCode(), (dElement == null ? null : dElement.getId()), sid);
                    }
                    break;
                default:
                    break;
            }
        }
        // Only a true decision publishes; the date re-check and the publish run while holding
        // MppLock.LOCK, so two publishes cannot interleave, and a changed date aborts with
        // WorkSessionConcurrentPublishException before anything is published.
        ProcessHandler handler = process -> {
            if (process) {
                synchronized (MppLock.LOCK) {
                    Date currentPublishDate = workSessionService.findMaxPublishDate();
                    if (!util.isSameDate(startPublishDate, currentPublishDate)) {
                        String msg = "publish date has changed: was " + startPublishDate + " is " + currentPublishDate;
                        log.error(msg);
                        throw new WorkSessionConcurrentPublishException(msg);
                    }
                    publish(sid, sessionMsg, listener);
                }
                // Finish is reported after the lock is released, and only on the path that
                // published.
                listener.processIsFinished("");
            }
        };
        // The handler is registered before either branch below; with no conflicts it is invoked
        // here directly with true.
        changesController.setHandler(handler);

        // With no collected conflicts the session is published at once and the controller is
        // refreshed afterwards.
        if (changedElements.isEmpty() && toRebaseElements.isEmpty()) {
            log.info("nothing was changed");
            handler.handleProcess(true);
            changesController.refresh();
        } else {
            // Not publish because of potential changes.
            changesController.makeDecisionIfShouldBeProcess(changedElements, toRebaseElements);
        }

        log.info("leave publishWorkSession, sid={}, time={}", sid, System.currentTimeMillis() - t);
    }

    private String getProfile(String elementCode) {
        return WorkSessionUtil.getProfileFromDomainElement(elementCode);
    }

    /**
     * Can clear an existing problem only when no head exists at the element's path: if the base id
     * is still a head child under the path cut at its last two slashes, the problem is dropped.
     */
    private boolean checkIfElementNotChangeCode(WorkSessionElement element, boolean problem, DomainElementDto headElement) {
        if (problem && headElement == null) {
            Integer childId = element.getBaseElementId();
            // Without a base id there is nothing to look for under the parent, so the problem
            // stands.
            if (childId == null) {
                return problem;
            }
            String myPath = getPath(element.getElementCode());
            String profileCode = getProfile(element.getElementCode());
            // Path trace: "/a/b/c" gives "/a/b" and then "/a"; "/x/y" gives "/x" and then an empty
            // string, which becomes "/" below.
            String parentPath = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(myPath, "/"), "/");
            if (StringUtils.isBlank(parentPath)) {
                parentPath = "/";
            }
            return !dcService.isHeadElementWith(profileCode, parentPath, childId);
        }

        return problem;
    }

    private String getPath(String elementCode) {
        return WorkSessionUtil.getPathFromDomainElement(elementCode);
    }

    /**
     * Without a region version the perspective's head parameter is used; otherwise the head in the
     * group's head region is picked for the number of the element's region version.
     */
    private ParameterDto getHeadParameterWithElementRegionVersion(WorkSessionElement element) {
        if (element.getRegionVersionId() == null) {
            return perspectiveProvider.getHeadParameter(element.getElementCode());
        }
        ParameterGroup group = paramCacheManager.getGroup(element.getElementCode());
        RegionDto region = group.getHeadRegion();
        String number = getNumber(element);
        return group.getHead(region, number);
    }

    /**
     * Requires a non-null region version id; the number comes from the version cache, and on a
     * cache miss from the RegionVersion loaded through regionService.
     */
    private String getNumber(WorkSessionElement element) {
        VersionData versionData = versionCacheManager.get(element.getRegionVersionId().intValue());
        String number;
        if (versionData == null) {
            RegionVersion ver = regionService.findVersionById(element.getRegionVersionId());
            number = ver.getNumber();
        } else {
            number = versionData.getNumber();
        }
        return number;
    }

    /**
     * Same selection as for parameters, applied to the function cache and the function group's
     * head region.
     */
    private FunctionDto getHeadFunctionWithElementRegionVersion(WorkSessionElement element) {
        if (element.getRegionVersionId() == null) {
            return perspectiveProvider.getHeadFunction(element.getElementCode());
        }
        FunctionGroup group = functionCacheManager.getGroup(element.getElementCode());
        RegionDto region = group.getHeadRegion();
        return group.getHead(region, getNumber(element));
    }

    /**
     * Propagation.NEVER makes Spring refuse a call made inside an existing transaction; parameters
     * are prepared and then submitted in two phases, and the returned DTOs refresh the parameter
     * cache.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void assignRegionVersionsToParameters(List<Integer> pids, List<RegionVersionDto> regionVersions, ProcessProgressListener progress) {
        log.info("enter assignRegionVersionsToParameters: \n params  : {}, \n versions: {}", pids, regionVersions);
        long t = System.currentTimeMillis();

        SessionManager.openGroup();
        try {

            List<ParamInfo> tempParams = parameterManager.prepareToAssignRegionVersion(pids, regionVersions, progress);
            List<ParameterDto> params = parameterManager.submitToAssignRegionVersion(pids, tempParams);

            paramCacheManager.putAll(params);

        } finally {
            // The SessionManager group is closed in finally, so a failing prepare or submit does
            // not leave it open.
            SessionManager.closeGroup();
        }
        log.info("leave assignRegionVersionsToParameters, time={}", System.currentTimeMillis() - t);
    }

    /**
     * Runs in one transaction, and each function gets its own SessionManager group; a null
     * progress listener is tolerated throughout.
     */
    @Override
    @Transactional
    public void assignRegionVersionsToFunctions(List<Integer> fids, List<RegionVersionDto> regionVersions, ProcessProgressListener progress) {
        log.info("enter assignRegionVersionsToFunctions: \n functions: {}, versions : {}", fids, regionVersions);

        int total = fids.size();

        if (progress != null) {
            progress.setHeadTotal(total);
        }
        int cnt = 0;
        for (Integer fid : fids) {
            if (progress != null) {
                cnt++;
                // Progress text takes the form "2/5" for the second of five functions.
                progress.processHeadPosition(cnt, cnt + "/" + total);
            }

            try {
                SessionManager.openGroup();

                assignRegionVersionsToFunction(fid, regionVersions);

            } finally {
                SessionManager.closeGroup();
            }

        }

        log.info("leave assignRegionVersionsToFunctions");
    }

    /**
     * Reassignment copies the function into each target version and marks the original for
     * deletion.
     */
    private void assignRegionVersionsToFunction(int fid, List<RegionVersionDto> regionVersions) {
        // masowe przypisanie regionu realizuje sie przez oznaczenie orginalnej funkcji do
        // usuniecia oraz utworzenie kopii dla kazdej wersji

        // TODO: nie ma mozliwosci umieszczenia wygenerowanego funkcji do innej, istniejacej
        // profilowanej, jesli dodana funkcja byla wygenerowana (bo
        // tworzy w istniejacej sesji wylacznie koncajner)

        FunctionDto f = functionCacheManager.get(fid);
        // The DTO is read from the cache before the original is marked, and that DTO is the source
        // of every copy; an empty version list leaves the function marked for deletion with no
        // copies.
        functionManager.markFunctionToDelete(fid);

        for (RegionVersionDto ver : regionVersions) {
            functionManager.copyToRegionVersion(f, ver, true);
        }
    }

    /**
     * Clones a region version: binds a work session, creates the target version from the template
     * and its number, prepares temporary copies of the parameters visible in the source, and
     * submits them through the region service.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public CloneRegionVersionTask cloneRegionVersion(RegionVersionDto template, ProcessProgressListener listener) {
        log.info("enter cloneRegionVersion: template rvid={}, target number {}", template.getId(), template.getNumber());
        long t = System.currentTimeMillis();

        initWorkSession();
        // The template id must be in the version cache, since src is dereferenced without a check.
        VersionData src = versionCacheManager.get(template.getId().intValue());

        RegionVersionDto dst = versionService.createRegionVersion(template, template.getNumber(), true);

        CloneRegionVersionTask task = new CloneRegionVersionTask(src.toDto(), dst);

        List<ParameterDto> params = perspectiveProvider.getParameterView(src.getRegionCode(), src.getNumber(), false);
        if (log.isDebugEnabled()) {
            log.debug("params in source version: {}", Printer.print(params, "source params"));
        }
        task.setSourceParameters(params);

        if (listener != null) {
            // One head position per source parameter plus three; 5 parameters give a total of 8.
            listener.setHeadTotal(params.size() + 3);
        }

        // prepare
        List<ParamInfo> preparedParams = parameterManager.prepareToCopyRegionVersion(params, dst, listener);
        task.setTemporaryParameters(preparedParams);

        regionService.submitToCopyRegionVersion(task, listener);
        // After the submit, the version cache is reloaded and then the target parameters collected
        // on the task are put into the parameter cache.
        versionService.reloadVersionCache();
        paramCacheManager.putAll(task.getTargetParameters());

        if (listener != null) {
            listener.processIsFinished(Messages.message("regionVersion.clone.finish"));
        }

        log.info("leave cloneRegionVersion, time: {}, result: {}", System.currentTimeMillis() - t, task);
        return task;
    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void detachRegionFromFunction(int fid, FunctionDto replacement, ProcessProgressListener listener) {
        // A null replacement is passed through unchanged, as the two-argument overload does.
        functionManager.detachRegion(fid, replacement, listener);

    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void detachRegionFromFunction(int fid, ProcessProgressListener listener) {
        detachRegionFromFunction(fid, null, listener);
    }

    /**
     * Detaches the region from each listed function that has a region version and returns how many
     * were detached; each id uses one head position whether or not it is detached.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public int detachRegionFromFunctions(List<Integer> fids, ProcessProgressListener listener) {
        if (listener == null) {
            // A null listener is replaced with a logging one, so the progress calls below need no
            // null checks.
            listener = new LoggingProgressListener();
        }

        listener.setHeadTotal(fids.size());
        int current = 1;
        int howManyProcessed = 0;
        FunctionDto fun;
        for (Integer fid : fids) {
            // The cache must hold every id, because fun is dereferenced directly.
            fun = functionCacheManager.get(fid.intValue());

            if (fun.getRegionVersionId() != null) {
                listener.processHeadPosition(current++,
                        Messages.message("parametrization.region.detach_object", Messages.message("parametrization.region.detach_fun"), fun.getCode()));

                // The inner detach gets a null listener, so it reports no progress of its own;
                // being a self-call, it does not go through the Spring proxy again.
                detachRegionFromFunction(fid.intValue(), null);
                // Example: three ids, two of them with region versions, return 2 and report
                // positions 1 to 3.
                howManyProcessed++;
            } else {
                listener.processHeadPosition(
                        current++,
                        Messages.message("parametrization.region.no_detach_object", Messages.message("parametrization.region.detach_fun"),
                                fun.getCode()));
            }

        }

        listener.processIsFinished(Messages.message("parametrization.region.detach_finished"));
        return howManyProcessed;

    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void detachRegionFromParameter(int pid, ParameterDto replacement, ProcessProgressListener listener,
            ImportParameterEntriesExecutor entriesExecutor) {
        // The replacement and the entries executor may be null, as in the overload below.
        parameterManager.detachRegion(pid, replacement, listener, entriesExecutor);

    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void detachRegionFromParameter(int pid, ProcessProgressListener listener) {
        detachRegionFromParameter(pid, null, listener, null);
    }

    /**
     * Works like detachRegionFromFunctions, but each inner detach reports through a
     * SubHeadingWrapper, so its progress appears as subheadings of the current head position.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public int detachRegionFromParameters(List<Integer> pids, ProcessProgressListener listener) {
        if (listener == null) {
            listener = new LoggingProgressListener();
        }

        listener.setHeadTotal(pids.size());
        int current = 1;
        int howManyProcessed = 0;
        ParameterDto param;
        for (Integer pid : pids) {
            // The cache must hold every id, because param is dereferenced directly.
            param = paramCacheManager.get(pid.intValue());

            if (param.getRegionVersionId() != null) {
                listener.processHeadPosition(
                        current++,
                        Messages.message("parametrization.region.detach_object", Messages.message("parametrization.region.detach_param"), param.getCode()));

                detachRegionFromParameter(pid.intValue(), null, new SubHeadingWrapper(listener), null);
                howManyProcessed++;

            } else {
                listener.processHeadPosition(
                        current++,
                        Messages.message("parametrization.region.no_detach_object", Messages.message("parametrization.region.detach_param"),
                                param.getCode()));

            }
        }

        listener.processIsFinished(Messages.message("parametrization.region.detach_finished"));

        return howManyProcessed;
    }


    /**
     * Publishes the session transactionally, then updates head markers per element: a create or
     * update becomes head, and a delete is detached from head.
     */
    private void publish(int sid, String sessionMsg, ProcessProgressListener listener) {

        log.debug("enter internal session publish, sid={}", sid);
        long t = System.currentTimeMillis();

        // The returned entity supplies both the element list and, converted to a DTO, the
        // notification payload.
        WorkSessionJPA session = workSessionService.publishWorkSessionTx(sid, sessionMsg, listener);

        for (WorkSessionElementJPA element : session.getElements()) {

            MpElementType type = element.getType();
            MpOperation operation = element.getOperation();
            int elementId = element.getElementId();

            if (type == MpElementType.PARAMETER) {
                if (operation == MpOperation.CREATE || operation == MpOperation.UPDATE) {
                    parameterManager.markParameterAsHead(elementId);

                } else if (operation == MpOperation.DELETE) {
                    parameterManager.detachFromHead(elementId);

                } else {
                    // A parameter with any other operation aborts with an exception; a function
                    // with any other operation is passed over without one, and domain objects are
                    // not handled in this loop.
                    throw new HyperonRuntimeException(Messages.message("workSession.unhandledOperationType0", operation));
                }
            }

            if (type == MpElementType.FUNCTION) {

                if (operation == MpOperation.CREATE || operation == MpOperation.UPDATE) {
                    functionManager.markFunctionAsHead(elementId);
                } else if (operation == MpOperation.DELETE) {
                    functionManager.detachFromHead(elementId);
                }
            }

        }

        // Head position n+1, under the 2n+1 total that publishWorkSession set.
        listener.processHeadPosition(session.getElements().size() + 1, "Odświeżenie cache");
        // Unbinding comes after all head markers are set and before notifications are sent.
        SessionManager.unbind();

        WorkSession workSessionDto = new WorkSessionConverter().toDto(session);
        publishNotifier.sendNotifications(workSessionDto);

        log.debug("leave internal session publish, time={}", System.currentTimeMillis() - t);
    }

    /**
     * isChange and isDelete choose between reverting a change and restoring a deleted parameter;
     * any other operation does nothing.
     */
    private void revertParameterElement(MpOperation operation, int pid) {
        if (operation.isChange()) {
            parameterManager.revertParameterChange(pid);

        } else if (operation.isDelete()) {
            parameterManager.revertParameterDelete(pid);
        }
    }

    /**
     * Same dispatch as for parameters, applied to functions.
     */
    private void revertFunctionElement(MpOperation operation, int fid) {
        if (operation.isChange()) {
            functionManager.revertFunctionChange(fid);

        } else if (operation.isDelete()) {
            functionManager.revertFunctionDelete(fid);
        }
    }

    /**
     * Reached from revertSessionElement as a self-call, so it then runs in the caller's
     * transaction rather than through its own proxy.
     */
    @Transactional
    public void revertDomainObjectElement(MpOperation operation, Integer elementId, int idWorkSession) {
        log.debug("enter revertDomainObjectElement(oper={}, elementId={}, sid={})", operation, elementId, idWorkSession);
        // TODO: zmiana historii i wycofanie usunietych elementow zeby nie bylo luk
        // wycofanie update'y
        if (operation.isChange()) {
            deService.revertDomainElementModification(elementId, operation);
        }// wycofanie delete'ow
        else if (operation.isDelete()) {
            // The element must exist, since its id and parent are read without a check.
            DomainElement element = deDao.findOne(elementId);

            // Maps base element id to this session's DOMAIN_OBJECT DELETE entries; if two entries
            // share a base id, the later one wins.
            Map<Integer, WorkSessionElement> deletedDomainElements = new HashMap<>();
            for (WorkSessionElement e : workSessionService.getElementsForWorkSession(idWorkSession)) {
                if (e.getElementType() == MpElementType.DOMAIN_OBJECT && e.getOperation() == MpOperation.DELETE) {
                    deletedDomainElements.put(e.getBaseElementId(), e);
                }
            }

            // Climbs the parent chain for as long as each parent was itself deleted in this
            // session, collecting the session element ids; example: element 7 with parent 5
            // deleted as entry 15 and grandparent 3 not deleted gives [7, 15].
            List<Integer> elementAndParentsId = new ArrayList<>();
            elementAndParentsId.add(element.getId());
            DomainElement parent = element.getParent();
            while (parent != null) {
                WorkSessionElement wsElement = deletedDomainElements.get(parent.getId());
                if (wsElement != null) {
                    elementAndParentsId.add(wsElement.getElementId());
                    parent = parent.getParent();
                } else {
                    parent = null;
                }
            }

            log.debug("revertDomainObjectElement for oper={} and elementList={}", operation, elementAndParentsId);

            // Reverting from the end restores the outermost deleted ancestor first and the element
            // itself last, so each parent exists before its child; [7, 15] reverts 15 and then 7.
            for (int i = elementAndParentsId.size() - 1; i >= 0; i--) {
                deService.revertDomainElementModification(elementAndParentsId.get(i), MpOperation.DELETE);
            }
        }
    }

    /**
     * Binds the session returned by getWorkSession(true) to SessionManager for the operations that
     * follow.
     */
    private void initWorkSession() {
        WorkSession session = workSessionService.getWorkSession(true);
        SessionManager.bind(session);
    }

    /**
     * Sorts the session's domain objects into possible and impossible rebase elements; elements of
     * other types are counted in progress but not examined.
     */
    @Override
    public RebaseStatus findElementsToRebase(int sessionId, ProcessProgressListener listener) {
        log.debug("enter findElementsToRebase(sessionId={})", sessionId);

        List<WorkSessionElement> sessionElements = workSessionService.getElementsForWorkSession(sessionId);
        if (listener != null) {
            listener.setHeadTotal(sessionElements.size());
        }
        RebaseStatus status = new RebaseStatus();
        WorkSessionChangedElementDto deleteOperationDetails;
        WorkSessionRebaseElement rebaseElement;
        int current = 1;

        for (WorkSessionElement element : sessionElements) {
            if (listener != null) {
                listener.processHeadPosition(current++, element.getElementCode());
            }
            if (element.getElementType() != MpElementType.DOMAIN_OBJECT) {
                continue;
            }
            DomainElementDto dElement = dcService.getHead(getProfile(element.getElementCode()), getPath(element.getElementCode()));
            // The same isProblem test that publishing uses, so the elements flagged here match the
            // domain objects publishing collected.
            boolean problem = isProblem(element, dElement, sessionElements);
            if (!problem) {
                continue;
            }

            rebaseElement = new WorkSessionRebaseElement(element.getId(), element.getElementId(), element.getBaseElementId(), element.getElementCode(),
                element.getOperationDate(), element.getOperation(), element.getElementType());
            // Fetched for every problem element, even one whose head exists; the result must be
            // non-null, and an id greater than zero means a deletion record was found.
            deleteOperationDetails = workSessionService.findDetailsOfDeletedElements(element.getElementCode(), element.getBaseElementId());
            // The cases are tried in order: a head exists, then a recorded deletion, then a
            // collection cardinality clash, and finally the history walk.
            if (dElement != null) {
                processChangedElement(status, rebaseElement, element, dElement, sessionElements);
            } else if (deleteOperationDetails.getId() > 0) {
                processDeleteElement(status, rebaseElement, deleteOperationDetails);
            } else if (checkIfManyInOneElementCollection(element, dElement, false, sessionElements)) {
                markAsMultiple(status, rebaseElement);
            } else {
                searchHistory(status, rebaseElement, element);
            }
        }
        if (listener != null) {
            listener.processIsFinished("");
        }
        return status;
    }

    /**
     * Procedura przetwarzania obiektu ze statusem UPDATE. W jej ramach sprawdzane sa
     * przestawienia oraz nastepuje ustawienie statusu obiektu na elemenst do rebasowania.
     */
    private void processChangedElement(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionElement element,
        DomainElementDto dElement, List<WorkSessionElement> sessionElements) {

        // The last change to the head supplies the operation date and user, which are shown for
        // both possible and impossible outcomes.
        WorkSessionChangedElementDto changeOperationDetails;
        changeOperationDetails = workSessionService.findDetailsOfChangedElements(dElement.getId(), dElement.getSessionId());
        rebaseElement.setLastOperationDate(changeOperationDetails.getOperationDate());
        rebaseElement.setLastOperationUser(changeOperationDetails.getModifiedBy());
        // Cardinality, then a duplicated code, then a region change each make the rebase
        // impossible; only when all three pass does the element become possible.
        if (checkIfManyInOneElementCollection(element, dElement, false, sessionElements)) {
            markAsMultiple(status, rebaseElement);
        } else if (checkIfCodeDuplicated(element, dElement)) {
            rebaseElement.setDuplicatedCode(true);
            rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.duplicateCode"));
            log.info(WORKSESSIONELEMENT_ADD_TO_REBASE, rebaseElement, rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        } else if (checkIfRegionChange(element, dElement, false, sessionElements)) {
            rebaseElement.setRegionChange(true);
            rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.regionChanged"));
            log.info(WORKSESSIONELEMENT_ADD_TO_REBASE, rebaseElement, rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        } else {
            rebaseElement.setNewBaseElementId(dElement.getId());
            // The base now exists in head, so CREATE becomes UPDATE; UPDATE and DELETE are kept
            // unchanged.
            rebaseElement.setNewOperation(element.getOperation() == MpOperation.CREATE ? MpOperation.UPDATE : element.getOperation());
            log.info("worksessionelement add to rebase as {} in processChangedElement", rebaseElement);
            status.addPossibleElement(rebaseElement);
        }
    }

    /**
     * Marks a collection cardinality clash and records the element as impossible.
     */
    private void markAsMultiple(RebaseStatus status, WorkSessionRebaseElement rebaseElement) {
        rebaseElement.setInvalidCollectionCardinality(true);
        rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.invalidCollectionCardinality"));
        log.info(WORKSESSIONELEMENT_ADD_TO_REBASE, rebaseElement, rebaseElement.getReasonWhyNotPossible());
        status.addImpossibleElement(rebaseElement);
    }

    /**
     * Procedura przetwarzania obiektu ze statusem DELETE. Jesli element jest skasowany w modelu, rozpatrywane sa powody, dla
     * kotrych modyfikowany obiekt nie moze byc rebasowany i rozstrzygane jest czy obiekt nalezy do rebasu czy ma
     * uzytkownik poinformowany o niemoznosci dokonania rebase.
     */
    private void processDeleteElement(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionChangedElementDto deleteOperationDetails) {
        // A base deleted in the head always makes the rebase impossible, and the date and user of
        // the deletion are recorded.
        rebaseElement.setLastOperationDate(deleteOperationDetails.getOperationDate());
        rebaseElement.setLastOperationUser(deleteOperationDetails.getModifiedBy());
        rebaseElement.setRemovedInHistory(true);
        rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.deleteBase"));
        log.info("worksessionelement add to impossible rebase as {} in processDeleteElement with reason {}", rebaseElement,
                rebaseElement.getReasonWhyNotPossible());
        status.addImpossibleElement(rebaseElement);
    }

    /**
     * No base means no duplicate. Otherwise the base's stored code is compared with the text after
     * the last "[" of the session code, less its final two characters; if the last segment is
     * "abcd", then "ab" is compared.
     */
    private boolean checkIfCodeDuplicated(WorkSessionElement element, DomainElementDto headElement) {
        Integer childId = element.getBaseElementId();
        if (childId == null) {
            return false;
        }

        String previousCode = deService.getElementCode(element.getBaseElementId());
        StringBuilder currentCode = new StringBuilder(StringUtils.substringAfterLast(element.getElementCode(), "["));
        if (previousCode.equals(currentCode.substring(0, currentCode.length() - 2))) {
            return false;
        }

        // A code that differs counts as a duplicate only when a head element occupies the path.
        return headElement != null;
    }

    /**
     * A cached reference whose path differs from the parent of the session path is excluded, and
     * so is a DELETE of an element with a region version. The remaining checks each take the
     * running result.
     */
    private boolean isProblem(WorkSessionElement element, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {
        if (headElement instanceof DomainElementCachedDto) {
            String elementPath = ((DomainElementCachedDto) headElement).getPath();
            String wsPath = StringUtils.substringBeforeLast(getPath(element.getElementCode()), "/");
            if (!StringUtils.equals(elementPath, wsPath)) {
                log.info("reference {} skip from rebase analisys", headElement);
                return false;
            }
        }
        if (element.getRegionVersionId() != null && element.getOperation() == MpOperation.DELETE) {
            log.info("detach {} skip from rebase analisys", element);
            return false;
        }

        boolean problem = checkIfCreateActionWithoutRegionWhenHeadExists(element, headElement, sessionElements);

        // && binds tighter than ||, so a non-CREATE operation becomes a problem only through
        // noHeadElement, and that is evaluated only when the first check found nothing.
        problem = problem || element.getOperation() != MpOperation.CREATE && noHeadElement(problem, element, headElement);

        // Keeps a true result; the next step may turn true into false when the base is still a
        // head child under the parent path.
        problem = checkIfRegionChange(element, headElement, problem, sessionElements);

        problem = checkIfElementNotChangeCode(element, problem, headElement);

        // The cardinality check runs last, and only when no earlier step left a problem.
        problem = checkIfManyInOneElementCollection(element, headElement, problem, sessionElements);

        return problem;
    }

    private boolean checkIfCreateActionWithoutRegionWhenHeadExists(WorkSessionElement element, DomainElementDto headElement,
            List<WorkSessionElement> sessionElements) {
        // A create with a blank region where a head already exists collides with it, unless the
        // session also deletes an element with the same code once its index is cut.
        return element.getOperation() == MpOperation.CREATE && StringUtils.isBlank(element.getRegion()) && headElement != null
                && !sessionContainsDeleteActionOnSameElement(StringUtils.substringBeforeLast(element.getElementCode(), "["), sessionElements);
    }

    /**
     * A missing head is a problem; two different versions of the same region are not; otherwise
     * the problem is whether the head id differs from the base id, which must then be non-null.
     */
    private boolean noHeadElement(boolean problem, WorkSessionElement element, DomainElementDto headElement) {
        if (problem) {
            return problem;
        }
        if (headElement == null) {
            return true;
        }
        if (element.getRegionVersionId() != null && headElement.getRegionVersionId() != null
                && !element.getRegionVersionId().equals(headElement.getRegionVersionId())
                && regionService.isTheSameRegion(element.getRegionVersionId(), headElement.getRegionVersionId())) {
            return false;
        }
        return headElement.getId().intValue() != element.getBaseElementId().intValue();
    }

    /**
     * Flags a CREATE into a collection that is not a multi-collection and has the same region
     * version, unless the session also deletes an element of that collection.
     */
    private boolean checkIfManyInOneElementCollection(WorkSessionElement element, DomainElementDto headElement, boolean problem,
            List<WorkSessionElement> sessionElements) {
        if (problem) {
            return problem;
        }
        String domainCodeWithoutElementCode = StringUtils.substringBeforeLast(element.getElementCode(), "[");

        if (headElement == null) {
            // With no head at the exact path, the path cut before its last "[" is looked up
            // instead; if nothing exists there, there is no clash.
            String simplePath = StringUtils.substringBeforeLast(getPath(element.getElementCode()), "[");
            DomainElementDto existing = dcService.getHead(getProfile(element.getElementCode()), simplePath);

            if (existing != null) {
                return !existing.isMutliCollection() && isSameRegionVersion(element.getRegionVersionId(), existing.getRegionVersionId())
                        && isCreateOperation(element, domainCodeWithoutElementCode, sessionElements);
            }

            return false;
        }
        return !headElement.isMutliCollection() && isSameRegionVersion(element.getRegionVersionId(), headElement.getRegionVersionId())
                && isCreateOperation(element, domainCodeWithoutElementCode, sessionElements);

    }

    /**
     * Procedura sprawdza czy element z sesji ma tę samą wersję regionu co element z głównej sesji
     * 
     * @param sessionDomainElementVersionId
     *            pole regionVersion z sesji
     * @param headDomainElementVersionId
     *            pole regionVersion w drzewie konfiguracji
     * @return czy te elementy mają tę samą wersję regionów
     */
    private boolean isSameRegionVersion(Integer sessionDomainElementVersionId, Integer headDomainElementVersionId) {
        return Objects.equals(sessionDomainElementVersionId, headDomainElementVersionId);
    }

    /**
     * Procedura sprawdza czy na elemencie w sesji wykontywana jest akcja typu CREATE
     * 
     * @param element
     *            element w sesji
     * @param domainCodeWithoutElementCode
     *            definicja domeny bez indeksów kolekcji
     * @param sessionElements
     *            elementy w sesji
     * @return czy element w sesji jest do tworzenia
     */
    private boolean isCreateOperation(WorkSessionElement element, String domainCodeWithoutElementCode, List<WorkSessionElement> sessionElements) {
        return element.getOperation() == MpOperation.CREATE && !sessionContainsDeleteActionOnSameElement(domainCodeWithoutElementCode, sessionElements);
    }

    /**
     * Sprawdza czy sesja zawiera akcje typu DELETE dla tego samego domen element, bez indeksów kolekcji: Np.
     * c.d.test.static_data[0] i c.d.test.static_data[1] to po obcięciu indeksów ten sam element.
     * 
     * @param domainCodeWithoutElementCode
     *            definicja domeny bez indeksów kolekcji
     * @param sessionElements
     *            elementy w sesji
     * @return czy sesja zawiera akcje typu DELETE dla tego samego domen element
     */
    private boolean sessionContainsDeleteActionOnSameElement(String domainCodeWithoutElementCode, List<WorkSessionElement> sessionElements) {
        // substringBeforeLast returns the whole code when it has no "[", so such codes are
        // compared in full.
        for (WorkSessionElement sessionElement : sessionElements) {
            String sessionElementWithoutElementCode = StringUtils.substringBeforeLast(sessionElement.getElementCode(), "[");
            if (StringUtils.equals(domainCodeWithoutElementCode, sessionElementWithoutElementCode)
                    && sessionElement.getOperation() == MpOperation.DELETE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the incoming problem unchanged when it is already set, when there is no head, for a
     * create with a region, when the head is the base, or for a create whose collection is deleted
     * in the session.
     */
    private boolean checkIfRegionChange(WorkSessionElement element, DomainElementDto dElement, boolean problem, List<WorkSessionElement> sessionElements) {
        if (problem || dElement == null) {
            return problem;
        }

        if (StringUtils.isNotBlank(element.getRegion()) && element.getOperation() == MpOperation.CREATE) {
            return problem;
        }

        if (dElement.getId().equals(element.getBaseElementId())) {
            return problem;
        }
        if (element.getOperation() == MpOperation.CREATE
                && sessionContainsDeleteActionOnSameElement(StringUtils.substringBeforeLast(element.getElementCode(), "["), sessionElements)) {
            return problem;
        }
        // Different versions of the same region are not a region change.
        if (element.getRegionVersionId() != null && dElement.getRegionVersionId() != null
                && !element.getRegionVersionId().equals(dElement.getRegionVersionId())
                && regionService.isTheSameRegion(element.getRegionVersionId(), dElement.getRegionVersionId())) {
            return false;
        }
        // Any remaining difference counts, null included: session version 4 against a head version
        // of null gives true.
        return !isSameRegionVersion(element.getRegionVersionId(), dElement.getRegionVersionId());

    }

    /**
     * Procedura przetwarzania obiektu ze statusem CREATE. W jej ramach sprawdzana jest historia mdyfikowanego obiektu i
     * rozstrzygane czy element powinien miec status 'element do rebase' lub 'niemozliwy rebase'.
     */
    private void searchHistory(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionElement element) {
        // Without a base, or with an empty history, the element is impossible with the no-history
        // reason; otherwise the history is walked from the entries recorded for the base id.
        if (element.getBaseElementId() == null) {
            rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.noHistory"));
            status.addImpossibleElement(rebaseElement);
        } else {
            Map<Integer, List<WorkSessionElement>> history = workSessionService.findHistoryOfBase(element.getBaseElementId(), element.getElementType(),
                    element.getRegionVersionId());
            if (history.isEmpty()) {
                rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.noHistory"));
                status.addImpossibleElement(rebaseElement);
                return;
            }

            List<WorkSessionElement> startPoint = history.get(element.getBaseElementId());
            log.info("history start point {}", startPoint);
            // The walk only sets flags and the session id on rebaseElement; the next call turns
            // those into a possible or impossible outcome.
            searchNextLevel(history, startPoint, rebaseElement, element.getRegionVersionId());
            setRebaseStatusBasedOnHistory(status, rebaseElement, element);
        }
    }

    /**
     * Status elementu ustawiony na element do mozliwego lub niemozliwego rebase'u na podstawie historii zebranej o
     * elemencie.
     */
    private void setRebaseStatusBasedOnHistory(RebaseStatus status, WorkSessionRebaseElement rebaseElement, WorkSessionElement element) {
        // A history head found in the walk makes the rebase possible even when the code changed;
        // then the code-change reason is kept as a note and newCode keeps the head's code, which
        // is cleared only when it matches.
        if (rebaseElement.isHistoryHead()) {
            getDetailsBaseOnSid(rebaseElement);
            rebaseElement.setNewBaseElementId(rebaseElement.getNewId());
            rebaseElement.setNewOperation(element.getOperation() == MpOperation.CREATE ? MpOperation.UPDATE : element.getOperation());
            if (StringUtils.equals(rebaseElement.getNewCode(), element.getElementCode())) {
                rebaseElement.setNewCode(null);
            } else {
                rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.codeChange"));
            }
            log.info("worksessionelement add to rebase as {} in searchHistory -> regionChange with comment {}", rebaseElement,
                    rebaseElement.getReasonWhyNotPossible());
            status.addPossibleElement(rebaseElement);
        } else if (rebaseElement.isRegionChange()) {
            getDetailsBaseOnSid(rebaseElement);

            rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.regionChanged"));
            log.info("worksessionelement add to impossible rebase as {} in searchHistory -> regionChange with reason {}", rebaseElement,
                    rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        } else if (rebaseElement.isRemovedInHistory()) {
            getDetailsBaseOnSid(rebaseElement);

            rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.deleteBase"));
            log.info("worksessionelement add to impossible rebase as {} in searchHistory -> removedInHistory with reason {}", rebaseElement,
                    rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        } else {
            rebaseElement.setReasonWhyNotPossible(Messages.message("session.rebase.noMatchInHistory"));
            log.info("worksessionelement add to impossible rebase as {} in searchHistory -> noMatchInHistory with reason {}", rebaseElement,
                    rebaseElement.getReasonWhyNotPossible());
            status.addImpossibleElement(rebaseElement);
        }
    }

    /**
     * Takes the end date and user of the session whose id the walk last stored on rebaseElement.
     */
    private void getDetailsBaseOnSid(WorkSessionRebaseElement rebaseElement) {
        WorkSession deleteOperationDetails = workSessionService.get(rebaseElement.getSid());
        rebaseElement.setLastOperationDate(deleteOperationDetails.getEndDate());
        rebaseElement.setLastOperationUser(deleteOperationDetails.getUserName());
    }

    /**
     * Procedura sprawdzania w razie potrzeby kolejnego poziomu w historii. Jezeli na kolejnym poziomie nie ma wpisow to
     * sprawdzane sa flagi rebaseElement i na ich podstawie procedura decyduje o dalszym wyszukiwaniu na kolejnym
     * poziomiem lub zwroceniem informacji o mozliwym lub niemozliwym rebase.
     */
    private void searchNextLevel(Map<Integer, List<WorkSessionElement>> history, List<WorkSessionElement> startPoint, WorkSessionRebaseElement rebaseElement,
        Integer elementRegion) {
        // Depth-first walk. An entry with no further history ends a branch: its session id is
        // stored, and then an existing head, a DELETE or a region version differing from the
        // element's each set a flag.
        for (WorkSessionElement el : startPoint) {
            if (!history.containsKey(el.getElementId())) {
                DomainElementDto head = dcService.getHead(getProfile(el.getElementCode()), getPath(el.getElementCode()));
                rebaseElement.setSid(el.getSessionId());
                if (head != null) {
                    rebaseElement.setTmpHistoryHead(head);
                    rebaseElement.setNewCode(el.getElementCode());
                    return;
                }
                if (el.getOperation() == MpOperation.DELETE) {
                    rebaseElement.setRemovedInHistory(true);
                    return;
                }
                // A leaf with the same region version and no head sets no flag, so the walk moves
                // on to the next entry.
                if (!Objects.equals(el.getRegionVersionId(), elementRegion)) {
                    rebaseElement.setRegionChange(true);
                    return;
                }
            } else {
                // A return inside the recursion leaves only that level; the status check below
                // stops the callers.
                searchNextLevel(history, history.get(el.getElementId()), rebaseElement, elementRegion);
            }
            // After each entry the walk stops as soon as rebaseElement reports that its status is
            // set.
            if (rebaseElement.isStatusSet()) {
                return;
            }
        }
    }

    /**
     * Applies each possible element at the session level and then at the element level, all within
     * one transaction.
     */
    @Override
    @Transactional
    public void rebaseElements(RebaseStatus toRebase) {
        for (WorkSessionRebaseElement elementToRebase : toRebase.getElementsToRebase()) {
            log.debug("rebase element {}", elementToRebase);
            // rebase na poziomie sesji
            workSessionService.rebaseElement(elementToRebase);

            // rebase na poziomie elementu
            deService.rebaseElement(elementToRebase);
        }
    }

    /**
     * Pomocnicza klasa listenera, pozwalajaca w rozny sposob prezentowac: progress, subprogress
     *
     */
    private final class SubHeadingWrapper implements ProcessProgressListener {
        /**
         * Progress reported by an inner process is redirected here into the subheading of the
         * outer listener.
         */
        private final ProcessProgressListener listener;


        private SubHeadingWrapper(ProcessProgressListener listener) {
            this.listener = listener;
        }

        /**
         * The inner process's own subheading calls are dropped, because the outer listener's
         * subheading already carries its head progress.
         */
        @Override
        public void setSubheadingTotal(int total) {
            // noop
        }

        @Override
        public void setHeadTotal(int total) {
            // The inner head total becomes the outer subheading total.
            listener.setSubheadingTotal(total);
        }

        @Override
        public void processSubheading(int current, String message) {
            // noop
        }

        /**
         * Dropped, so an inner process cannot report the outer process as finished.
         */
        @Override
        public void processIsFinished(String message) {
            // noop
        }

        @Override
        public void processHeadPosition(int current, String message) {
            // Each inner head position is shown as an outer subheading position.
            listener.processSubheading(current, message);
        }
    }
}
