/*
 * Manages the lifecycle and data of parameter definitions and their row matrices. A temporary
 * parameter is saved as a non-head, archived record under a timestamped "_temp_" name. Activation
 * archives the version the work session currently holds under that final name, renames the
 * temporary record to the final name and registers it in the work session. Publishing moves the
 * head flag from the cached head of the same name and region version to the given parameter. Row
 * and cell edits refuse head parameters, bind a work session through SessionManager around the
 * write, mark the parameter modified and invalidate its in-memory index.
 */
package pl.dormezo.mpp.mp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.types.date.SimpleDateFormatPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.runtime.helper.MpHelper;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchFunctionException;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchLevelException;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchParameterException;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterMatrixDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.common.CommonDao;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.helper.ParameterSynchronizer;
import pl.dormezo.mpp.mp.hilo.MppIdGenerator;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.utils.DateUtil;

@Service("mpCrudService2")
public class MpCrudService2Impl implements MpCrudService2 {

    private static final Logger log = LoggerFactory.getLogger(MpCrudService2Impl.class);


    /**
     * Stateless helper whose ensureLength adapts each incoming row to the parameter's level count
     * before it becomes a ParameterEntry.
     */
    private final MpHelper helper = new MpHelper();

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    @Autowired
    private ParameterRepository parameterRepository;

    @Autowired
    private ParameterConverter parameterConverter;

    @Autowired
    private ParameterMatrixDao parameterMatrixDao;

    @Autowired
    private ParameterConverter paramConverter;

    @Autowired
    private ParameterSynchronizer parameterSynchronizer;

    @Autowired
    private MppIdGenerator mppIdGenerator;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private FunctionRepository functionRepository;

    @Autowired
    private ParameterManager parameterManager;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private ParameterMatrixDao matrixDao;

    @Autowired
    private CommonDao commonDao;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private RegionService regionService;


    /**
     * Delegates with syncRegion false, so the region version is whatever the converter copied from
     * the DTO.
     */
    @Override
    @Transactional
    public ParameterDto createTempParameter(ParameterDto param) {
        return createTempParameter(param, false);
    }

    // parameter is saved to database but not to workSession
    @Override
    @Transactional
    public ParameterDto createTempParameter(ParameterDto param, boolean syncRegion) {

        // The converted entity is forced to head=false and archive=true, and its name is replaced
        // by a "_temp_<yyyyMMdd.HHmmss.SSS>_<code>" name. The DTO's real code is kept only for the
        // region lookup.
        Parameter paramJPA = parameterConverter.toModel(param);
        paramJPA.setHead(false);
        paramJPA.setArchive(true);
        paramJPA.setName(createTempCode(param.getCode()));
        paramJPA.touch();
        // Only when syncRegion is true is the region version replaced with one resolved from
        // existing parameters of the same code.
        if (syncRegion) {
            setPreviousRegionVersion(param.getCode(), paramJPA);
        }
        parameterRepository.save(paramJPA);
        return paramConverter.toDto(paramJPA);
    }

    /**
     * Reuses an already bound work session untouched. Otherwise it binds the non-forced work
     * session only for this lookup and unbinds it in finally, so an exception cannot leave a
     * session bound to the thread.
     */
    private void setPreviousRegionVersion(String newParamCode, Parameter paramJPA) {
        if (SessionManager.isBound()) {
            setPreviousRegionVersionWithBoundedSession(newParamCode, paramJPA);
        } else {
            try {
                SessionManager.bind(workSessionService.getWorkSession(false));
                setPreviousRegionVersionWithBoundedSession(newParamCode, paramJPA);
            } finally {
                SessionManager.unbind();
            }
        }
    }

