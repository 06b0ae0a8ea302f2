/*
 * Manages parameter changes inside a work session. withSession binds the user's session to the
 * thread unless one is already bound, and inTransaction runs each database step in a Spring
 * TransactionTemplate. Most write paths end in saveVersion, which creates a temporary parameter,
 * flushes it, fills its rows from an import executor or a row source, activates it under a code
 * and then updates ParamCacheManager. Reads go through the perspective provider (what is visible
 * under a code), the cache or the repository. Deletes, reverts and publishing record their work
 * through WorkSessionService or the crud service, then reload or adjust the cached entries for the
 * affected ids.
 */
package pl.dormezo.mpp.mp.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.domain.mp.ParameterEntryTransformer;
import pl.dormezo.mpp.mp.api.dto.ExtractedData;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchParameterException;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.common.CommonDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionNoSessionException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Changes of parameters made within the current work session. A change never touches a published
 * (head) parameter: the session gets its own copy (definition and matrix) of the parameter, which
 * is saved first as an archived temporary parameter, then filled with rows, then activated under
 * its code and recorded in the session (MpCrudService2). Publishing makes the copies heads;
 * removing marks the head to delete in the session.
 */
@Service
public class ParameterManagerImpl implements ParameterManager {

    private static final Logger log = LoggerFactory.getLogger(ParameterManagerImpl.class);

    /**
     * Prefix the names of archived and temporary parameters start with, before the original code.
     */
    private static final String[] SYSTEM_PREFIXES = {"_arch_", "_temp_"};

    /**
     * Does the database writes (temporary creation, row copying, activation, deletion,
     * publishing); this class adds the session bookkeeping and cache updates around them.
     */
    @Autowired
    private MpCrudService2 crudService;

    @Autowired
    private ParameterRepository parameterRepository;

    @Autowired
    private ParameterConverter parameterConverter;

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    /**
     * Cache of parameters by id and by code, version and session; every write path here updates it
     * only after its transactional step has returned without an exception.
     */
    @Autowired
    private ParamCacheManager paramCacheManager;

    /**
     * Answers which parameter is currently visible under a code; the existence checks and
     * beginEdit, changeCode and revertInactivationOfCategories rely on it.
     */
    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private CategoryAuthService categoryAuthService;

    @Autowired
    private CategoryManagementService categoryManagementService;

    @Autowired
    private ParamSha1Service paramSha1Service;

    @Autowired
    private CommonDao commonDao;

    /**
     * Used only by inTransaction, which builds a fresh TransactionTemplate from it on every call.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /* ============================== create and import ============================== */

    @Override
    public ParameterDto createParameter(ParameterDto parameter) {
        // Defaults to saving in a transaction of its own, committed before the method returns.
        return createParameter(parameter, true);
    }

    /**
     * @param doCommit true: the parameter is saved in its own transaction, committed on return;
     *                 false: within the caller's transaction
     */
    @Override
    public ParameterDto createParameter(ParameterDto parameter, boolean doCommit) {
        log.debug("enter createParameter: {}", parameter);
        return withSession(session -> {
            // The existence check runs before anything is written, so a duplicate code throws
            // MpException and leaves the database and caches untouched.
            if (perspectiveProvider.getParameter(parameter.getCode()) != null) {
                throw new MpException("parameter already exists: " + parameter.getCode());
            }
            // No executor and no row source are given, so the new parameter starts with no rows.
            ParameterDto saved = saveVersion(session, parameter, parameter.getCode(), null, null, null, null, doCommit);
            // the form that saved the new parameter titles itself from the DTO it holds
            parameter.setId(saved.getId());
            return saved;
        });
    }

    @Override
    public ImportResult importParameter(ParameterDto parameter, ImportParameterEntriesExecutor importExecutor) {
        return importParameter(parameter, importExecutor, true);
    }

