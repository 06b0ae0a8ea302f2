/*
 * Stages function edits in the user's work session and applies publish and revert steps, keeping
 * three stores in step. Database rows go through FunctionRepository and MpCrudService2, the
 * session record through WorkSessionService, and FunctionCacheManager holds the cached DTOs and
 * the runtime cache. Public changes run inside withSession, which binds the session to
 * SessionManager so nested public calls reuse it. Each database step runs in its own
 * TransactionTemplate transaction, and caches are updated only after that transaction returns, so
 * a failed write leaves them as they were. baseOf picks the head a change replaces, and that base
 * decides between a CREATE and an UPDATE record.
 */
package pl.dormezo.mpp.mp.service;

import java.security.GeneralSecurityException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.exception.ElementInManyProfilesException;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchFunctionException;
import pl.dormezo.mpp.mp.dao.FunctionRepository;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.converter.FunctionConverter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionNoSessionException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Changes of functions within the current work session. A published (head) function is never
 * changed: the session gets its own non-head copy, recorded as the session's change of the code;
 * further changes in the same session update that copy. Publishing makes the copy the head.
 */
@Service
public class FunctionManagerImpl implements FunctionManager {

    private static final Logger log = LoggerFactory.getLogger(FunctionManagerImpl.class);

    @Autowired
    private FunctionRepository functionRepository;

    @Autowired
    private FunctionConverter functionConverter;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    /**
     * Gives the function the user currently sees under a code; used to find an existing code
     * before saving, importing or renaming.
     */
    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private WorkSessionService workSessionService;

    /**
     * Performs the low-level delete and head-detach steps.
     */
    @Autowired
    private MpCrudService2 crudService;

    @Autowired
    private CategoryAuthService categoryAuthService;

    /**
     * A fresh TransactionTemplate is built on it for each inTransaction call.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public FunctionDto getFunction(int id) {
        // Cache first. On a miss the row is read from the database but not put into the cache,
        // unlike reload.
        FunctionDto function = functionCacheManager.get(id);
        return function != null ? function : fresh(id);
    }

    private FunctionDto fresh(int id) {
        return inTransaction(() -> {
            // A missing row gives null, which the callers turn into MpNoSuchFunctionException.
            Function function = functionRepository.findOne(id);
            return function != null ? functionConverter.toDto(function) : null;
        });
    }

    @Override
    public int createOrUpdateFunction(FunctionDto function) {
        log.debug("enter createOrUpdateFunction: {}", function);
        return withSession(session -> {
            // A brand-new function has no row to look up, so it skips the id lookup.
            if (function.isNewObject()) {
                // a new function under a code in use overwrites it (the screen asks first)
                FunctionDto existing = perspectiveProvider.getFunction(function.getCode());
                // With an existing code the change is recorded as an UPDATE of that code's head;
                // without one base is null and save records a CREATE.
                return save(session, function, existing != null ? baseOf(existing) : null);
            }
            FunctionDto current = getFunction(function.getId());
            if (current == null) {
                throw new MpNoSuchFunctionException(function.getId());
            }
            // A copy this session already owns is changed in place, so repeated edits keep one row
            // and one session record.
            if (isSessionCopy(current, session)) {
                return update(function);
            }
            // Editing a head, or a copy of another session, makes a new copy based on the head of
            // the code.
            return save(session, function, baseOf(current));
        });
    }

    /**
     * The head a new copy of the function changes: the function itself when it is a head, else the
     * head of its code in its version.
     */
    private Integer baseOf(FunctionDto function) {
        if (function.isHead()) {
            return function.getId();
        }
        // For a non-head, the code's group is asked for the head in the same region and version.
        // Finding none gives null, which turns the change into a CREATE.
        FunctionDto head = functionCacheManager.getGroup(function.getCode()).getHead(function.getRegion(), function.getRegionVersion());
        return head != null ? head.getId() : null;
    }

