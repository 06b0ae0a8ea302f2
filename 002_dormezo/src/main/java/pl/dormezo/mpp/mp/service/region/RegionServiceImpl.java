/*
 * Manages regions and their numbered versions for the current login profile. It creates, imports
 * and archives regions, copies and removes versions together with their domain objects, parameters
 * and functions, and decides which version counts as active. Two kinds of active version meet
 * here. Each region has a system-active version, recomputed from its version schedule by
 * resetWithActiveControl. Each user may also hold override rows, and getMyActiveVersion merges
 * these with the system-active versions of regions the user has not overridden. Wherever parameter
 * and function views are read or changed, a work session is bound to SessionManager first and
 * unbound in a finally block.
 */
package pl.dormezo.mpp.mp.service.region;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.exception.HyperonIllegalStateException;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.model.region.RegionIdentifier;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.region.RegionVersionScheduleDao;
import pl.dormezo.mpp.dao.region.UserRegionVersionDAO;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.configuration.ConfigParamsService;
import pl.dormezo.mpp.mp.service.converter.DomainProfileConverter;
import pl.dormezo.mpp.mp.service.converter.RegionConverter;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;
import pl.dormezo.mpp.mp.service.converter.RegionVersionScheduleConverter;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.util.NullProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Spring service bean. Collaborators are field-injected, while the four converters are plain
 * instances created with the bean and shared by all of its calls.
 */
@Service
public class RegionServiceImpl implements RegionService {

    private final static Logger log = LoggerFactory.getLogger(RegionServiceImpl.class);

    /**
     * SLF4J template whose {} placeholder receives the profile code. It is logged at warn level
     * just before the access exception is thrown.
     */
    private static final String NO_PRIVILEGES_TO_WRITE_TO_PROFILE = "No grants to write to profile: {}";
    /**
     * Message key resolved through Messages with the profile code as its argument. The resulting
     * text becomes the message of the HyperonRuntimeException raised by verifyProfileWriteAccess.
     */
    private static final String REGION_IMPORT_NO_PRIVILEGES_KEY = "region.import.no_privileges";

    @Autowired
    private RegionDao regionDAO;
    @Autowired
    private RegionVersionDao regionVerDAO;
    @Autowired
    private RegionVersionScheduleDao regionScheduleDAO;
    @Autowired
    private UserRegionVersionDAO userRegionDAO;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private DomainElementService deService;
    @Autowired
    private MppFacade facade;
    @Autowired
    private ConfigParamsService configService;
    @Autowired
    private VersionService versionService;
    @Autowired
    private MpCrudService2 crudService;
    @Autowired
    private UserVersionCustomDao userVersionCustomDao;
    @Autowired
    private VersionCacheManager versionCacheManager;
    @Autowired
    private FunctionManager functionManager;
    @Autowired
    private DomainProfileService domainProfileService;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private AccessByProfileService accessService;
    @Autowired
    private ParameterManager paramManager;


    /**
     * Created with new rather than injected, so they do not go through Spring. Each converter
     * translates between persistence entities and the DTOs returned by the public methods.
     */
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regVerConverter = new RegionVersionConverter();
    private RegionVersionScheduleConverter regionScheduleConverter = new RegionVersionScheduleConverter();
    private DomainProfileConverter profileConverter = new DomainProfileConverter();


    @Override
    @Transactional(readOnly = true)
    public List<RegionDto> getAllRegions(String profile) {
        // A null profile falls back to the login profile code. Any non-null value, including an
        // empty string, is passed to the DAO unchanged.
        return regionConverter.toDto(regionDAO.findAllRegions(profile == null ? getCurrentProfileCode() : profile));
    }

    @Override
    @Transactional
    public void removeRegionBy(Integer id) {
        // Soft delete: the region row is kept but flagged as archived, and the DAO then archives
        // the versions under the same region id. Contrast this with deleteRegionBy, which deletes
        // rows.
        Region region = regionDAO.findOne(id);
        region.setArchive(true);
        regionDAO.save(region);
        regionVerDAO.setArchive(id);
    }

    @Override
    @Transactional(readOnly = true)
    public RegionDto getByCode(String code) {
        // The lookup is always scoped to the login profile. Use the two-argument getByCode to look
        // up a region in another profile.
        return regionConverter.toDto(regionDAO.findByCode(code, getCurrentProfileCode()));
    }