    /**
     * An imported parameter equal to the one now visible under its code (definition and rows) is
     * skipped; otherwise it becomes the session's version of the code.
     */
    @Override
    public ImportResult importParameter(ParameterDto parameter, ImportParameterEntriesExecutor importExecutor, boolean doCommit) {
        return withSession(session -> {
            ParameterDto current = perspectiveProvider.getParameter(parameter.getCode());
            // With nothing visible under the code the import always goes ahead; the comparison is
            // only made against an existing parameter.
            if (current != null && isSame(current, parameter, importExecutor)) {
                log.debug("parameter {} is not changed by the import", parameter.getCode());
                return ImportResult.SKIP;
            }
            saveVersion(session, parameter, parameter.getCode(), null, null, importExecutor, null, doCommit);
            return ImportResult.IMPORTED;
        });
    }

    /**
     * Equal only when three things match: the region version ids, the serialized metadata strings
     * from ParamSha1Helper, and the executor's digest of the imported rows against the matrix
     * SHA-1 built from the stored row digests of the current parameter.
     */
    private boolean isSame(ParameterDto current, ParameterDto imported, ImportParameterEntriesExecutor importExecutor) {
        if (!Objects.equals(current.getRegionVersionId(), imported.getRegionVersionId())
                || !ParamSha1Helper.serializeParamMetadata(current).equals(ParamSha1Helper.serializeParamMetadata(imported))) {
            return false;
        }
        String importedRows = importExecutor.getEntriesDigest();
        // An executor that supplies no digest makes the result false, so such an import is always
        // saved as a new version.
        return importedRows != null
                && importedRows.equals(ParamSha1Helper.getMatrixSha1(parameterJdbcDao.getAllEntrySha1ForParameter(current.getId())));
    }

    /* ============================== reading ============================== */

    @Override
    public ParameterDto getCurrentParameter(String code) {
        return perspectiveProvider.getParameter(code);
    }

    @Override
    public ParameterDto getParameterFromCache(int id) {
        return paramCacheManager.get(id);
    }

    @Override
    public ParameterDto getFreshParameter(int id) {
        // Read-only and with REQUIRED propagation, so inside a caller's transaction it reads that
        // transaction's state, including unflushed changes once they are flushed; a missing id
        // gives null rather than an exception.
        return inTransaction(false, true, () -> {
            Parameter parameter = parameterRepository.findOne(id);
            return parameter != null ? parameterConverter.toDto(parameter) : null;
        });
    }

    @Override
    public boolean isDuplicate(String code) {
        // Passes create=false, so asking about a duplicate never opens a new work session for the
        // user.
        return withSession(false, session -> perspectiveProvider.getParameterInAnyRegion(code, true) != null);
    }

    @Override
    public boolean hasWriteAccess(ParameterDto parameter) {
        return categoryAuthService.checkParWriteRight(parameter);
    }