    /**
     * Saves a new non-head copy in the session and records it; a previous copy of the code in the
     * session is archived.
     */
    private int save(WorkSession session, FunctionDto function, Integer base) {
        String version = function.getRegionVersionNumber();
        // Finds this session's existing copy for the code and version number, so that at most one
        // non-head copy per code and version remains in the session.
        FunctionDto previous = functionCacheManager.get(function.getCode(), version, session.getId());
        FunctionDto saved = inTransaction(() -> {
            // A head found here is never removed; only an earlier non-head copy of this session
            // is.
            if (previous != null && !previous.isHead()) {
                crudService.deleteFunction(previous.getId());
            }
            Function model = functionConverter.toModel(function);
            // Whatever the DTO says, the saved row is a live non-head copy tied to this session.
            model.setHead(false);
            model.setArchive(false);
            model.setWorkSessionId(session.getId());
            model.touch();
            functionRepository.persist(model);
            // The session record is written after persist and uses the persisted row's id. A null
            // base makes it a CREATE, otherwise an UPDATE against that base head.
            workSessionService.addToWorkSession(MpElementType.FUNCTION, base == null ? MpOperation.CREATE : MpOperation.UPDATE,
                    model.getName(), model.getId(), model.getRegionVersionId(), base);
            return functionConverter.toDto(model);
        });
        // The cache steps wait until the transaction has returned; the old copy's cache entry is
        // withdrawn before the new one is put.
        if (previous != null && !previous.isHead()) {
            functionCacheManager.revertUpdate(previous.getId(), session.getId());
        }
        functionCacheManager.put(saved);
        // Both the DTO cache and the runtime cache are refreshed on every save.
        functionCacheManager.invalidateRuntimeCache(saved);
        return saved.getId();
    }

    /**
     * Changes the session's own copy in place.
     */
    private int update(FunctionDto function) {
        // Loads the row by id and copies the DTO's fields onto it. No session record is added,
        // because only copies this session already owns reach here.
        FunctionDto updated = inTransaction(() -> {
            Function model = functionRepository.findOne(function.getId());
            functionConverter.sync(model, function);
            return functionConverter.toDto(model);
        });
        functionCacheManager.put(updated);
        functionCacheManager.invalidateRuntimeCache(updated);
        return updated.getId();
    }

    /**
     * A function equal to the one visible under its code is skipped. A regional function may not
     * bring its code into a second profile.
     */
    @Override
    public ImportResult importFunction(FunctionDto function) {
        // Runs before withSession, so a profile conflict aborts the import before any session
        // work.
        checkSingleProfile(function);
        return withSession(session -> {
            FunctionDto current = perspectiveProvider.getFunction(function.getCode());
            // An equal region version and an equal digest mean nothing changed, so the import is
            // skipped without writing.
            if (current != null && isSame(current, function)) {
                return ImportResult.SKIP;
            }
            // The session's own copy in the same region version is overwritten in place and keeps
            // its id.
            if (current != null && isSessionCopy(current, session)
                    && Objects.equals(current.getRegionVersionId(), function.getRegionVersionId())) {
                // Works on a copy so the caller's DTO keeps its own id.
                FunctionDto changed = function.copy();
                changed.setId(current.getId());
                update(changed);
            } else {
                // Otherwise the copy is saved as a new row with id 0. The visible function, if
                // any, supplies the base, so the record is an UPDATE of its head.
                FunctionDto created = function.copy();
                created.setId(0);
                save(session, created, current != null ? baseOf(current) : null);
            }
            return ImportResult.IMPORTED;
        });
    }