    @Override
    @Transactional
    public void save(RegionDto bean) {
        log.info("save: saving region: {}", bean.getCode());
        // A null id marks a new region. Only a new region gets a profile assigned and a first
        // version created. Saving an existing region writes the converted bean as is.
        boolean newRegion = bean.getId() == null;
        Region regionToSave = regionConverter.toModel(bean);

        if (newRegion) {
            // The profile is a fresh object carrying only the login profile code. It is not loaded
            // from the database before it is attached.
            DomainProfile profile = new DomainProfile();
            profile.setCode(getCurrentProfileCode());
            regionToSave.setProfile(profile);
        }

        // The saved instance is used below because the first version must reference the persisted
        // region.
        Region saved = regionDAO.save(regionToSave);

        if (newRegion) {
            // Every new region starts with version number "1". That version is flagged active and
            // described with the localized "common.draft" text, so getNumberOfNewVersion will
            // propose "2" next.
            RegionVersion version = new RegionVersion();
            version.setNumber("1");
            version.setRegion(saved);
            version.setActive(true);
            version.setDescription(Messages.message("common.draft"));
            regionVerDAO.save(version);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersion(Integer regionId) {
        // Versions are ordered by id descending, newest first. getRegionVersionToExport uses
        // ascending order instead.
        return regVerConverter.toDto(regionVerDAO.findByRegionId(regionId, new Sort(Sort.Direction.DESC, "id")));
    }

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void removeVersionBy(final Integer id, final VersionRemovingController ctrl) {
        log.debug("removeVersionBy: removing region version with id: {}, controller {}", id, ctrl);

        VersionRemovingController controller;
        // A null controller is replaced by a ForcedVersionRemovingController instance, so every
        // later call on controller has a target.
        if (ctrl == null) {
            controller = new ForcedVersionRemovingController();
        } else {
            controller = ctrl;
        }

        RegionVersion version = regionVerDAO.findOne(id);
        // The active version is never removed. The controller receives the localized reason and
        // the method returns before anything changes.
        if (version.isActive()) {
            controller.interuptionReason(Messages.message("regionVersion.remove.active"));
            return;
        }
        final Region region = regionDAO.findByVersion(id);

        // Three counts are taken before any removal: domain objects, parameters and functions in
        // this version. The parameter and function counts each bind the current work session for
        // their query. removeTx later uses the same counts for its progress totals.
        final VersionStatistics statistics = new VersionStatistics(
                countObjectsInVersion(id),
                countParametersInVersion(region.getCode(), version.getNumber()),
                countFunctionInVersion(region.getCode(), version.getNumber()));

        // The removal is deferred into a handler. Calling it with true runs removeTx and then
        // evicts the version id from the version cache. Calling it with false does nothing. The
        // controller keeps the handler, so its decision can trigger the removal later.
        ProcessHandler handler = (boolean process) -> {
            if (process) {
                removeTx(version, region.getCode(), statistics, controller);
                // delete from cache
                versionCacheManager.remove(version.getId());
                versionCacheManager.logVidCache();
            }
        };

        controller.setProcessHandler(handler);

        // A version holding elements is only handed to the controller's decision when two checks
        // pass. The current user must have no open work session, and no other user may have an
        // open session with elements in this version. Otherwise the controller only receives an
        // interruption reason. An empty version skips all checks and is removed at once.
        if (statistics.hasElements()) {
            if (workSessionService.getWorkSession(false) != null) {
                controller.interuptionReason(Messages.message("regionVersion.remove.sessionActive"));
            } else {
                List<String> userWithSessions = workSessionService.getOpenSessionWithElementsInVersion(version.getId());
                if (!userWithSessions.isEmpty()) {
                    controller.interuptionReason(Messages.message("regionVersion.remove.otherSessionActive", userWithSessions));
                } else {
                    controller.makeDecision(statistics);
                }
            }
        } else {
            handler.handleProcess(true);
        }
    }

    /**
     * Runs the removal steps in a fixed order. Domain elements are removed directly first.
     * Parameters and functions are then marked for deletion inside a work session, which is
     * published at the end. The version is archived in every case, including when the statistics
     * show no elements at all.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void removeTx(
            RegionVersion version,
            String regionCode,
            VersionStatistics statistics,
            VersionRemovingController controller)
    {
        if (statistics.hasElements()) {
            log.info("removing elements");

            try {
                ProcessProgressListener listener = controller.getProgressListener();
                // The head total is the long sum of all three counts, cast to int. Each removed
                // item advances the shared position counter, which starts at 1.
                listener.setHeadTotal((int) statistics.getTotal());

                int current = 1;
                if (statistics.hasDomainElements()) {
                    log.info("removing domain elements");
                    for (DomainElementBasicDto data : deService.findRootElementInVersion(version)) {
                        listener.processHeadPosition(current++, data.getCode());
                        deService.remove(data);
                    }
                }

                // The session is requested with true, unlike the checks in removeVersionBy that
                // pass false. It is bound so the parameter and function steps run against it. The
                // finally block unbinds it even if a step throws.
                WorkSession ws = workSessionService.getWorkSession(true);
                SessionManager.bind(ws);

                if (statistics.hasParameters()) {
                    log.info("removing parameters");
                    // The parameters are only marked here, by id. The publishWorkSession call
                    // below, made with this session's id, follows all the marks.
                    for (ParameterDto param : perspectiveProvider.getParameterView(regionCode, version.getNumber())) {
                        listener.processHeadPosition(current++, param.getCode());
                        paramManager.markParameterToDelete(param.getId());
                    }
                }

                if (statistics.hasFunctions()) {
                    log.info("removing functions");
                    for (FunctionDto fun : perspectiveProvider.getFunctionView(regionCode, version.getNumber())) {
                        listener.processHeadPosition(current++, fun.getCode());
                        functionManager.markFunctionToDelete(fun.getId());
                    }
                }

                // The session is published once, after both parameters and functions are marked.
                // Only then is the progress listener told that processing has finished.
                facade.publishWorkSession(ws.getId(), null);
                listener.processIsFinished(Messages.message("regionVersion.remove.finish"));
            } finally {
                SessionManager.unbind();
            }
        }

        // Archiving sits outside the element branch, so an empty version is archived too, with no
        // session being opened.
        version.setArchive(true);
        regionVerDAO.save(version);
    }



    @Override
    public List<RegionMyViewDto> getAllRegionsMyView() {
        // Returns the user's view of regions for the logged-in user name and the login profile
        // code.
        return regionDAO.findAllRegionsMyView(LoginHelper.getCurrentUserName(), getCurrentProfileCode());
    }

    @Override
    public List<RegionMyViewDto> getAllRegionsMyViewBy(String profileCode) {
        // Same query as getAllRegionsMyView, but for an explicitly given profile code instead of
        // the login profile.
        return regionDAO.findAllRegionsMyView(LoginHelper.getCurrentUserName(), profileCode);
    }

    @Override
    @Transactional
    public void selectVersion(RegionVersionDto bean) {

        log.info("selectVersion: selecting region {} version to: {} for user: {}", bean.getRegionCode(), bean.getNumber(), LoginHelper.getCurrentUserName());

        // Loads the rows recording which version of this region the current user has chosen.
        // Normally there is at most one such row.
        List<UserRegionVersion> activeUserVersion = userRegionDAO.findByUser(LoginHelper.getCurrentUserName(), bean.getRegionId());

        // test czy nie ma ich wiecej niz jeden
        if (!activeUserVersion.isEmpty()) {
            // With more than one row, all of them are deleted. The list keeps its size, though, so
            // the reuse check below will still create a fresh row.
            cleanIfTooManyActiveByUser(activeUserVersion);

            // test czy aktywna wersja jest aktywna i rozna od stworzonej.
            if (selectedIsActiveAndEqualsWithExisting(bean, activeUserVersion)) {
                // Switching to a system-active version that differs from the user's current choice
                // deletes the user's rows, so the user falls back to the system version. For
                // example, with a row pointing at v2, selecting the active v1 deletes that row and
                // adds nothing.
                userRegionDAO.delete(activeUserVersion);
            }
        }

        // The selected version is stamped with the current time. No save call follows, so the
        // change is only persisted if this entity is managed by the surrounding transaction.
        RegionVersion version = regionVerDAO.findOne(bean.getId());
        version.setLastUpdate(new Date());

        // An inactive version becomes the user's own choice, reusing the existing row when there
        // is exactly one.
        if (selectedIsNotActive(bean)) { //wybrana wersja nie jest aktywna to ustaw pobrana wersje
            UserRegionVersion newVersion = activeUserVersion.size() != 1 ? new UserRegionVersion() : activeUserVersion.get(0);
            // For example, with one row pointing at v2, selecting the inactive v3 makes that same
            // row point at v3. With no rows, a new row is created for the current user name.
            newVersion.setUserName(LoginHelper.getCurrentUserName());
            newVersion.setRegionVersion(version);
            userRegionDAO.save(newVersion);
        }
    }


    @Override
    @Transactional
    public void submitToCopyRegionVersion(final CloneRegionVersionTask task, final ProcessProgressListener plistener) {
        log.debug("enter submitToCopyRegionVersion, task={}", task);

        // A null listener is replaced by a NullProcessProgressListener, so the progress calls
        // below need no null checks.
        ProcessProgressListener listener = plistener;
        if (listener == null) listener = new NullProcessProgressListener();

        final RegionVersionDto src = task.getSourceVersion();
        final RegionVersionDto dst = task.getTargetVersion();

        // Head positions continue after those used for the temporary parameters. With 5 of them,
        // objects, functions and parameters report head positions 6, 7 and 8.
        int progIdx = task.getTemporaryParameters().size();

        // 1. Copy domain objects
        progIdx++;
        listener.processHeadPosition(progIdx, Messages.message("regionVersion.clone.objects"));

        log.debug("submit phase :: copying domain objects...");
        deService.copyObjectsToNewVersion(src, dst, listener);


        // 2. Copy Functions in target version
        log.debug("submit phase :: copying functions...");
        // Functions are read from the source version's view. Each one is then copied into the
        // target version one at a time, with the subheading counting from 1.
        List<FunctionDto> functions = perspectiveProvider.getFunctionView(src.getRegionCode(), src.getNumber(), false);
        if (log.isDebugEnabled())
            log.debug("found functions: {}", Printer.print(functions, "functions"));

        progIdx++;
        listener.processHeadPosition(progIdx, Messages.message("regionVersion.clone.functions"));
        listener.setSubheadingTotal(functions.size());
        int current = 1;
        for (FunctionDto f : functions) {
            listener.processSubheading(current++, f.getCode());
            functionManager.copyToRegionVersion(f, dst, false);
        }

        // 3. Store parameters in target version
        progIdx++;
        listener.processHeadPosition(progIdx, Messages.message("regionVersion.clone.parameters"));
        listener.setSubheadingTotal(task.getTargetParameters().size());

        log.debug("submit phase :: submitting temporary params...");
        current = 1;
        for (ParamInfo p : task.getTemporaryParameters()) {
            // Each temporary parameter is activated by its pid and code. The returned DTO labels
            // the progress entry and is appended to the task's target parameters.
            ParameterDto dto = crudService.activateParameter(p.getPid(), p.getCode());
            listener.processSubheading(current++, dto.getCode());
            task.addTargetParameter(dto);
        }

        // 4. Unarchive target version
        log.debug("submit phase :: unarchive target version");
        // The target is unarchived and stamped only after all copies are done. The task then
        // receives a freshly converted DTO of it. No save call follows, so persistence relies on
        // the entity being managed by the transaction.
        RegionVersion target = regionVerDAO.findOne(dst.getId());
        target.setArchive(false);
        target.setLastUpdate(new Date());
        task.setTargetVersion(regVerConverter.toDto(target));

        log.debug("leave submitToCopyRegionVersion");
    }


    @Override
    public List<RegionVersion> getMyActiveVersion() {
        // Starts from the versions the user has explicitly chosen in the login profile. The
        // HashSet removes duplicates as defined by RegionVersion equality, so the order of the
        // returned list is not defined.
        Set<RegionVersion> result = new HashSet<>(userRegionDAO.findRegionVersionByUser(LoginHelper.getCurrentUserName(), getCurrentProfileCode()));

        List<Region> selectedRegions = new ArrayList<>();
        for (RegionVersion regionVersion : result) {
            selectedRegions.add(regionVersion.getRegion());
        }

        // Without any choices, every active version of the profile is added. Otherwise, only
        // active versions of regions the user has not chosen are added. For example, with v3
        // chosen in region A and A1, B1 active, the result is A3 and B1.
        if (result.isEmpty()) {
            result.addAll(regionVerDAO.findActive(getCurrentProfileCode()));
        } else {
            result.addAll(regionVerDAO.findActiveAndRegionNotIn(selectedRegions, getCurrentProfileCode()));
        }

        return new ArrayList<>(result);
    }

    @Override
    public List<RegionVersion> getAllVersions(String profileCode) {
        // Returns all non-archived versions of the given profile, with no per-user override
        // applied.
        return regionVerDAO.findByRegionProfileCodeAndArchiveFalse(profileCode);
    }

    @Override
    @Transactional
    public void reloadUserViewCache(String user) {
        log.debug("reloading user view cache for: {}", user);

        // The cached view for the user is cleared before the database state is put back. This
        // order drops cache entries for versions the user no longer has.
        List<UserVersionData> userVersions = userVersionCustomDao.getUserRegionVersions(user);
        if (log.isDebugEnabled())
            log.debug("found user versions: {}", Printer.print(userVersions, ""));

        versionCacheManager.clearUserView(user);
        versionCacheManager.putAllUserVersions(userVersions);

        log.debug("user view reloaded");
    }

    @Override
    public void reloadVersionCache() {
        // Pure delegation. The version cache reload is carried out entirely by VersionService.
        versionService.reloadVersionCache();
    }

    @Override
    public void setVersionInDbObjects(
            MpElementType objectInstance,
            List<Integer> elementIds,
            List<Integer> rvids,
            ProcessProgressListener listener)
    {
        // Resolves the version ids into DTOs once, then dispatches on the element type. Only the
        // parameter and function branches report completion here, so the listener must not be null
        // for them. Any other type throws HyperonRuntimeException.
        log.info("assigning elements of type [{}] to selected region versions", objectInstance);
        List<RegionVersionDto> selectedVersions = versionService.findRegionVersions(rvids);
        log.info("\n elements : {} \n versions : {}", elementIds, selectedVersions);

        switch (objectInstance) {

            case DOMAIN_OBJECT:
                deService.setNewVersionForObjects(elementIds, selectedVersions, listener);
                break;

            case PARAMETER:
                facade.assignRegionVersionsToParameters(elementIds, selectedVersions, listener);
                listener.processIsFinished(Messages.message("common.attach.finish"));
                break;

            case FUNCTION:
                facade.assignRegionVersionsToFunctions(elementIds, selectedVersions, listener);
                listener.processIsFinished(Messages.message("common.attach.finish"));
                break;

            default:
                throw new HyperonRuntimeException("Unsupported type to set version");
        }
    }

    @Override
    public boolean isActiveSession() {
        // Passing false, as the other checks in this class do, yields null when no work session is
        // open.
        return (workSessionService.getWorkSession(false) != null);
    }

    @Override
    public boolean isNotActiveVersion(int regionVersionId) {
        // A version counts as not active when no user row points at it. System activation is not
        // considered here.
        return (userRegionDAO.countByRegionVersion(regionVersionId) == 0);
    }


    private boolean selectedIsActiveAndEqualsWithExisting(RegionVersionDto bean, List<UserRegionVersion> activeUserVersion) {
        // Despite its name, this returns true when the existing row points at a different version
        // and the selected version is active. For example, an existing row at id 7 and an active
        // selection with id 5 give true. The same selection with id 7 gives false.
        return !activeUserVersion.get(0).getRegionVersion().getId().equals(bean.getId()) && bean.isActive();
    }

    private boolean selectedIsNotActive(RegionVersionDto bean) {
        return !bean.isActive();
    }

    private void cleanIfTooManyActiveByUser(List<UserRegionVersion> activeUserVersion) {
        // Several rows for one user and region are treated as inconsistent and deleted together.
        // The user name logged is taken from the first row.
        if (activeUserVersion.size() > 1) { //jesli istnieje kilka wersji to sa one jakos niekonczace nastepuje kasacja.
            log.info("cleanIfTooManyActiveByUser: cleaning user region versions for user {}", activeUserVersion.get(0).getUserName());
            userRegionDAO.delete(activeUserVersion);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionScheduleDto> getRegionSchedule(int regionId) {
        // Schedule entries are converted with their dates included. resetWithActiveControl relies
        // on those dates.
        return regionScheduleConverter.toDtoWithDate(regionScheduleDAO.getScheduleByRegion(regionId));
    }


    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionListWithoutOne(Integer regionId, Integer versionToOmmit) {
        // Returns the region's versions except the one with the given id, for example to offer
        // choices other than the current one.
        return regVerConverter.toDto(regionVerDAO.findByRegionIdWithoutOne(regionId, versionToOmmit));
    }


    @Override
    @Transactional
    public void saveSchedule(RegionVersionScheduleDto schedule) {
        // The default form looks the version up by the id already set on the schedule, so no
        // region identifier is needed.
        saveSchedule(schedule, null, true);
    }

    @Override
    @Transactional
    public void saveSchedule(RegionVersionScheduleDto schedule, RegionIdentifier regionidentifier, boolean findScheduleById) {
        log.info("saveSchedule: saving schedule of region version with id {}", schedule.getRegionVersionId());

        RegionVersion version;
        if (findScheduleById) {
            version = regionVerDAO.findOne(schedule.getRegionVersionId());
        } else {
            version = regionVerDAO.findBy(regionidentifier.getProfileCode(), regionidentifier.getRegionCode(), schedule.getNumber());
            schedule.setRegionVersionId(version.getId());
        }
        String profileCode = version.getRegion().getProfile().getCode();
        verifyProfileWriteAccess(profileCode);
        updateEditableTo(schedule);
        regionScheduleDAO.save(regionScheduleConverter.toModel(schedule));
    }

    /**
     * Only a new schedule, one with a null id, gets editableTo. It is set to validFrom minus a
     * timeout in minutes, read from config area "MPP" with parameter
     * "regionScheduleEditableTimeout". For example, validFrom 12:00 with value "30" gives 11:30. A
     * missing, empty or non-numeric value keeps the default of 10 and gives 11:50. validFrom must
     * be set.
     */
    private void updateEditableTo(RegionVersionScheduleDto schedule) {
        if (schedule.getId() != null) {
            return; //nothing to do
        }

        ConfigParamsDto paramValue = configService.findByAreaAndParamCode("MPP", "regionScheduleEditableTimeout");
        Calendar cal = Calendar.getInstance();
        cal.setTime(schedule.getValidFrom());
        int minutes = 10;
        if (paramValue != null && StringUtils.isNotEmpty(paramValue.getParamValue())) {
            try {
                minutes = Integer.valueOf(paramValue.getParamValue());
            } catch (Exception e) {
                log.error("Schedule param read - default timeout 10 min is used", e);
            }
        }
        cal.add(Calendar.MINUTE, -minutes);
        schedule.setEditableTo(cal.getTime());
    }

    @Override
    @Transactional
    public void deleteSchedule(Integer id, int regionId) {
        log.info("deleteSchedule: deleting schedule with id {}", id);
        // Removing a schedule entry can change which version should be system-active, so the
        // region is recomputed in the same transaction.
        regionScheduleDAO.delete(id);
        resetSystemVersion(regionId);
    }

    @Override
    @Transactional
    public void resetSystemVersion(String profileCode, String regionCode) {
        // When getByCode yields null for the code pair, nothing is reset.
        Optional.ofNullable(getByCode(regionCode, profileCode))
                .ifPresent(regionDto -> resetSystemVersion(regionDto.getId().intValue()));
    }

    @Override
    @Transactional
    public void setActiveVersion(String profileCode, String regionCode) {
        // Fills a gap only. A region that already has a system-active version is left unchanged.
        if (!hasActiveVersion(profileCode, regionCode)) {
            setSystemActiveVersion(profileCode, regionCode);
        }
    }

    private void setSystemActiveVersion(String profileCode, String regionCode) {
        // Picks the oldest version by createdDate. A missing region, or a region without versions,
        // logs the message and throws HyperonIllegalStateException.
        List<RegionVersion> versionsList =
                Optional.ofNullable(getByCode(regionCode, profileCode))
                        .map(RegionDto::getId)
                        .map(id -> regionVerDAO.findByRegionId(id, new Sort(Sort.Direction.ASC, "createdDate")))
                        .filter(versions -> !versions.isEmpty())
                        .orElseThrow(() -> {
                            String message = String.format("Region: %s in profile: %s doesn't have versions", regionCode, profileCode);
                            log.error(message);
                            return new HyperonIllegalStateException(message);
                        });
        regionVerDAO.setSystemActive(versionsList.get(0).getId());
    }

    private boolean hasActiveVersion(String profileCode, String regionCode) {
        // True only when the region is found and findActiveForRegion returns a non-null id.
        // Optional.map turns a null id into an empty result.
        return Optional.ofNullable(getByCode(regionCode, profileCode))
                .map(RegionDto::getId)
                .map(regionId -> regionVerDAO.findActiveForRegion(regionId))
                .isPresent();
    }

    @Override
    @Transactional
    public void resetSystemVersion(int regionId) {
        // Public transactional entry point into the shared recomputation, which
        // updateSystemVersions also uses for every region.
        resetWithActiveControl(regionId);
    }

    private void resetWithActiveControl(int regionId) {
        log.debug("entering resetWithActiveControl(regionId={})", regionId);
        // The reference time is one minute ahead of now, so a schedule starting within the next
        // minute already counts as started.
        Date today = DateUtils.addMinutes(new Date(), 1);
        RegionVersionScheduleDto newRegionVersionSchedule = null;
        List<RegionVersionScheduleDto> schedule =
                regionScheduleConverter.toDtoWithDate(regionScheduleDAO.getScheduleByRegion(regionId));
        Integer activeSystemVersion = regionVerDAO.findActiveForRegion(regionId);

        // With a single entry, that entry's version is chosen as soon as its validFrom has passed.
        // Its validTo is not checked in this branch.
        if (schedule.size() == 1) {
            if (schedule.get(0).getValidFrom().before(today)) { // in the past means active
                newRegionVersionSchedule = schedule.get(0);
            }

        } else if (schedule.size() > 1) {
            // Entries are sorted by validTo ascending. An open-ended entry sorts as if it ended
            // two days after its validFrom. For example, A from day 1 to day 10 and B open from
            // day 10 sort with the keys day 10 and day 12. On day 5 the loop picks A, and on day
            // 11 it picks B.
            schedule.sort((o1, o2) -> {
                Date o1Date = o1.getValidTo();
                Date o2Date = o2.getValidTo();
                if (o1Date == null) o1Date = DateUtils.addDays(o1.getValidFrom(), 2);
                if (o2Date == null) o2Date = DateUtils.addDays(o2.getValidFrom(), 2);
                return (o1Date.compareTo(o2Date));
            });

            // The first entry in sorted order that has started and has not yet ended wins. Ending
            // exactly at the reference time still counts as running.
            for (RegionVersionScheduleDto rvsd : schedule) {
                // active period
                if (rvsd.getValidFrom().before(today)) {
                    if (rvsd.getValidTo() == null || !rvsd.getValidTo().before(today)) { // after finished means not active
                        newRegionVersionSchedule = rvsd;
                        break; // active not need to check more
                    }
                }
            }
        }
        // When no entry qualifies, the current system version is left unchanged. The
        // differing-version branches only log the switch. setSystemActive runs whenever an entry
        // was found, including when it matches the current version.
        if (null != newRegionVersionSchedule) {
            if (activeSystemVersion == null) {
                RegionVersion newVersion = regionVerDAO.findOne(newRegionVersionSchedule.getRegionVersionId());
                String regionCode = regionDAO.findOne(regionId).getCode();
                log.info("region {} changing version from null to {} with schedule validFrom={} and validTo={}",
                        regionCode, newVersion.getNumber(), newRegionVersionSchedule.getValidFrom(),
                        newRegionVersionSchedule.getValidTo());
            } else if (newRegionVersionSchedule.getRegionVersionId().intValue() != activeSystemVersion.intValue()) {
                RegionVersion oldVersion = regionVerDAO.findOne(activeSystemVersion);
                RegionVersion newVersion = regionVerDAO.findOne(newRegionVersionSchedule.getRegionVersionId());
                log.info("region {} changing version from {} to {} with schedule validFrom={} and validTo={}",
                        oldVersion.getRegionCode(), oldVersion.getNumber(), newVersion.getNumber(),
                        newRegionVersionSchedule.getValidFrom(), newRegionVersionSchedule.getValidTo());
            }
            setSystemActive(regionId, newRegionVersionSchedule.getRegionVersionId());
        }
        // Runs on every call for the region, whether or not the system version changed.
        userRegionDAO.deleteActiveSystem(regionId);
    }

    private void setSystemActive(int regionId, Integer regionVersionId) {
        // The region's system-active marking is reset before the chosen version is marked.
        // Reversing the two calls would clear the new mark.
        regionVerDAO.resetSystemActive(regionId);
        regionVerDAO.setSystemActive(regionVersionId);
    }

    @Override
    @Transactional(readOnly = true)
    public RegionDto findByVersion(Integer versionId) {
        return regionConverter.toDto(regionDAO.findByVersion(versionId));
    }


    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionWithoutDisabled(Integer regionId) {
        return regVerConverter.toDto(regionVerDAO.findByRegionIdWhitoutDisabled(regionId));
    }


    /**
     * The single place where this class reads the login profile code.
     */
    private String getCurrentProfileCode() {
        return LoginHelper.getCurrentProfileCode();
    }


    @Override
    public String getNumberOfNewVersion(Integer regionId) {
        // Proposes the highest numeric version number plus one. Numbers that do not parse are
        // logged and skipped. For example, "1", "2" and a non-numeric number give "3", and a
        // region with no versions gives "1".
        List<RegionVersion> versions = regionVerDAO.findAllByRegionId(regionId);
        Integer maxNumber = 0;
        for (RegionVersion regionVersion : versions) {
            try {
                Integer active = Integer.valueOf(regionVersion.getNumber());
                if (active > maxNumber) {
                    maxNumber = active;
                }
            } catch (NumberFormatException e) {
                log.error("New version number converter", e);
            }
        }
        return (maxNumber + 1) + "";
    }

    @Override
    public boolean isNumberNotUsed(Integer regionId, String number) {
        // Checks whether a version number is still free within the region, before it is used for a
        // new version.
        return (regionVerDAO.countBy(regionId, number) == 0);
    }

    @Override
    public long countObjectsInVersion(Integer regionVersionId) {
        // Delegates to the domain element service, which counts the objects stored in the version.
        return deService.countByRegionVersion(regionVersionId);
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto findVersionBy(String regionCode) {
        // Shorthand that resolves the version against the login profile.
        return findVersionBy(regionCode, getCurrentProfileCode());
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto findVersionBy(String regionCode, String profileCode) {
        // The user's own choice takes precedence. Otherwise regionVerDAO.findBy with the profile
        // and region code is used, and null is returned when neither lookup finds a version.
        RegionVersion version = userRegionDAO.findRegionVersionByUser(LoginHelper.getCurrentUserName(), profileCode, regionCode);
        if (version != null) {
            return regVerConverter.toDto(version);
        }
        version = regionVerDAO.findBy(profileCode, regionCode);
        if (version != null) {
            return regVerConverter.toDto(version);
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public RegionVersionDto findExistingVersionBy(String profile, String regionCode, String versionNumber) {
        // Looks up the version by exact profile, region code and number, ignoring any user choice.
        // Returns null when no such version exists.
        RegionVersion version = regionVerDAO.findBy(profile, regionCode, versionNumber);
        if (version != null) {
            return regVerConverter.toDto(version);
        }
        return null;
    }

    @Override
    @Transactional
    public List<RegionVersionDto> getMyActiveVersionDto() {
        // The same merged set as getMyActiveVersion, converted to DTOs.
        return regVerConverter.toDto(getMyActiveVersion());
    }

    @Override
    @Transactional
    public int importRegion(RegionDto region) {
        log.debug("enter importRegion({},profile={})", region, region.getProfileCode());
        // Importing without the flag always overwrites an existing region.
        return importRegion(region, true);
    }

    @Override
    @Transactional
    public int importRegion(RegionDto region, boolean overrideIfExists) {
        log.debug("enter importRegion({},profile={},overrideIfExists={})", region, region.getProfileCode(), overrideIfExists);
        // When the region exists and may not be overwritten, its id is returned before any rights
        // check. A new region needs an existing profile, or the import fails. An existing region
        // has only its description replaced.
        Region regionToSave = regionDAO.findByCode(region.getCode(), region.getProfileCode());
        if (regionToSave != null && !overrideIfExists) {
            log.debug("region {} already exists and will not be overwritten", region);
            return regionToSave.getId();
        }

        verifyProfileWriteAccess(region.getProfileCode());

        if (regionToSave == null) {
            log.debug("region {} does not exist, new region will be created", region);
            regionToSave = regionConverter.toModel(region);
            DomainProfileDto profile = domainProfileService.findByCode(region.getProfileCode());
            if (profile == null) {
                throw new HyperonRuntimeException(Messages.message("region.import.incorrectProfile", region.getProfileCode()));
            }
            regionToSave.setProfile(profileConverter.toModel(profile));
        } else {
            log.debug("region {} already exists and will be overwritten", region);
            regionToSave.setDescription(region.getDescription());
        }
        Region saved = regionDAO.save(regionToSave);
        return saved.getId();
    }

    @Override
    @Transactional
    public Integer importRegionVersion(RegionVersionDto version) {
        log.debug("enter importRegionVersion({})", version);
        // Importing without the flag always overwrites an existing version.
        return importRegionVersion(version, true);
    }

    @Override
    @Transactional
    public Integer importRegionVersion(RegionVersionDto version, boolean overrideIfExists) {
        log.debug("enter importRegionVersion({},overrideIfExists={})", version, overrideIfExists);
        // The version is identified by the region's profile, the region code and the version
        // number, not by the DTO id. A null return means the version already exists and has a
        // schedule. A newly created version always returns its id.
        Region region = regionDAO.findOne(version.getRegionId());
        String profileCode = region.getProfile().getCode();
        RegionVersion versionToSave = regionVerDAO.findBy(profileCode, region.getCode(), version.getNumber());
        if (versionToSave != null && !overrideIfExists) {
            log.debug("version {} already exists and will not be overwritten", version);
            int versionId = versionToSave.getId();
            return isNotScheduled(versionId) ? Integer.valueOf(versionId) : null;
        }

        verifyProfileWriteAccess(profileCode);

        if (versionToSave == null) {
            log.debug("region version {} does not exist, new version will be created", version);
            versionToSave = regVerConverter.toModel(version);
            versionToSave.setRegion(region);

            return regionVerDAO.save(versionToSave).getId();
        } else {
            log.debug("version {} already exists and will be overwritten", version);
            versionToSave.setActive(version.isActive());
            versionToSave.setDescription(version.getDescription());

            // The schedule check runs on the existing id before saving. For example, an
            // overwritten version that already has a schedule returns null, while an unscheduled
            // one returns its id.
            boolean notScheduled = isNotScheduled(versionToSave.getId());
            RegionVersion saved = regionVerDAO.save(versionToSave);
            return notScheduled ? saved.getId() : null;
        }
    }

    /**
     * Shared guard for saving schedules and importing. It throws HyperonRuntimeException with a
     * localized message unless the profile grants both import and write rights.
     */
    private void verifyProfileWriteAccess(String profileCode) {
        if (!accessService.containsImportAndWriteRights(profileCode)) {
            log.warn(NO_PRIVILEGES_TO_WRITE_TO_PROFILE, profileCode);
            throw new HyperonRuntimeException(Messages.message(REGION_IMPORT_NO_PRIVILEGES_KEY, profileCode));
        }
    }


    @Override
    @Transactional(readOnly = true)
    public boolean isRegionDeleteEnable(Integer regionId) {
        List<RegionVersionDto> versions = getRegionVersion(regionId);
        List<RegionVersionScheduleDto> schedules = getRegionSchedule(regionId);
        // Any schedule entry blocks deletion. Otherwise every version must hold no domain objects,
        // functions or parameters. The finally block unbinds the session even on an early return.
        if (!schedules.isEmpty()) {
            return false;
        }
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));

            for (RegionVersionDto regionVersionDto : versions) {
                if (countObjectsInVersion(regionVersionDto.getId()) > 0) {
                    return false;
                }
                if (!perspectiveProvider.getFunctionView(regionVersionDto.getRegionCode(), regionVersionDto.getNumber()).isEmpty()) {
                    return false;
                }
                if (!perspectiveProvider.getParameterView(regionVersionDto.getRegionCode(), regionVersionDto.getNumber()).isEmpty()) {
                    return false;
                }
            }

            return true;
        } finally {
            SessionManager.unbind();
        }
    }

    @Override
    public long countParametersInVersion(String regionCode, String regionVersionNumber) {
        try {
            // Binds the current session, which may be null, for the view query. It is always
            // unbound afterwards, including when the query throws.
            SessionManager.bind(workSessionService.getWorkSession(false));
            return perspectiveProvider.getParameterView(regionCode, regionVersionNumber).size();
        } finally {
            SessionManager.unbind();
        }
    }

    @Override
    public long countFunctionInVersion(String regionCode, String regionVersionNumber) {
        try {
            // Same binding pattern as countParametersInVersion, but sizing the function view
            // instead.
            SessionManager.bind(workSessionService.getWorkSession(false));
            return perspectiveProvider.getFunctionView(regionCode, regionVersionNumber).size();
        } finally {
            SessionManager.unbind();
        }
    }

    @Override
    public RegionVersion findVersionById(Integer regionVersionId) {
        return regionVerDAO.findOne(regionVersionId);
    }

    @Override
    @Transactional
    public void updateSystemVersions() {
        // Recomputes the system version of every region the version DAO reports, all within one
        // transaction.
        List<Integer> regionsIds = regionVerDAO.findRegionIds();
        for (Integer regionId : regionsIds) {
            resetWithActiveControl(regionId);
        }
    }

    @Override
    @Transactional
    public void updateVersionDescription(RegionVersionDto dto) {
        regionVerDAO.updateDescription(dto.getId(), dto.getDescription());
    }

    @Override
    @Transactional
    public Set<String> getMyRegionsCodes() {
        // The TreeSet removes duplicate codes and returns them in sorted order.
        Set<String> result = new TreeSet<>();
        List<RegionVersion> tmp = getMyActiveVersion();
        for (RegionVersion regionVersion : tmp) {
            result.add(regionVersion.getRegionCode());
        }
        return result;
    }

    @Override
    @Transactional
    public void resetToSystemVersionForCurrentUser() {
        log.info("entering resetToSystemVersionForCurrentUser(), user {}", LoginHelper.getCurrentUserName());
        // The last-update stamp is written before the user's rows are deleted, and the cache is
        // reloaded last. This way the cached view matches the system versions the user falls back
        // to.
        userRegionDAO.updateLastUpdate(LoginHelper.getCurrentUserName());
        userRegionDAO.deleteByCurrentUser(LoginHelper.getCurrentUserName());
        reloadUserViewCache(LoginHelper.getCurrentUserName());
    }

    @Override
    public boolean isNotSystemVersionForCurrentUser() {
        String profileCode = getCurrentProfileCode();
        // A blank login profile code returns false without querying.
        if (StringUtils.isBlank(profileCode)) {
            return false;
        }
        return userRegionDAO.countByUserAndProfile(LoginHelper.getCurrentUserName(), getCurrentProfileCode()) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public List<RegionVersionDto> getRegionVersionToExport(Integer regionId) {
        // Oldest first by id, unlike getRegionVersion, which is newest first.
        return regVerConverter.toDto(regionVerDAO.findByRegionId(regionId, new Sort(Sort.Direction.ASC, "id")));
    }


    @Override
    public boolean isNotScheduled(int versionId) {
        // A version counts as scheduled as soon as any schedule entry gives it a minimum valid
        // date.
        return regionScheduleDAO.findMinValidDateFor(versionId) == null;
    }

    @Override
    @Transactional
    public RegionVersionDto findVersionBy(Integer regionId, String versionNumber) {
        // Looks up a version by region id and number. Returns null when no version matches.
        RegionVersion regionVersion = regionVerDAO.findBy(regionId.intValue(), versionNumber);
        if (regionVersion == null) {
            return null;
        } else {
            return regVerConverter.toDto(regionVersion);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Date findMaxValidFrom(RegionIdentifier regionidentifier) {
        // Returns the latest validFrom among the region's schedule entries, identified by profile
        // and region code.
        return regionScheduleDAO.findMaxValidFrom(regionidentifier.getProfileCode(), regionidentifier.getRegionCode());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRegionUsed(Integer regionId) {
        // A region is in use when any of its versions has an open work session, domain objects,
        // functions or parameters. Unlike isRegionDeleteEnable, schedules are not checked here.
        List<RegionVersionDto> versions = getRegionVersion(regionId);

        try {
            SessionManager.bind(workSessionService.getWorkSession(false));

            for (RegionVersionDto regionVersionDto : versions) {
                if (workSessionService.countByRegionOpenSession(regionVersionDto.getId()) > 0) {
                    return true;
                }
                if (countObjectsInVersion(regionVersionDto.getId()) > 0) {
                    return true;
                }
                if (!perspectiveProvider.getFunctionView(regionVersionDto.getRegionCode(), regionVersionDto.getNumber()).isEmpty()) {
                    return true;
                }
                if (!perspectiveProvider.getParameterView(regionVersionDto.getRegionCode(), regionVersionDto.getNumber()).isEmpty()) {
                    return true;
                }
            }

            return false;
        }  finally {
            SessionManager.unbind();
        }
    }

    @Override
    @Transactional(readOnly = true)
    public RegionDto getByCode(String regionCode, String profile) {
        // Unlike the one-argument form, the profile is given explicitly instead of coming from the
        // login.
        return regionConverter.toDto(regionDAO.findByCode(regionCode, profile));
    }

    @Override
    public boolean isNotActiveVersionForUser(Integer regionVersionId, String userName) {
        // Like isNotActiveVersion, but only counts the named user's rows.
        return (userRegionDAO.countByRegionVersion(regionVersionId, userName) == 0);
    }


    @Override
    @Transactional(readOnly = true)
    public boolean isTheSameRegion(Integer regionVer1, Integer regionVer2) {
        Integer regionId1 = regionVerDAO.findRegion(regionVer1);
        Integer regionId2 = regionVerDAO.findRegion(regionVer2);
        // Two version ids belong to the same region only when both resolve to a region id and
        // those ids are equal. An unknown id gives false.
        if (regionId1 != null && regionId2 != null) {
            return regionId1.equals(regionId2);
        } else {
            return false;
        }
    }

    @Override
    @Transactional
    public long deleteRegionBy(String regionCode, String profileCode) {
        // Hard delete by code and profile, returning the count the DAO reports. removeRegionBy, by
        // contrast, only archives.
        return regionDAO.deleteByCodeAndProfileCode(regionCode, profileCode);
    }
}