    @Override
    public boolean isAnyParameterWithRegionAssign(List<Integer> parametersPid) {
        // Returns at the first cached parameter that has a region version; ids missing from the
        // cache are skipped, and an empty list gives false.
        for (Integer pid : parametersPid) {
            ParameterDto parameter = paramCacheManager.get(pid);
            if (parameter != null && parameter.getRegionVersionId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the code, digest (definition and rows) and region of the parameter
     */
    @Override
    public ExtractedData getParameterExtract(int parameterId) {
        // Cache first, then the database, as in cachedOrFresh; the digest itself is computed by
        // paramSha1Service from the id, not from this DTO.
        ParameterDto parameter = paramCacheManager.get(parameterId);
        if (parameter == null) {
            parameter = getFreshParameter(parameterId);
        }
        if (parameter == null) {
            throw new MpNoSuchParameterException(parameterId);
        }
        return new ExtractedData(parameter.getCode(), paramSha1Service.getParamSha1(parameterId).getSha1(), parameter.getRegionCode());
    }

    /* ============================== editing ============================== */

    @Override
    public ParameterDto beginEdit(String code, boolean withSlaves) {
        return beginEdit(code, null, withSlaves);
    }

    /**
     * @return the session's copy of the parameter, made now from the visible (published) one unless
     *         the session already has it; with slaves, the aliases of the parameter get copies too
     */
    @Override
    public ParameterDto beginEdit(String code, IntegerProgressListener listener, boolean withSlaves) {
        log.debug("enter beginEdit, code={}", code);
        return withSession(session -> {
            // visible throws when nothing is under the code; copyIntoSession hands back the
            // session's existing copy unchanged, so calling beginEdit twice does not make a second
            // copy.
            ParameterDto copy = copyIntoSession(session, visible(code), listener);
            if (withSlaves) {
                // Every parameter in the view is scanned, and each slave whose master name equals
                // the code is copied with the same listener.
                for (ParameterDto slave : perspectiveProvider.getParameterView()) {
                    if (slave.isSlave() && code.equals(slave.getMasterName())) {
                        copyIntoSession(session, slave, listener);
                    }
                }
            }
            return copy;
        });
    }

    private ParameterDto copyIntoSession(WorkSession session, ParameterDto current, IntegerProgressListener listener) {
        if (isSessionCopy(current, session)) {
            return current;
        }
        // The current parameter is both the definition (as a copy) and the row source, with no
        // transformer, so rows are carried over unchanged inside the caller's transaction.
        return saveVersion(session, current.copy(), current.getCode(), current, null, null, listener, false);
    }

    /**
     * The definition is updated in place when the levels stay as they were; otherwise the session
     * gets a new copy whose rows are carried over level by level (a new level starts empty).
     */
    @Override
    public ParameterDto updateParameterDefinition(ParameterDto parameter, IntegerProgressListener listener) {
        log.debug("enter updateParameterDefinition: {}", parameter);
        return withSession(session -> {
            // The id may point at a head; in that case a session copy is made first, and current
            // then refers to that copy and its new id.
            ParameterDto current = paramCacheManager.get(parameter.getId());
            if (current == null) {
                current = getFreshParameter(parameter.getId());
            }
            if (current == null) {
                throw new MpNoSuchParameterException(parameter.getId());
            }
            if (!isSessionCopy(current, session)) {
                current = copyIntoSession(session, current, listener);
            }
            // In-place update needs the same level counts, the same level id at every position and
            // the same region version id; anything else produces a new version.
            if (sameLevels(current, parameter) && Objects.equals(current.getRegionVersionId(), parameter.getRegionVersionId())) {
                // The update is applied to a copy retargeted at the session copy's id, so the
                // caller's DTO keeps its own id.
                ParameterDto toUpdate = parameter.copy();
                toUpdate.setId(current.getId());
                // The synchronised levels are new rows: they get their ids when flushed, before the copy is made.
                ParameterDto updated = inTransaction(false, false, () -> {
                    Parameter saved = crudService.updateParameterDefinition(toUpdate);
                    commonDao.flush();
                    return parameterConverter.toDto(saved);
                });
                // The cached entry is replaced and its index invalidated after the transaction
                // returns.
                paramCacheManager.putAndInvalidateIndex(updated);
                return updated;
            }
            // New version: the caller's definition, with rows read from the current session copy
            // and remapped by levelTransformer; saveVersion drops the superseded copy from the
            // cache.
            return saveVersion(session, parameter, parameter.getCode(), current, levelTransformer(current, parameter), null, listener, false);
        });
    }

    @Override
    public ParameterDto updateParameterDefinition(ParameterDto parameter) {
        return updateParameterDefinition(parameter, null);
    }

    private boolean sameLevels(ParameterDto current, ParameterDto next) {
        // The counts are compared first, so that the loop indexing the new list by the old list's
        // size compares lists of equal length. For example, ids [5,7,9] against [5,9,7] give false
        // at position 1.
        if (current.getInputLevelCount() != next.getInputLevelCount() || current.getOutputLevelCount() != next.getOutputLevelCount()) {
            return false;
        }
        List<ParameterLevelDto> before = current.getAllLevels();
        List<ParameterLevelDto> after = next.getAllLevels();
        for (int i = 0; i < before.size(); i++) {
            if (after.get(i).getId() != before.get(i).getId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Row transformer: the value of a stored level moves to the level's new position.
     */
    private ParameterEntryTransformer levelTransformer(ParameterDto current, ParameterDto next) {
        // Builds source[i], the old position of the level now at position i, or -1 when no old
        // level has the same id. A new level with id 0 never matches. For example, old ids [5,7,9]
        // and new ids [9,5,0] give source [2,0,-1].
        List<ParameterLevelDto> before = current.getAllLevels();
        List<ParameterLevelDto> after = next.getAllLevels();
        int[] source = new int[after.size()];
        for (int i = 0; i < after.size(); i++) {
            source[i] = -1;
            for (int j = 0; j < before.size(); j++) {
                if (after.get(i).getId() != 0 && after.get(i).getId() == before.get(j).getId()) {
                    source[i] = j;
                }
            }
        }
        // The mapping is computed once and reused for every row: with source [2,0,-1], row values
        // (a,b,c) become (c,a,null).
        return entry -> {
            String[] values = new String[source.length];
            for (int i = 0; i < source.length; i++) {
                values[i] = source[i] >= 0 ? entry.getLevelValue(source[i]) : null;
            }
            return new ParameterEntry(values);
        };
    }

    /**
     * The new code gets the parameter's copy, the old code is marked to delete.
     */
    @Override
    public ParameterDto changeCode(String oldCode, String newCode, IntegerProgressListener listener) {
        log.debug("enter changeCode, {} -> {}", oldCode, newCode);
        return withSession(session -> {
            ParameterDto current = visible(oldCode);
            ParameterDto renamed = current.copy();
            renamed.setCode(newCode);
            // Saving comes before the delete mark: if current is the session's own copy, marking
            // it deletes it from the database, so its rows must already have been copied.
            ParameterDto result = saveVersion(session, renamed, newCode, current, null, null, listener, false);
            markParameterToDelete(current.getId());
            return result;
        });
    }

    /**
     * The session gets a copy of a parameter from the history (a former head or a withdrawn
     * version) under its original code.
     */
    @Override
    public ParameterDto fetchFromHistory(int pid, IntegerProgressListener progressToken) {
        return withSession(session -> {
            // Read from the database, not the cache, since a historic version may be archived and
            // absent from the cache.
            ParameterDto historic = getFreshParameter(pid);
            if (historic == null) {
                throw new MpNoSuchParameterException(pid);
            }
            String code = originalCode(historic.getCode());
            ParameterDto definition = historic.copy();
            definition.setCode(code);
            // The historic row may be archived; the flag is cleared so that the new session
            // version is saved as not archived.
            definition.setArchive(false);
            return saveVersion(session, definition, code, historic, null, null, progressToken, false);
        });
    }

    /**
     * Strips system prefixes repeatedly until none matches. After a prefix, everything up to and
     * including the next underscore is dropped: "_arch_S_PRICES" becomes "S_PRICES" and then
     * "PRICES". A name without a prefix is returned unchanged.
     */
    private String originalCode(String name) {
        String code = name;
        boolean stripped = true;
        while (stripped) {
            stripped = false;
            for (String prefix : SYSTEM_PREFIXES) {
                if (code.startsWith(prefix)) {
                    // "_arch_yyyyMMdd.HHmmss.SSS_code"
                    code = StringUtils.substringAfter(code.substring(prefix.length()), "_");
                    stripped = true;
                }
            }
        }
        return code;
    }

    @Override
    public ParameterDto cloneParameter(ParameterDto parameter, ParameterDto parameterCode, IntegerProgressListener listener) {
        // The second argument only supplies the rows; the definition and code are taken from the
        // first argument as given.
        return withSession(session -> saveVersion(session, parameter, parameter.getCode(), parameterCode, null, null, listener, false));
    }

    @Override
    public ParameterDto copyParameter(ParameterDto fromPid, int toPid, IntegerProgressListener listener) {
        // Only the cache is consulted here, so a target that is not cached throws even if it
        // exists in the database.
        ParameterDto target = paramCacheManager.get(toPid);
        if (target == null) {
            throw new MpNoSuchParameterException(toPid);
        }
        return copyParameter(fromPid, target, listener);
    }

    /**
     * The target's code gets the source's definition and rows, in the target's region version.
     */
    @Override
    public ParameterDto copyParameter(ParameterDto fromPid, ParameterDto toPid, IntegerProgressListener listener) {
        return withSession(session -> {
            // The target keeps its code, region and region version; everything else comes from the
            // source, whose rows are copied without remapping.
            ParameterDto definition = fromPid.copy();
            definition.setCode(toPid.getCode());
            definition.setRegion(toPid.getRegion());
            definition.setRegionVersion(toPid.getRegionVersion());
            return saveVersion(session, definition, toPid.getCode(), fromPid, null, null, listener, false);
        });
    }

    /**
     * Saves a new version of a parameter in the session: a temporary copy of the definition,
     * filled from the executor or with the rows of rowsSource, activated under the code. The
     * session's previous copy of the code, if any, is withdrawn from the caches.
     */
    private ParameterDto saveVersion(WorkSession session, ParameterDto definition, String code, ParameterDto rowsSource,
                                     ParameterEntryTransformer transformer, ImportParameterEntriesExecutor executor,
                                     IntegerProgressListener listener, boolean newTransaction) {
        String finalCode = code;
        // The region version number, together with the code and the session id, is the cache key
        // for the session's existing copy, which is looked up before the save replaces it.
        String version = definition.getRegionVersion() != null ? definition.getRegionVersion().getNumber() : null;
        ParameterDto previous = paramCacheManager.get(finalCode, version, session.getId());
        // newTransaction true uses REQUIRES_NEW and commits when the lambda returns; false joins
        // the caller's transaction.
        ParameterDto saved = inTransaction(newTransaction, false, () -> {
            ParameterDto temp = crudService.createTempParameter(definition);
            // The flush writes the temporary parameter's insert to the database before rows are
            // written for its id by the executor or copyRows.
            commonDao.flush();
            // The executor takes precedence over rowsSource; with neither, the version has no
            // rows.
            if (executor != null) {
                executor.importEntries(temp.getId());
            } else if (rowsSource != null) {
                crudService.copyRows(rowsSource, temp, transformer, listener);
            }
            return crudService.activateParameter(session, temp.getId(), finalCode);
        });
        // The superseded copy leaves the cache only when it is a different, non-head parameter; a
        // head stays cached because it is still published.
        if (previous != null && previous.getId() != saved.getId() && !previous.isHead()) {
            paramCacheManager.remove(previous.getId());
        }
        paramCacheManager.putAndInvalidateIndex(saved);
        log.debug("saved session version of {}: {}", finalCode, saved);
        return saved;
    }

    /* ============================== removing and reverting ============================== */

    @Override
    public void markParameterToDelete(int pid) {
        markParameterToDelete(pid, true);
    }

    /**
     * @param parameterExtractionNeeded whether a copy the session holds is first taken out of the
     *                                  session (a created one just disappears, a changed one gives way
     *                                  to the delete of its head); with false the given parameter's
     *                                  delete is recorded as it is
     */
    @Override
    public void markParameterToDelete(int pid, boolean parameterExtractionNeeded) {
        log.debug("enter markParameterToDelete, pid={}", pid);
        withSession(session -> {
            // The base is the session element's base id, meaning the head the copy was made from,
            // or null for a newly created parameter. For example, copy 25 of head 10 is deleted,
            // DELETE is recorded for element 10 and the cache marks 10 deleted; a new parameter 30
            // is deleted, and DELETE is recorded for 30 with a null base.
            ParameterDto parameter = cachedOrFresh(pid);
            if (parameterExtractionNeeded && isSessionCopy(parameter, session)) {
                WorkSessionElement element = workSessionService.findElement(MpElementType.PARAMETER, pid);
                Integer base = element != null ? element.getBaseElementId() : null;
                inTransaction(false, false, () -> {
                    crudService.deleteParameter(pid);
                    workSessionService.addToWorkSession(MpElementType.PARAMETER, MpOperation.DELETE, parameter.getCode(),
                            base != null ? base : pid, parameter.getRegionVersionId(), base);
                    return pid;
                });
                // The cache changes only after the transactional step succeeds; the base is marked
                // only when it is cached.
                paramCacheManager.remove(pid);
                if (base != null && paramCacheManager.get(base) != null) {
                    paramCacheManager.markParameterToDelete(base, session.getId());
                }
                return pid;
            }
            // A head, or any parameter when extraction is off: nothing is deleted from the
            // database, and only a DELETE with the id as its own base is recorded and mirrored in
            // the cache.
            inTransaction(false, false, () -> {
                workSessionService.addToWorkSession(MpElementType.PARAMETER, MpOperation.DELETE, parameter.getCode(), pid,
                        parameter.getRegionVersionId(), pid);
                return pid;
            });
            paramCacheManager.markParameterToDelete(pid, session.getId());
            return pid;
        });
    }

    /**
     * Withdraws the session's copy (created or changed parameter): the copy is archived and the
     * head, if any, is visible again.
     *
     * @return the id of the withdrawn session element
     */
    @Override
    public int revertParameterChange(int pid) {
        ParameterDto parameter = cachedOrFresh(pid);
        // The session id is taken from the parameter itself, not from a bound session, so this
        // works without withSession.
        int sessionId = parameter.getSessionId();
        // Reverting the session element and deleting the copy share one transaction; the cache
        // entry is removed only after both succeed.
        int reverted = inTransaction(false, false, () -> {
            int elementId = workSessionService.revertParameter(sessionId, pid);
            crudService.deleteParameter(pid);
            return elementId;
        });
        paramCacheManager.remove(pid);
        return reverted;
    }

    @Override
    public void revertParameterDelete(int pid) {
        // Never creates a session: undoing a delete needs the session that recorded it.
        WorkSession session = currentSession(false);
        if (session == null) {
            throw new WorkSessionNoSessionException("no work session to revert the delete of parameter " + pid + " in");
        }
        inTransaction(false, false, () -> workSessionService.revertParameterRemoval(session.getId(), pid));
        paramCacheManager.revertDelete(pid, session.getId());
    }

    /**
     * Reverts the parameter of the history item to the state the item recorded: the session gets a
     * copy of that version.
     */
    @Override
    public void revert(WorkSessionElement historyItem) {
        // A DELETE reverts to its base element (the head) when one is recorded, otherwise to the
        // deleted element; any other operation reverts to the element's own version.
        if (historyItem.getOperation() == MpOperation.DELETE) {
            Integer base = historyItem.getBaseElementId();
            fetchFromHistory(base != null ? base : historyItem.getElementId(), null);
        } else {
            fetchFromHistory(historyItem.getElementId(), null);
        }
    }

    /**
     * Reactivates the inactive categories of the parameter visible under the code.
     */
    @Override
    public void revertInactivationOfCategories(String parameterCode) {
        // No session is created for this lookup; visible throws when nothing is under the code,
        // and each category activation runs outside this class's transactions.
        ParameterDto parameter = withSession(false, session -> visible(parameterCode));
        for (CategoryDto category : parameter.getCategories()) {
            if (category != null && !category.isActive()) {
                categoryManagementService.activate(category.getId());
            }
        }
    }

    /* ============================== publishing ============================== */

    @Override
    public void markParameterAsHead(int pid) {
        ParameterDto parameter = cachedOrFresh(pid);
        // The current head for the same code, region and region version is read from the cache
        // before publishing, while it can still be found there.
        ParameterDto previous = paramCacheManager.getGroup(parameter.getCode()).getHead(parameter.getRegion(), parameter.getRegionVersion());
        crudService.publishParameter(pid);
        // Both are reloaded so that the former head, if it is now archived, leaves the cache and
        // the new head is refreshed.
        if (previous != null && previous.getId() != pid) {
            reload(previous.getId());
        }
        reload(pid);
    }

    @Override
    public void detachFromHead(int pid) {
        crudService.detachParameterFromHead(pid);
        reload(pid);
    }

    /**
     * Replaces a regional parameter by a global one: the regional one is marked to delete, the
     * global one made from the replacement (or from the regional parameter itself) with rows from
     * the executor (or copied).
     */
    @Override
    public void detachRegion(int pid, ParameterDto currentParameter, ProcessProgressListener progressListener,
                             ImportParameterEntriesExecutor importParameterEntriesExecutor) {
        // A SessionManager group is opened only when none is open and is closed only by the call
        // that opened it, so nested callers keep their own group.
        boolean ownGroup = SessionManager.currentGroupId() == null;
        if (ownGroup) {
            SessionManager.openGroup();
        }
        try {
            withSession(session -> {
                ParameterDto regional = cachedOrFresh(pid);
                if (progressListener != null) {
                    // Progress has two steps: step 1 carries the regional code and step 2 the code
                    // of the saved global version.
                    progressListener.setHeadTotal(2);
                    progressListener.processHeadPosition(1, regional.getCode());
                }
                ParameterDto source = currentParameter != null ? currentParameter : regional;
                ParameterDto global = source.copy();
                global.setRegion(null);
                global.setRegionVersion(null);
                markParameterToDelete(pid);
                // The global version keeps the regional code; with an executor its rows come from
                // the import, otherwise they are copied from the source.
                ParameterDto saved = saveVersion(session, global, regional.getCode(), importParameterEntriesExecutor == null ? source : null,
                        null, importParameterEntriesExecutor, null, false);
                if (progressListener != null) {
                    progressListener.processHeadPosition(2, saved.getCode());
                    progressListener.processIsFinished(saved.getCode());
                }
                return saved;
            });
        } finally {
            if (ownGroup) {
                SessionManager.closeGroup();
            }
        }
    }

    /**
     * First step of assigning parameters to region versions: a temporary copy of each parameter for
     * each version.
     */
    @Override
    public List<ParamInfo> prepareToAssignRegionVersion(List<Integer> parametersPid, List<RegionVersionDto> versionDtoList,
                                                        ProcessProgressListener progressListener) {
        // All ids are resolved before any copy is made, so a missing id throws before anything is
        // written.
        List<ParameterDto> parameters = new ArrayList<>();
        for (Integer pid : parametersPid) {
            parameters.add(cachedOrFresh(pid));
        }
        List<ParamInfo> result = new ArrayList<>();
        // One temporary copy per parameter and version: for example, 3 parameters and 2 versions
        // give 6 copies and progress positions 1 to 6.
        int total = parameters.size() * versionDtoList.size();
        if (progressListener != null) {
            progressListener.setHeadTotal(total);
        }
        int position = 0;
        for (ParameterDto parameter : parameters) {
            for (RegionVersionDto version : versionDtoList) {
                result.add(prepareCopy(parameter, version));
                if (progressListener != null) {
                    progressListener.processHeadPosition(++position, parameter.getCode());
                }
            }
        }
        return result;
    }

    /**
     * Second step: the assigned parameters are marked to delete and their copies activated.
     */
    @Override
    public List<ParameterDto> submitToAssignRegionVersion(List<Integer> parametersPid, List<ParamInfo> paramsInfo) {
        // Delete marks are recorded first, then each temporary copy from the preparation step is
        // activated under its code in its own REQUIRED transaction.
        return withSession(session -> {
            for (Integer pid : parametersPid) {
                markParameterToDelete(pid);
            }
            List<ParameterDto> result = new ArrayList<>();
            for (ParamInfo info : paramsInfo) {
                result.add(inTransaction(false, false, () -> crudService.activateParameter(session, info.getPid(), info.getCode())));
            }
            return result;
        });
    }

    @Override
    public List<ParamInfo> prepareToCopyRegionVersion(List<ParameterDto> parametersPid, RegionVersionDto regionVersionDtoList,
                                                      ProcessProgressListener progressListener) {
        // No head total is set here; only positions are reported, one per parameter copied into
        // the single version.
        List<ParamInfo> result = new ArrayList<>();
        int position = 0;
        for (ParameterDto parameter : parametersPid) {
            result.add(prepareCopy(parameter, regionVersionDtoList));
            if (progressListener != null) {
                progressListener.processHeadPosition(++position, parameter.getCode());
            }
        }
        return result;
    }

    /**
     * Only the region version is changed; rows are copied unchanged with no listener, and the copy
     * is not activated, so the returned id and original code wait for the submit step.
     */
    private ParamInfo prepareCopy(ParameterDto parameter, RegionVersionDto version) {
        ParameterDto definition = parameter.copy();
        definition.setRegionVersion(version);
        ParameterDto temp = inTransaction(false, false, () -> {
            ParameterDto created = crudService.createTempParameter(definition);
            commonDao.flush();
            crudService.copyRows(parameter, created, null, null);
            return created;
        });
        return new ParamInfo(temp.getId(), parameter.getCode());
    }

    /* ============================== caches ============================== */

    @Override
    public void invalidateInMemoryIndex(ParameterDto parameter) {
        // Only the index is invalidated; the cached DTO itself stays.
        paramCacheManager.invalidateIndex(parameter);
    }

    /**
     * Reads the parameter again from the database into the caches; an archived or removed one
     * leaves them.
     */
    @Override
    public void reload(int pid) {
        ParameterDto fresh = getFreshParameter(pid);
        // A missing or archived parameter leaves the cache; anything else replaces the cached
        // entry.
        if (fresh == null || fresh.isArchive()) {
            paramCacheManager.remove(pid);
        } else {
            paramCacheManager.putAndInvalidateIndex(fresh);
        }
    }

    @Override
    public void reloadIfNeeded(int pid) {
        ParameterDto cached = paramCacheManager.get(pid);
        Date stored = inTransaction(false, true, () -> parameterRepository.getLastUpdate(pid));
        // Reloads when the cached entry, either timestamp, or their millisecond values differ:
        // cached 1000 against stored 1500 reloads, while equal values skip the database read of
        // the full parameter.
        if (cached == null || stored == null || cached.getLastUpdate() == null || cached.getLastUpdate().getTime() != stored.getTime()) {
            reload(pid);
        }
    }

    /* ============================== helpers ============================== */

    private ParameterDto visible(String code) {
        // Throws MpException instead of returning null, so callers can use the result directly.
        ParameterDto parameter = perspectiveProvider.getParameter(code);
        if (parameter == null) {
            throw new MpException("parameter not found: " + code);
        }
        return parameter;
    }

    private ParameterDto cachedOrFresh(int pid) {
        ParameterDto parameter = paramCacheManager.get(pid);
        if (parameter == null) {
            parameter = getFreshParameter(pid);
        }
        if (parameter == null) {
            throw new MpNoSuchParameterException(pid);
        }
        return parameter;
    }

    private boolean isSessionCopy(ParameterDto parameter, WorkSession session) {
        // A copy belongs to the session when it is not a head and carries this session's id.
        return !parameter.isHead() && parameter.getSessionId() == session.getId();
    }

    private WorkSession currentSession(boolean create) {
        // A session bound to the thread wins; otherwise the service supplies the user's session,
        // creating it only when asked to.
        return SessionManager.isBound() ? SessionManager.current() : workSessionService.getWorkSession(create);
    }

    /**
     * Runs the action with the current work session bound to the thread (the user's open session,
     * opened if needed), leaving a session bound by the caller as it is.
     */
    private <T> T withSession(java.util.function.Function<WorkSession, T> action) {
        return withSession(true, action);
    }

    /**
     * @param create whether a session is opened when the user has none (without, the action may get
     *               null and runs with no session bound)
     */
    private <T> T withSession(boolean create, java.util.function.Function<WorkSession, T> action) {
        // Nested calls reuse the bound session and leave it bound; only the outermost call binds
        // and, in finally, unbinds, even when the action throws.
        if (SessionManager.isBound()) {
            return action.apply(SessionManager.current());
        }
        WorkSession session = workSessionService.getWorkSession(create);
        if (session == null) {
            // With no session the action runs with null and nothing is bound; callers using
            // create=false must handle that.
            return action.apply(null);
        }
        SessionManager.bind(session);
        try {
            return action.apply(session);
        } finally {
            SessionManager.unbind();
        }
    }

    private <T> T inTransaction(boolean newTransaction, boolean readOnly, Supplier<T> action) {
        // REQUIRED joins an active transaction or starts one; REQUIRES_NEW suspends the outer
        // transaction and commits on its own.
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(newTransaction ? TransactionDefinition.PROPAGATION_REQUIRES_NEW : TransactionDefinition.PROPAGATION_REQUIRED);
        template.setReadOnly(readOnly);
        return template.execute(status -> action.get());
    }
}