    private void checkSingleProfile(FunctionDto function) {
        // A function without a profile code skips the check.
        String profile = function.getProfileCode();
        if (profile == null) {
            return;
        }
        // LinkedHashSet keeps the imported profile first and the others in head order, so the
        // exception lists them in that order.
        Set<String> profiles = new LinkedHashSet<>();
        profiles.add(profile);
        for (FunctionDto head : functionCacheManager.getGroup(function.getCode()).getHeads()) {
            if (head.getProfileCode() != null) {
                profiles.add(head.getProfileCode());
            }
        }
        // Example: importing profile A while one head carries profile B gives {A, B}, size 2, and
        // the import fails. Heads of profile A only give size 1 and pass.
        if (profiles.size() > 1) {
            throw new ElementInManyProfilesException(SnapshotElement.FUNCTION, function.getCode(), profiles.toArray(new String[0]));
        }
    }

    private boolean isSame(FunctionDto current, FunctionDto imported) {
        if (!Objects.equals(current.getRegionVersionId(), imported.getRegionVersionId())) {
            return false;
        }
        try {
            // The digests compare the function contents. A GeneralSecurityException from computing
            // them is rethrown as MpException naming the code.
            return current.getDigest().equals(imported.getDigest());
        } catch (GeneralSecurityException e) {
            throw new MpException("function digest failed: " + imported.getCode(), e);
        }
    }

    /**
     * The new name gets a copy of the function, the old name is marked to delete.
     */
    @Override
    public void changeName(int fid, String newName) {
        withSession(session -> {
            FunctionDto current = getFunction(fid);
            if (current == null) {
                throw new MpNoSuchFunctionException(fid);
            }
            // Any function already visible under the new name stops the rename before anything is
            // written.
            if (perspectiveProvider.getFunction(newName) != null) {
                throw new MpException("function already exists: " + newName);
            }
            FunctionDto renamed = current.copy();
            renamed.setId(0);
            renamed.setName(newName);
            // A null base records the renamed copy as a CREATE.
            save(session, renamed, null);
            // Runs after the copy is saved; markFunctionToDelete reuses the session bound by the
            // surrounding withSession.
            markFunctionToDelete(fid);
            return fid;
        });
    }

    @Override
    public boolean isDuplicate(String code) {
        // create false means a duplicate check never opens a session; the lambda ignores the
        // session and only asks the provider.
        return withSession(false, session -> perspectiveProvider.getFunctionInAnyRegion(code, true) != null);
    }

    @Override
    public boolean isWriteAccess(FunctionDto function) {
        return categoryAuthService.checkFunWriteRight(function);
    }

    /**
     * A copy the session holds is withdrawn (a created one disappears, a changed one gives way to
     * the delete of its head); a head is marked to delete.
     */
    @Override
    public void markFunctionToDelete(int fid) {
        withSession(session -> {
            FunctionDto function = getFunction(fid);
            if (function == null) {
                throw new MpNoSuchFunctionException(fid);
            }
            // A session copy is removed outright, and the delete is recorded against its base head
            // if it has one.
            if (isSessionCopy(function, session)) {
                WorkSessionElement element = workSessionService.findElement(MpElementType.FUNCTION, fid);
                // The base comes from the copy's session record; it is null when no record is
                // found or the record holds none.
                Integer base = element != null ? element.getBaseElementId() : null;
                inTransaction(() -> {
                    crudService.deleteFunction(fid);
                    // With a base the DELETE record names the head's id; without one it names the
                    // copy's own id.
                    workSessionService.addToWorkSession(MpElementType.FUNCTION, MpOperation.DELETE, function.getCode(),
                            base != null ? base : fid, function.getRegionVersionId(), base);
                    return fid;
                });
                functionCacheManager.revertUpdate(fid, session.getId());
                // The base head is marked deleted in the cache only when the cache holds it.
                if (base != null && functionCacheManager.get(base) != null) {
                    functionCacheManager.markFunctionToDelete(base, session.getId());
                }
            } else {
                inTransaction(() -> {
                    // A head stays in the database; only a DELETE record and a cache mark are made
                    // here, and a later detachFromHead acts on it.
                    workSessionService.addToWorkSession(MpElementType.FUNCTION, MpOperation.DELETE, function.getCode(), fid,
                            function.getRegionVersionId(), fid);
                    return fid;
                });
                functionCacheManager.markFunctionToDelete(fid, session.getId());
            }
            return fid;
        });
    }