    private void setPreviousRegionVersionWithBoundedSession(String newParamCode, Parameter paramJPA) {

        // Runs two lookups in order, and the second wins when it finds anything. The first copies
        // the region version of the parameter visible in the current perspective, or sets null if
        // that parameter has none. The second, searching any region, resolves the region's current
        // version by region code and overwrites the first result.
        ParameterDto existingParameter = perspectiveProvider.getParameter(newParamCode);
        if (existingParameter != null) {
            RegionVersionDto rv = existingParameter.getRegionVersion();
            paramJPA.setRegionVersion(rv == null ? null : regionVersionDao.findOne(rv.getId()));
        }
        existingParameter = perspectiveProvider.getParameterInAnyRegion(newParamCode, true);
        if (existingParameter != null) {
            RegionVersionDto version = regionService.findVersionBy(existingParameter.getRegion().getCode());
            paramJPA.setRegionVersion(regionVersionDao.findOne(version.getId()));
        }
    }

    /**
     * Assigns a fresh generated id to every entry before the JDBC write, so callers can read the
     * ids afterwards. internalAddRow depends on this. An empty list writes nothing new but is
     * still passed to writeEntries.
     */
    @Override
    public void importEntries(ParameterDto param, List<ParameterEntry> entries) {
        for (ParameterEntry entry : entries) {
            entry.setId(mppIdGenerator.getNextId());
        }
        parameterJdbcDao.writeEntries(param, entries);
    }


    /**
     * Order matters here. The parameter previously held in this session under finalCode is
     * archived and renamed to an "_arch_" name, and that change is flushed before the new
     * parameter takes finalCode. The new parameter is then registered in the work session together
     * with the id of the head for its region version, or null when that version has no head.
     */
    @Override
    @Transactional
    public ParameterDto activateParameter(WorkSession workSession, int parameterId, String finalCode) {

        log.debug("activateParameter pid={}, code={}", parameterId, finalCode);

        // Throws MpNoSuchParameterException when the id is unknown.
        Parameter parameter = loadParameter(parameterId);
        parameter.setWorkSessionId(workSession.getId());

        log.debug("worksession id={}", workSession.getId());

        // The cache key is the final code plus region version number plus session id, so only a
        // parameter already active in this same session and region version is replaced.
        ParameterDto currentParDto = paramCacheManager.get(finalCode, parameter.getRegionVersionNumber(), workSession.getId());
        if (currentParDto != null) {
            Parameter currentParameter = parameterRepository.findOne(currentParDto.getId());

            if (currentParameter != null) {
                log.debug("deactivating current session parameter: {}", currentParameter);

                currentParameter.setArchive(true);
                currentParameter.setName(createArchCode(currentParameter.getName()));
                currentParameter.touch();

                // Flushes the archive rename now, so it reaches the database before the activated
                // parameter is renamed to the same code below.
                commonDao.flush();
            }

        }

        parameter.setArchive(false);
        parameter.setName(finalCode);
        parameter.touch();

        ParameterGroup parameterGroup = paramCacheManager.getGroup(parameter.getName());
        // Looked up after the rename, because the group is keyed by the parameter's final name.
        ParameterDto headParameter = parameterGroup.getHead(parameter.getRegionVersion());

        workSessionService.addParameterIntoWorkSession(workSession, parameter.getId(), parameter.getName(), parameter.getRegionVersionId(), headParameter != null ? headParameter.getId() : null);

        return parameterConverter.toDto(parameter);
    }

    @Override
    @Transactional
    public ParameterDto activateParameter(int pid, String finalCode) {
        // Uses the work session obtained with the flag set to true, unlike the row operations,
        // which pass false.
        return activateParameter(workSessionService.getWorkSession(true), pid, finalCode);
    }

    /**
     * Deleting is a soft archive of a non-head parameter. A missing id throws
     * MpNoSuchParameterException and a head parameter throws MpException. The id is returned
     * unchanged.
     */
    @Override
    @Transactional
    public int deleteParameter(int pid) {
        log.debug("enter deleteParameter, pid={}", pid);

        Parameter p = parameterRepository.findOne(pid);
        if (p == null) {
            throw new MpNoSuchParameterException(pid);
        }
        assertNotHead(p);

        p.archive();

        log.debug("leave deleteParameter");
        return pid;
    }