    @Override
    public void markFunctionsToDelete(List<Integer> fids) {
        // Each id runs in its own withSession call; an exception stops the loop, and earlier ids
        // stay marked.
        for (Integer fid : fids) {
            markFunctionToDelete(fid);
        }
    }

    @Override
    public void copyToRegionVersion(FunctionDto function, RegionVersionDto version, boolean replaceExisting) {
        withSession(session -> {
            // The copy gets id 0 and the target version's region, so save writes a new row there.
            FunctionDto copy = function.copy();
            copy.setId(0);
            copy.setRegionVersion(version);
            RegionDto region = new RegionDto(version.getRegionId(), version.getRegionCode());
            // The profile comes from the function, or from the logged-in user's profile when the
            // function has none.
            region.setProfileCode(function.getProfileCode() != null ? function.getProfileCode() : LoginHelper.getCurrentProfileCode());
            copy.setRegion(region);
            Integer base = null;
            // Without replaceExisting base stays null, so the copy is recorded as a CREATE even
            // when that version already has a head of the code.
            if (replaceExisting) {
                FunctionDto head = functionCacheManager.getGroup(function.getCode()).getHead(region, version);
                base = head != null ? head.getId() : null;
            }
            return save(session, copy, base);
        });
    }

    /**
     * The regional function is marked to delete and a global one (made of the replacement, or of
     * the function itself) is saved in its place.
     */
    @Override
    public void detachRegion(int fid, FunctionDto replacement, ProcessProgressListener listener) {
        // Opens a SessionManager group only when none is open, and closes only a group it opened,
        // so a caller's group spans this call too.
        boolean ownGroup = SessionManager.currentGroupId() == null;
        if (ownGroup) {
            SessionManager.openGroup();
        }
        try {
            withSession(session -> {
                FunctionDto regional = getFunction(fid);
                if (regional == null) {
                    throw new MpNoSuchFunctionException(fid);
                }
                if (listener != null) {
                    // Two steps are reported: the delete of the regional function, then the save
                    // of the global one.
                    listener.setHeadTotal(2);
                    listener.processHeadPosition(1, regional.getCode());
                }
                markFunctionToDelete(fid);
                // copy() and id 0 leave the replacement or regional DTO unchanged and force a new
                // row.
                FunctionDto global = (replacement != null ? replacement : regional).copy();
                global.setId(0);
                global.clearRegion();
                // The argument-free getHead gives the head used as the new global copy's base;
                // none means a CREATE.
                FunctionDto globalHead = functionCacheManager.getGroup(regional.getCode()).getHead();
                int saved = save(session, global, globalHead != null ? globalHead.getId() : null);
                if (listener != null) {
                    listener.processHeadPosition(2, regional.getCode());
                    listener.processIsFinished(regional.getCode());
                }
                return saved;
            });
        } finally {
            if (ownGroup) {
                SessionManager.closeGroup();
            }
        }
    }