    /**
     * Same rules as deleteParameter, applied to functions: missing throws
     * MpNoSuchFunctionException and head throws MpException.
     */
    @Override
    @Transactional
    public int deleteFunction(int fid) {
        log.debug("enter deleteFunction, fid={}", fid);

        Function f = functionRepository.findOne(fid);
        if (f == null) {
            throw new MpNoSuchFunctionException(fid);
        }
        assertNotHead(f);

        f.archive();

        log.debug("leave deleteFunction");
        return fid;
    }

    /**
     * The reverse precondition of delete: the parameter must currently be head. It only loses the
     * head flag; it is neither archived nor renamed.
     */
    @Override
    @Transactional
    public int detachParameterFromHead(int pid) {
        log.debug("enter detachParameterFromHead, pid={}", pid);

        Parameter p = parameterRepository.findOne(pid);
        if (p == null) {
            throw new MpNoSuchParameterException(pid);
        }
        assertHead(p);

        p.setHead(false);
        p.touch();

        log.debug("leave detachParameterFromHead, pid={}", pid);
        return pid;
    }

    /**
     * Function counterpart of detachParameterFromHead, with the same head precondition.
     */
    @Override
    @Transactional
    public int detachFunctionFromHead(int fid) {
        log.debug("enter detachFunctionFromHead, fid={}", fid);

        Function f = functionRepository.findOne(fid);
        if (f == null) {
            throw new MpNoSuchFunctionException(fid);
        }
        assertHead(f);

        f.setHead(false);
        f.touch();

        log.debug("leave detachFunctionFromHead, fid={}", fid);
        return fid;
    }

    /*
        private utils
     */

    /* name utils */

    private String createTempCode(String originalCode, String timeStr) {
        // The timestamp comes before the original code, e.g. code "RATE" becomes
        // "_temp_<yyyyMMdd.HHmmss.SSS>_RATE".
        return String.format("_temp_%s_%s", timeStr, originalCode);
    }