    @Override
    public boolean isAnyFunctionWithRegionAssign(List<Integer> fids) {
        for (Integer fid : fids) {
            FunctionDto function = functionCacheManager.get(fid);
            // A function counts as regional when it has a region version id.
            if (function != null && function.getRegionVersionId() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The function becomes the head of its code in its version; the previous head stops being one.
     */
    @Override
    public void markFunctionAsHead(int fid) {
        FunctionDto function = getFunction(fid);
        if (function == null) {
            throw new MpNoSuchFunctionException(fid);
        }
        // The previous head is read from the cache before the transaction. When it is fid itself,
        // nothing is cleared.
        FunctionDto previous = functionCacheManager.getGroup(function.getCode()).getHead(function.getRegion(), function.getRegionVersion());
        inTransaction(() -> {
            // Clearing the old head and setting the new one share one transaction, so both changes
            // commit together.
            if (previous != null && previous.getId() != fid) {
                Function previousModel = functionRepository.findOne(previous.getId());
                if (previousModel != null) {
                    previousModel.setHead(false);
                    previousModel.touch();
                }
            }
            Function model = functionRepository.findOne(fid);
            model.setHead(true);
            model.touch();
            return fid;
        });
        // The caches are refreshed from the database after commit, the old head first.
        if (previous != null && previous.getId() != fid) {
            reload(previous.getId());
        }
        reload(fid);
    }

    @Override
    public void detachFromHead(int fid) {
        // crudService makes the database change; reload then brings the caches in line.
        crudService.detachFunctionFromHead(fid);
        reload(fid);
    }

    @Override
    public void revertFunctionChange(int fid) {
        FunctionDto function = getFunction(fid);
        if (function == null) {
            throw new MpNoSuchFunctionException(fid);
        }
        // The session id comes from the function itself, not from a bound session, so no
        // withSession is needed here.
        int sessionId = function.getSessionId();
        inTransaction(() -> {
            workSessionService.revertFunction(sessionId, fid);
            // Withdrawing the session record and deleting the copy share one transaction; the
            // cache follows afterwards.
            return crudService.deleteFunction(fid);
        });
        functionCacheManager.revertUpdate(fid, sessionId);
    }

    @Override
    public void revertFunctionDelete(int fid) {
        // Uses a bound session when there is one, otherwise the user's existing one without
        // opening a new one; having neither is an error.
        WorkSession session = SessionManager.isBound() ? SessionManager.current() : workSessionService.getWorkSession(false);
        if (session == null) {
            throw new WorkSessionNoSessionException("no work session to revert the delete of function " + fid + " in");
        }
        inTransaction(() -> workSessionService.revertFunctionRemoval(session.getId(), fid));
        functionCacheManager.revertDelete(fid, session.getId());
    }

    @Override
    public void reload(int fid) {
        // Reads the row afresh. A missing or archived row is removed from the cache, and the
        // previously cached DTO is passed to invalidateRuntimeCache.
        FunctionDto function = fresh(fid);
        FunctionDto cached = functionCacheManager.get(fid);
        if (function == null || function.isArchive()) {
            functionCacheManager.remove(fid);
            functionCacheManager.invalidateRuntimeCache(fid, cached);
        } else {
            functionCacheManager.put(function);
            functionCacheManager.invalidateRuntimeCache(function);
        }
    }

    private boolean isSessionCopy(FunctionDto function, WorkSession session) {
        // true only for a non-head row owned by this session; heads and other sessions' copies
        // give false.
        return !function.isHead() && function.getSessionId() == session.getId();
    }

    /**
     * Runs the action with the current work session bound (the user's open session, opened if
     * needed), leaving a session bound by the caller as it is.
     */
    private <T> T withSession(java.util.function.Function<WorkSession, T> action) {
        return withSession(true, action);
    }

    /**
     * @param create whether a session is opened when the user has none (without, the action may get
     *               null and runs with no session bound)
     */
    private <T> T withSession(boolean create, java.util.function.Function<WorkSession, T> action) {
        // A session bound by the caller is reused and left bound, so nested public calls share one
        // session and never unbind it early.
        if (SessionManager.isBound()) {
            return action.apply(SessionManager.current());
        }
        WorkSession session = workSessionService.getWorkSession(create);
        if (session == null) {
            // With no session and create false, the action gets null and nothing is bound.
            return action.apply(null);
        }
        SessionManager.bind(session);
        try {
            return action.apply(session);
        } finally {
            // Unbinding in finally releases the session even when the action throws.
            SessionManager.unbind();
        }
    }

    private <T> T inTransaction(Supplier<T> action) {
        // A new template per call returns the action's result. A RuntimeException thrown by the
        // action rolls the transaction back.
        return new TransactionTemplate(transactionManager).execute(status -> action.get());
    }
}