    private String createTempCode(String originalCode) {
        String timeStr = dateToString(new Date());
        return createTempCode(originalCode, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        // Same layout with the "_arch_" prefix, applied to the name of the parameter being
        // archived during activation.
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String createArchCode(String originalCode) {
        String timeStr = dateToString(new Date());
        return createArchCode(originalCode, timeStr);
    }

    private String dateToString(Date date) {
        // Millisecond precision is what separates names generated for the same code.
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    /* asserts */

    private void assertNotHead(ParameterDto param) {
        // DTO variant, used by row and cell operations that read the parameter from the cache
        // instead of the repository.
        assertNotHead(param.isHead(), param.getId());
    }

    private void assertNotHead(Parameter param) {
        assertNotHead(param.isHead(), param.getId());
    }

    private void assertNotHead(boolean head, int pid) {
        if (head) {
            throw new MpException(String.format("head paramter can not be modified, pid=%d", pid));
        }
    }

    private void assertNotHead(Function f) {
        if (f.isHead()) {
            throw new MpException(String.format("head function can not be modified, fid=%d", f.getId()));
        }
    }

    private void assertHead(Parameter param) {
        if (!param.isHead()) {
            throw new MpException("expected head parameter but found nonhead: " + param);
        }
    }

    private void assertHead(Function f) {
        if (!f.isHead()) {
            throw new MpException("expected head function but found nonhead: " + f);
        }
    }

    /* updating definitions */

    @Override
    public void copyRows(ParameterDto srcParam, ParameterDto destParam, ParameterEntryTransformer transformer, IntegerProgressListener copyProgressListener) {
        // Counts the source rows with an empty MatrixFilter so the progress notifier can report
        // the copy against that total.
        int totalRows = parameterMatrixDao.count(srcParam.getId(), new MatrixFilter(), true);
        IntegerProgressListener.ProgressNotifier progressNotifier = new IntegerProgressListener.ProgressNotifier(copyProgressListener, totalRows);
        parameterJdbcDao.copyRows(srcParam, destParam, transformer, progressNotifier);
    }

    @Override
    @Transactional
    public Parameter updateParameterDefinition(ParameterDto param) {

        log.debug("enter updateParameterDefinition, param={}", param);

        Parameter curr = loadParameter(param.getId());
        assertNotHead(curr);

        Parameter next = paramConverter.toModel(param);
        parameterSynchronizer.sync(curr, next);
        curr.touch();

        return curr;
    }

    private Parameter loadParameter(int pid) {
        Parameter p = parameterRepository.findOne(pid);
        if (p == null) {
            throw new MpNoSuchParameterException(pid);
        }
        return p;
    }

    @Override
    @Transactional
    public void publishParameter(final int pid) {

        log.debug("enter publishParameter, pid={}", pid);
        long t = System.currentTimeMillis();

        Parameter next = parameterRepository.findOne(pid);
        if (log.isDebugEnabled()) {
            log.debug("sess parameter: {}", print(next));
        }

        if (Objects.isNull(next)) {
            log.warn("there is no parameter with id:{} to publish", pid);
        } else {
            publishParameter(next);
            log.debug("leave publishParameter, time={}", System.currentTimeMillis() - t);
        }

    }

    /**
     * Keeps a single head per name and region version. The cached head for this parameter's name
     * and region version is demoted and flushed before this parameter is flagged head. If the
     * cache has no head, or the repository no longer holds that id, the parameter simply becomes
     * head.
     */
    private void publishParameter(Parameter parameter) {

        RegionVersion version = parameter.getRegionVersion();
        log.debug("using version: {}", version);
        ParameterDto prevDto = paramCacheManager.getGroup(parameter.getName()).getHead(version);
        log.debug("found prev head in cache: {}", prevDto);

        if (prevDto != null) {

            Parameter prev = parameterRepository.findOne(prevDto.getId());
            if (log.isDebugEnabled()) {
                log.debug("head parameter: {}", print(prev));
            }
            if (prev != null) {
                prev.setHead(false);
                prev.touch();
                commonDao.flush();
            }
        }

        parameter.setHead(true);
        parameter.touch();
    }


    /**
     * Debug summary such as "Parameter#12[RATE, lastupdate=..., sid=3, nocache, head]". Flags are
     * appended only when set, except cacheable, which is printed as "nocache" when false.
     */
    private String print(Parameter p) {

        if (p == null) {
            return "<null>";
        }

        StringBuilder sb = new StringBuilder();
        sb
                .append("Parameter#").append(p.getId())
                .append('[').append(p.getName())
                .append(", lastupdate=").append(DateUtil.printTimestamp(p.getLastUpdate()))
                .append(", sid=").append(p.getWorkSessionId());
        if (p.isNullable()) {
            sb.append(", nullable");
        }
        if (!p.isCacheable()) {
            sb.append(", nocache");
        }
        if (p.isArchive()) {
            sb.append(", archive");
        }
        if (p.isHead()) {
            sb.append(", head");
        }
        sb.append(']');

        return sb.toString();
    }

    /* updating data */

    @Override
    public void updateCell(int pid, int paramEntryId, Integer levelNo, String levelCode, String value) {

        log.debug("enter updateCell, pid/peid={}/{}, level={}/{}, value={}",
                pid, paramEntryId, levelCode, levelNo, value);

        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            internalUpdateCell(pid, paramEntryId, levelNo, levelCode, value);
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * An explicit level number takes precedence. Otherwise the level code is resolved through the
     * cached parameter, and if neither yields a number MpNoSuchLevelException is thrown before any
     * write.
     */
    private void internalUpdateCell(int pid, int paramEntryId, Integer levelNumber, String levelCode, String value) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);

        Integer levelNo = levelNumber;
        if (levelNo == null) {
            levelNo = param.findLevelNo(levelCode);
        }
        if (levelNo == null) {
            throw new MpNoSuchLevelException(pid, levelCode);
        }

        matrixDao.updateCell(pid, paramEntryId, levelNo, value, param);
        // After the write the cached in-memory index of the parameter is invalidated. This path
        // does not call touch.
        parameterManager.invalidateInMemoryIndex(param);
    }

    @Override
    @Transactional
    public int addRow(ParameterEntryDto entity) {

        // For this DTO the id is the parameter id, not an entry id.
        int pid = entity.getId();

        if (log.isDebugEnabled()) {
            log.debug("enter addRow, pid={}, values={}", pid, Arrays.toString(entity.getRow()));
        }

        return internalAddRow(entity);
    }

    @Override
    @Transactional
    public void addRows(int paramId, List<String[]> rows) {
        // Uses the work session obtained with the flag set to false.
        addRows(workSessionService.getWorkSession(false), paramId, rows);
    }

    @Override
    @Transactional
    public void addRows(WorkSession workSession, int paramId, List<String[]> rows) {
        log.debug("enter addRows, pid={}", paramId);

        try {
            SessionManager.bind(workSession);
            internalAddRows(paramId, rows);
        } finally {
            SessionManager.unbind();
        }
    }

    @Override
    @Transactional
    public void addRowsWithBoundSession(int pid, List<String[]> rows) {
        log.debug("enter addRowsWithBoundSession, pid={}, count={}", pid, rows.size());
        internalAddRows(pid, rows);
    }

    @Override
    @Transactional
    public void truncateRows(int paramId) {
        truncateRows(workSessionService.getWorkSession(false), paramId);
    }

    @Override
    @Transactional
    public void truncateRows(WorkSession workSession, int paramId) {
        log.debug("enter truncateRows, pid={}", paramId);

        try {
            SessionManager.bind(workSession);
            internalTruncateRows(paramId);
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Same pattern as the other row operations: reject head, write through the matrix DAO, mark
     * modified, then invalidate the in-memory index.
     */
    private void internalTruncateRows(int paramId) {
        ParameterDto param = paramCacheManager.get(paramId);
        assertNotHead(param);

        matrixDao.truncate(paramId);
        touch(paramId);
        parameterManager.invalidateInMemoryIndex(param);
    }

    /**
     * Wraps the single row in a one-element list and returns the id that importEntries generated
     * for it.
     */
    private int internalAddRow(ParameterEntryDto entity) {
        List<String[]> rows = new LinkedList<>();
        rows.add(entity.getLevels());

        List<ParameterEntry> entries = internalAddRows(entity.getId(), rows);
        return entries.get(0).getId();
    }

    /**
     * Rows are read against the parameter as cached for the bound session, which is why every
     * caller binds a session first. Each row is adjusted to the level count before it is wrapped.
     * The order is: write, mark modified, invalidate the index.
     */
    private List<ParameterEntry> internalAddRows(int pid, List<String[]> rows) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);

        int levelCount = param.getLevelCount();
        List<ParameterEntry> entries = new ArrayList<>(rows.size());

        for (String[] row : rows) {
            String[] cells = helper.ensureLength(row, levelCount);
            entries.add(new ParameterEntry(cells));
        }
        importEntries(param, entries);
        touch(pid);
        parameterManager.invalidateInMemoryIndex(param);

        return entries;
    }

    @Override
    @Transactional
    public void deleteRow(int pid, int paramEntryId) {

        log.debug("deleteRow addRow, pid/peid={}/{}", pid, paramEntryId);

        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            internalDeleteRow(pid, paramEntryId);
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Removes one matrix row by entry id under the same head check, then marks the parameter
     * modified and invalidates its index.
     */
    private void internalDeleteRow(int pid, int paramEntryId) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);

        matrixDao.deleteRow(pid, paramEntryId);
        touch(pid);
        parameterManager.invalidateInMemoryIndex(param);
    }

    // marks parameter as modified
    private void touch(int pid) {
        boolean updated = parameterJdbcDao.markParameterAsModified(pid);
        if (updated) {
            log.debug("lastupdate touched for pid: {}", pid);
        }
    }
}
