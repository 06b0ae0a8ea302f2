/*
 * Keeps the stored record of each user's unpublished changes and drives what happens to them.
 * getWorkSession finds the user's OPEN session, or has openSession create one in a separate
 * committed transaction. track records each change as one element per code and region version and
 * merges later changes into it. Reject and publish load the session through loadOpenSession, call
 * the element listeners registered for each element's type, then close the session and inform the
 * state listeners. syncSessionCache rebuilds a session's in-memory mirror from its stored elements
 * and the cached DTOs.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mapper.MappersProvider;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.dao.WorkSessionElementDao;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.SessionCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1Service;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Work sessions: one OPEN session per user holds the user's unpublished changes, one element per
 * changed parameter, function or domain object (CREATE, UPDATE or DELETE). Publishing makes the
 * session's copies the heads; rejecting drops them. The element listeners of each element type act
 * on the elements when the session is published or rejected, and the in-memory sessions
 * ({@link SessionCacheManager}) mirror the changed parameters and functions of the open sessions.
 */
@Service
public class WorkSessionServiceImpl implements WorkSessionService {

    private static final Logger log = LoggerFactory.getLogger(WorkSessionServiceImpl.class);

    /**
     * Listeners by element type, each list in registration order; copy-on-write lists let a
     * notification iterate while another listener registers.
     */
    private final Map<MpElementType, List<WorkSessionElementListener>> elementListeners = new EnumMap<>(MpElementType.class);

    /**
     * Copy-on-write, so listeners may register or unregister while a notification iterates,
     * without the running loop seeing the change.
     */
    private final List<WorkSessionStateListener> stateListeners = new CopyOnWriteArrayList<>();

    private final WorkSessionConverter converter = new WorkSessionConverter();

    /**
     * One lock per user name, held while that user's session is opened.
     */
    private final Map<String, Object> openingLocks = new ConcurrentHashMap<>();

    /**
     * Used only by openSession, to run the creation in a transaction of its own.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private WorkSessionDao workSessionDao;

    @Autowired
    private WorkSessionElementDao elementDao;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private SessionCacheManager sessionCacheManager;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private ParameterRepository parameterRepository;

    @Autowired
    private ParamSha1Service paramSha1Service;

    // ----------------------------------------------------------------------//
    // current session
    // ----------------------------------------------------------------------//

    @Override
    @Transactional
    public WorkSession getWorkSession(boolean createSessionIfNecessary) {
        // Null without a logged user; a call that asks for a session then fails instead of opening
        // one with no owner.
        String user = LoginHelper.getCurrentUserName();
        if (user == null) {
            if (createSessionIfNecessary) {
                throw new WorkSessionNoSessionException("no logged user to open a work session for");
            }
            return null;
        }
        WorkSessionJPA session = findOpenSession(user);
        if (session == null && createSessionIfNecessary) {
            // openSession commits in its own transaction and returns only the id, so the session
            // is read again here, into this transaction.
            session = workSessionDao.getWorkSessionById(openSession(user));
        }
        // with its elements: the header counts them
        return session != null ? converter.toDto(session) : null;
    }

    /**
     * Opens the user's session unless another thread has just done so. It runs for one user at a
     * time and commits before the lock is let go, so that jobs of one user running side by side
     * (the element jobs of a snapshot import) share one session instead of opening one each.
     *
     * @return the id of the user's open session
     */
    private int openSession(String user) {
        // computeIfAbsent on the concurrent map hands every thread of one user the same lock
        // object; threads of different users do not block each other.
        synchronized (openingLocks.computeIfAbsent(user, name -> new Object())) {
            TransactionTemplate transaction = new TransactionTemplate(transactionManager);
            // REQUIRES_NEW suspends the caller's transaction, so the new session stays committed
            // even if the caller's work later rolls back.
            transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            return transaction.execute(status -> {
                // Checked again under the lock: a thread that waited here finds the session the
                // previous holder committed and returns its id, rather than opening a second OPEN
                // session.
                WorkSessionJPA session = findOpenSession(user);
                if (session == null) {
                    session = new WorkSessionJPA();
                    session.setUserName(user);
                    session.setStatus(WorkSessionStatus.OPEN);
                    session.setStartDate(new Date());
                    session.touch();
                    workSessionDao.addWorkSession(session);
                    log.info("opened work session {} for user {}", session.getId(), user);
                }
                return session.getId();
            });
        }
    }

    private WorkSessionJPA findOpenSession(String user) {
        // If several OPEN sessions are stored for the user, the first one the DAO returns is used.
        List<WorkSessionJPA> sessions = workSessionDao.getWorkSessions(user, WorkSessionStatus.OPEN, false);
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public WorkSession get(int id) {
        return converter.toDto(workSessionDao.getWorkSessionById(id));
    }

    @Override
    @Transactional(readOnly = true)
    public WorkSession createBackendSession(int sessionId) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(sessionId);
        if (session != null) {
            // A stored session of any status is returned here; only an id this database does not
            // hold gets the placeholder below.
            return converter.toDtoHeader(session);
        }
        // a session another (remote) system works in and this database does not hold
        return new WorkSession(sessionId, new Date(), null, WorkSessionStatus.OPEN, LoginHelper.getCurrentUserName(), true);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSession> getAllWorkSessionsHeaders() {
        // Every stored session, whatever its status.
        return workSessionDao.getAllWorkSessions().stream().map(converter::toDtoHeader).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSessionElement> getElementsForWorkSession(int sessionId) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(sessionId);
        // An unknown id gives an empty list rather than an exception.
        if (session == null) {
            return Collections.emptyList();
        }
        return toDtos(session.getElements());
    }

    // ----------------------------------------------------------------------//
    // reject and publish
    // ----------------------------------------------------------------------//

    @Override
    @Transactional
    public void rejectWorkSession(int workSessionId, String description) {
        log.info("rejecting work session {}", workSessionId);
        // Throws for a missing or non-OPEN session, so a session can be rejected only once, and
        // not after it was published.
        WorkSessionJPA session = loadOpenSession(workSessionId);

        // Element listeners run first, while the session is still OPEN; if one throws, the status
        // below is never changed.
        notifyElementListeners(session, WorkSessionStatus.REJECTED);

        session.setStatus(WorkSessionStatus.REJECTED);
        session.setEndDate(new Date());
        session.setDescription(description);
        session.touch();

        // Empties the in-memory session that PerspectiveProvider reads, so this session's copies
        // stop being shown.
        clearSessionCache(workSessionId);
        // State listeners get the session already marked REJECTED.
        notifyStateListeners(session);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public WorkSessionJPA publishWorkSessionTx(int workSessionId, String description, ProcessProgressListener listener) {
        log.info("publishing work session {}", workSessionId);
        // Same precondition as reject: only an OPEN session can be published.
        WorkSessionJPA session = loadOpenSession(workSessionId);

        List<WorkSessionElementJPA> elements = session.getElements();
        // Progress positions continue after the element count: with 3 elements the listener is
        // told positions 4, 5 and 6.
        int position = elements.size();
        for (WorkSessionElementJPA element : elements) {
            if (listener != null) {
                listener.processHeadPosition(++position, element.getCode());
            }
            // Each element's listeners finish before the next element is reached, in the session's
            // element order.
            notifyElementListeners(workSessionId, element, WorkSessionStatus.PUBLISHED);
        }

        // The status changes only after every listener has returned, inside this method's own
        // transaction, which commits when the method returns.
        session.setStatus(WorkSessionStatus.PUBLISHED);
        session.setEndDate(new Date());
        session.setDescription(description);
        session.touch();

        // converting also loads the elements' region versions, which the caller reads after this
        // transaction has ended
        WorkSession published = converter.toDto(session);
        // State listeners are called before that transaction commits, with the DTO built above.
        stateListeners.forEach(stateListener -> stateListener.workSessionUpdated(published));
        return session;
    }

    private WorkSessionJPA loadOpenSession(int workSessionId) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(workSessionId);
        if (session == null) {
            throw new WorkSessionNoSessionException("there is no work session with id " + workSessionId);
        }
        // Every change, revert, reject and publish routed through here requires the status to be
        // OPEN.
        if (session.getStatus() != WorkSessionStatus.OPEN) {
            throw new WorkSessionInvalidStatusException("work session " + workSessionId + " is " + session.getStatus() + ", not OPEN");
        }
        return session;
    }

    private void notifyElementListeners(WorkSessionJPA session, WorkSessionStatus status) {
        // a copy: a listener may change the session's elements
        for (WorkSessionElementJPA element : new ArrayList<>(session.getElements())) {
            notifyElementListeners(session.getId(), element, status);
        }
    }

    private void notifyElementListeners(int sessionId, WorkSessionElementJPA element, WorkSessionStatus status) {
        // Types with no registered listener are passed over; each listener gets the session id and
        // element id, not the entity.
        for (WorkSessionElementListener listener : elementListeners.getOrDefault(element.getType(), Collections.emptyList())) {
            listener.performOperation(sessionId, element.getElementId(), status);
        }
    }

    private void notifyStateListeners(WorkSessionJPA session) {
        // Returns before converting when no listener is registered, which saves the conversion.
        if (stateListeners.isEmpty()) {
            return;
        }
        WorkSession dto = converter.toDto(session);
        for (WorkSessionStateListener listener : stateListeners) {
            listener.workSessionUpdated(dto);
        }
    }

    // ----------------------------------------------------------------------//
    // tracking changes
    // ----------------------------------------------------------------------//

    @Override
    @Transactional
    public void addParameterIntoWorkSession(int elementId, String changedCode, Integer codeId, Integer elementType) {
        // Opens the user's session if needed, and throws when no user is logged in.
        addParameterIntoWorkSession(getWorkSession(true), elementId, changedCode, codeId, elementType);
    }

    /**
     * codeId is the region version of the parameter, elementType the id of the head the parameter
     * was copied from (null for a new parameter).
     */
    @Override
    @Transactional
    public void addParameterIntoWorkSession(WorkSession workSession, int elementId, String changedCode, Integer codeId,
                                            Integer elementType) {
        // A missing base id marks the parameter as new.
        MpOperation operation = elementType == null ? MpOperation.CREATE : MpOperation.UPDATE;
        track(workSession.getId(), MpElementType.PARAMETER, operation, changedCode, elementId, codeId, elementType);
    }

    /**
     * codeId is the region version of the element, elementType the id of the head it is based on.
     */
    @Override
    @Transactional
    public void addToWorkSession(MpElementType parElem, MpOperation action, String code, int id, Integer codeId,
                                 Integer elementType) {
        // A session bound to the thread takes precedence over the user's own open session.
        int sessionId = SessionManager.isBound() ? SessionManager.current().getId() : getWorkSession(true).getId();
        track(sessionId, parElem, action, code, id, codeId, elementType);
    }

    /**
     * Records a change. One element stands for one code (in one region version) per session: a
     * further change of the same code updates that element, a delete of something created in the
     * session removes the element.
     */
    private void track(int sessionId, MpElementType type, MpOperation action, String code, int id, Integer regionVersionId,
                       Integer baseId) {
        // Only an OPEN session accepts changes; a published or rejected one makes this throw.
        WorkSessionJPA session = loadOpenSession(sessionId);
        WorkSessionElementJPA existing = null;
        // Domain objects are matched first by element id, then, like parameters and functions, by
        // code and region version.
        if (type == MpElementType.DOMAIN_OBJECT) {
            existing = session.findElement(type, id);
        }
        if (existing == null) {
            existing = session.findElement(type, code, regionVersionId);
        }
        log.debug("tracking {}/{} code={}, id={}, rv={}, base={}, existing={}", type, action, code, id, regionVersionId, baseId, existing);

        if (existing == null) {
            // The first change of this code in this version becomes a new element; its region
            // version is loaded by id, or left null without one.
            WorkSessionElementJPA element = new WorkSessionElementJPA(code, id, type, action, regionVersion(regionVersionId));
            element.setBaseElementId(baseId);
            element.setGroupId(SessionManager.currentGroupId());
            session.addElement(element);
        } else if (action == MpOperation.DELETE) {
            // Created and deleted in one session: the element is dropped, so publishing neither
            // creates nor deletes the code.
            if (existing.getOperation() == MpOperation.CREATE) {
                // created and removed in the same session: nothing is left to publish
                session.getElements().remove(existing);
            } else {
                // Any other recorded change turns into a DELETE of the given id.
                existing.setOperation(MpOperation.DELETE);
                existing.setElementId(id);
                existing.setOperationDate(new Date());
            }
            session.touch();
        } else {
            // A change after a delete revives the element as an UPDATE; a CREATE stays CREATE, so
            // CREATE then UPDATE still publishes as one creation.
            if (existing.getOperation() == MpOperation.DELETE) {
                existing.setOperation(MpOperation.UPDATE);
            }
            // The base is set once and then kept: UPDATE with base 5 followed by UPDATE with base
            // 7 leaves 5. A CREATE is never given one here.
            if (existing.getBaseElementId() == null && existing.getOperation() != MpOperation.CREATE) {
                existing.setBaseElementId(baseId);
            }
            // Element id and code always follow the latest change.
            existing.setElementId(id);
            existing.setCode(code);
            existing.setOperationDate(new Date());
            session.touch();
        }
        // State listeners hear about every tracked change, not only about the session closing.
        notifyStateListeners(session);
    }

    private RegionVersion regionVersion(Integer regionVersionId) {
        return regionVersionId != null ? regionVersionDao.findOne(regionVersionId) : null;
    }

    @Override
    public void registerElementListener(MpElementType parElem, WorkSessionElementListener listener) {
        // Registration locks the EnumMap, so two first registrations for one type cannot each
        // create a list.
        synchronized (elementListeners) {
            elementListeners.computeIfAbsent(parElem, t -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    @Override
    public void registerStateListener(WorkSessionStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void unregisterStateListener(WorkSessionStateListener listener) {
        stateListeners.remove(listener);
    }

    // ----------------------------------------------------------------------//
    // reverting single elements
    // ----------------------------------------------------------------------//

    /**
     * @return the id of the removed session element
     */
    @Override
    @Transactional
    public int revertParameter(int regionId, int paramId) {
        // The first argument is used as the session id; the element is removed only when its
        // operation is in OP_CHANGES, and the removed element's id is returned.
        return removeElement(regionId, MpElementType.PARAMETER, paramId, MpOperation.OP_CHANGES).getId();
    }

    @Override
    @Transactional
    public int revertFunction(int regionId, int funId) {
        return removeElement(regionId, MpElementType.FUNCTION, funId, MpOperation.OP_CHANGES).getId();
    }

    @Override
    @Transactional
    public WorkSessionElement revertParameterRemoval(int regionId, int paramId) {
        // Same removal with OP_DELETES; the removed element is returned as a DTO.
        return MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(removeElement(regionId, MpElementType.PARAMETER, paramId, MpOperation.OP_DELETES));
    }

    @Override
    @Transactional
    public WorkSessionElement revertFunctionRemoval(int regionId, int funId) {
        return MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(removeElement(regionId, MpElementType.FUNCTION, funId, MpOperation.OP_DELETES));
    }

    @Override
    @Transactional
    public void revertDomainObjectRemoval(Integer elementId, int sessionId) {
        // Here the session id comes second; the arguments are passed on in removeElement's order.
        removeElement(sessionId, MpElementType.DOMAIN_OBJECT, elementId, MpOperation.OP_DELETES);
    }

    @Override
    @Transactional
    public void revertDomainObject(Integer elementId, int sessionId) {
        removeElement(sessionId, MpElementType.DOMAIN_OBJECT, elementId, MpOperation.OP_CHANGES);
    }

    private WorkSessionElementJPA removeElement(int sessionId, MpElementType type, Integer elementId, Set<MpOperation> operations) {
        WorkSessionJPA session = loadOpenSession(sessionId);
        // Matches by element id and type, and only an element whose operation is in the given set.
        WorkSessionElementJPA removed = session.removeElement(elementId, type, operations);
        if (removed == null) {
            // When nothing matches, the exception is WorkSessionNoSessionException even though the
            // session itself exists.
            throw new WorkSessionNoSessionException("work session " + sessionId + " holds no " + type + " " + elementId);
        }
        session.touch();
        log.debug("reverted {} from session {}", removed, sessionId);
        notifyStateListeners(session);
        return removed;
    }

    @Override
    @Transactional(readOnly = true)
    public WorkSessionElement findElement(MpElementType elemType, int elementId) {
        // Never opens a session: without a bound or open one the answer is null.
        WorkSession current = currentSession();
        if (current == null) {
            return null;
        }
        WorkSessionJPA session = workSessionDao.getWorkSessionById(current.getId());
        return session == null ? null : MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(session.findElement(elemType, elementId));
    }

    private WorkSession currentSession() {
        // The thread-bound session first, else the user's open one, else null.
        return SessionManager.isBound() ? SessionManager.current() : getWorkSession(false);
    }

    // ----------------------------------------------------------------------//
    // history
    // ----------------------------------------------------------------------//

    @Override
    @Transactional(readOnly = true)
    public List<WorkSessionElementHistoryDto> findHistoryOfElement(String code, MpElementType elementType, PageRequest pageable) {
        // The DAO is given the code, the type, the REJECTED status and the page.
        List<WorkSessionElementHistoryDto> history = elementDao.findHistoryOfElement(code, elementType, WorkSessionStatus.REJECTED, pageable);
        if (elementType == MpElementType.PARAMETER) {
            // each row tells whether its parameter version is archived, and that version's digest
            for (WorkSessionElementHistoryDto row : history) {
                // For parameters, the row's element id is a parameter id.
                Parameter version = parameterRepository.findOne(row.getElementId());
                if (version != null) {
                    row.setArchive(version.isArchive());
                    // A stored digest is used as it is; otherwise ParamSha1Service computes one
                    // from the parameter's id.
                    row.setDigest(version.getDigest() != null ? version.getDigest()
                            : paramSha1Service.calculateParamSha1(version.getId()).getSha1());
                }
            }
        }
        return history;
    }

    @Override
    @Transactional(readOnly = true)
    public long countHistoryOfElement(String code, MpElementType elementType) {
        return elementDao.countHistoryOfElement(code, elementType, WorkSessionStatus.REJECTED);
    }

    /**
     * Region versions whose edition is disabled but which the session changes.
     */
    @Override
    @Transactional(readOnly = true)
    public RegionVersionValidationResult checkRegionVersion(int regionId) {
        RegionVersionValidationResult result = new RegionVersionValidationResult();
        // The DAO's result is copied into a new list for the result object.
        result.setEditionDisabled(new ArrayList<>(elementDao.findWithEditionDisabled(regionId)));
        return result;
    }

    @Override
    @Transactional
    public void updateRegion(DomainElement region) {
        elementDao.updateRegion(region.getId(), MpElementType.DOMAIN_OBJECT, region.getRegionVersion());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isElementMarkAsDelete(MpElementType elementType, Integer codeId, int sessionId) {
        // codeId is matched as the element id of a DELETE element in that session.
        return elementDao.findElement(sessionId, elementType, MpOperation.DELETE, codeId) != null;
    }

    /**
     * @param regionId    the element's id
     * @param myRegionVer the id of the session the element was changed in
     */
    @Override
    @Transactional(readOnly = true)
    public WorkSessionChangedElementDto findDetailsOfChangedElements(int regionId, int myRegionVer) {
        return elementDao.findHistoryOfElement(regionId, myRegionVer);
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> findProfilesForSession(int sessionId) {
        return elementDao.findProfiles(sessionId, MpElementType.DOMAIN_OBJECT);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSession> getWorkSessionsHeadersBy(String user, List<MpElementType> regions, List<MpOperation> operations) {
        return workSessionDao.getWorkSessionsHeadersBy(user, regions, operations);
    }

    @Override
    @Transactional(readOnly = true)
    public List<WorkSessionElement> findAllInGroup(Integer sessionGroupId) {
        return toDtos(elementDao.findAllInGroup(sessionGroupId));
    }

    @Override
    @Transactional(readOnly = true)
    public long countByRegionOpenSession(int regionId) {
        return elementDao.countByRegion(regionId, WorkSessionStatus.OPEN);
    }

    /**
     * @return the codes of the given type changed in the sessions, each with the ids of the sessions
     *         that changed it
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionIds, MpElementType elementType) {
        // Codes keep the order in which they were first met; each code's list holds session ids in
        // input order.
        Map<String, List<Integer>> result = new LinkedHashMap<>();
        for (Integer sessionId : sessionIds) {
            WorkSessionJPA session = workSessionDao.getWorkSessionById(sessionId);
            // Unknown session ids are skipped.
            if (session == null) {
                continue;
            }
            for (WorkSessionElementJPA element : session.getElements()) {
                if (element.getType() == elementType) {
                    List<Integer> sessions = result.computeIfAbsent(element.getCode(), c -> new ArrayList<>());
                    // A session may change one code in several region versions, and this check
                    // lists that session only once: two elements of code X in session 4 give X ->
                    // [4].
                    if (!sessions.contains(sessionId)) {
                        sessions.add(sessionId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param sessionId the id of the deleted element's base
     * @return the published delete of the element of that code and base; with none, details of id
     *         0 (the rebase asks getId() > 0 to tell a recorded delete)
     */
    @Override
    @Transactional(readOnly = true)
    public WorkSessionChangedElementDto findDetailsOfDeletedElements(String code, Integer sessionId) {
        List<WorkSessionChangedElementDto> deletes = elementDao.findHistoryOfDeletedElement(code, sessionId, MpOperation.DELETE);
        // The placeholder always carries type DOMAIN_OBJECT, whatever the code's type.
        return deletes.isEmpty() ? new WorkSessionChangedElementDto(0, 0, code, null, null, null, MpElementType.DOMAIN_OBJECT, null)
                : deletes.get(0);
    }

    @Override
    @Transactional
    public void rebaseElement(WorkSessionRebaseElement rebaseElement) {
        elementDao.rebaseElement(rebaseElement.getWsElementId(), rebaseElement.getNewBaseElementId(), rebaseElement.getNewOperation());
    }

    /**
     * The published changes that followed the base, level by level: each key is an element id, its
     * value the published elements based on it.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Integer, List<WorkSessionElement>> findHistoryOfBase(int encodedId, MpElementType control, Integer id) {
        // Breadth-first walk from encodedId: if elements 11 and 12 were published on base 10, and
        // 13 on 11, the result is 10 -> [11, 12], 11 -> [13].
        Map<Integer, List<WorkSessionElement>> history = new LinkedHashMap<>();
        List<Integer> toVisit = new ArrayList<>();
        toVisit.add(encodedId);
        Set<Integer> visited = new HashSet<>();
        while (!toVisit.isEmpty()) {
            // Taking from the front makes the list a queue, so keys appear level by level.
            int base = toVisit.remove(0);
            // A base already visited is skipped, so repeated or circular references still end the
            // walk.
            if (!visited.add(base)) {
                continue;
            }
            List<WorkSessionElementJPA> next = elementDao.findPublishedElement(base, control);
            if (!next.isEmpty()) {
                // Only bases with successors get a key; if nothing is based on encodedId, the map
                // is empty.
                history.put(base, toDtos(next));
                next.forEach(e -> toVisit.add(e.getElementId()));
            }
        }
        return history;
    }

    /**
     * @return the users whose open sessions change something in the region version
     */
    @Override
    @Transactional(readOnly = true)
    public List<String> getOpenSessionWithElementsInVersion(Integer versionId) {
        // The LinkedHashSet drops repeated user names and keeps the order of first appearance.
        return new ArrayList<>(new LinkedHashSet<>(elementDao.findOpenElementsInVersion(versionId)));
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isOpenSessionFor(List<MpElementType> functions) {
        // True as soon as any open session holds an element of one of the given types.
        return elementDao.countTypesInOpenSession(functions) > 0;
    }

    // ----------------------------------------------------------------------//
    // in-memory sessions
    // ----------------------------------------------------------------------//

    /**
     * Makes the in-memory session mirror the stored one: its changed and deleted parameters and
     * functions, as the caches hold them.
     */
    @Override
    @Transactional(readOnly = true)
    public void syncSessionCache(int workSession) {
        WorkSessionJPA session = workSessionDao.getWorkSessionById(workSession);
        // A missing or closed session keeps no mirror: all of its in-memory entries are removed.
        if (session == null || session.getStatus() != WorkSessionStatus.OPEN) {
            clearSessionCache(workSession);
            return;
        }
        Session memory = sessionCacheManager.getSession(workSession);
        // Ids of the cached DTOs this pass puts in the mirror; anything else in the mirror is
        // removed afterwards.
        Set<Integer> parameters = new HashSet<>();
        Set<Integer> functions = new HashSet<>();
        for (WorkSessionElementJPA element : session.getElements()) {
            boolean delete = element.getOperation() == MpOperation.DELETE;
            if (element.getType() == MpElementType.PARAMETER) {
                // The DTO comes from the cache by element id; an element whose copy is not cached
                // is skipped, and so is not kept in the mirror.
                ParameterDto parameter = paramCacheManager.get(element.getElementId());
                if (parameter != null) {
                    parameters.add(parameter.getId());
                    // A DELETE element marks the cached copy to delete; any other operation marks
                    // it to update.
                    if (delete) {
                        memory.setToDelete(parameter);
                    } else {
                        memory.setToUpdate(parameter);
                    }
                }
            } else if (element.getType() == MpElementType.FUNCTION) {
                FunctionDto function = functionCacheManager.get(element.getElementId());
                if (function != null) {
                    functions.add(function.getId());
                    if (delete) {
                        memory.setToDelete(function);
                    } else {
                        memory.setToUpdate(function);
                    }
                }
            }
        }
        // Drops what the mirror held but the stored session no longer does, such as reverted
        // elements.
        removeOthers(memory, parameters, functions);
        log.debug("session cache synchronized: {}", memory);
    }

    private void removeOthers(Session memory, Set<Integer> parameters, Set<Integer> functions) {
        // Copied first, so removing entries does not alter the lists being iterated.
        List<ParameterDto> cachedParameters = new ArrayList<>(memory.getParamsToUpdate());
        cachedParameters.addAll(memory.getParamsToDelete());
        for (ParameterDto parameter : cachedParameters) {
            if (!parameters.contains(parameter.getId())) {
                memory.removeParameter(parameter.getId());
            }
        }
        List<FunctionDto> cachedFunctions = new ArrayList<>(memory.getFunctionsToUpdate());
        cachedFunctions.addAll(memory.getFunctionsToDelete());
        for (FunctionDto function : cachedFunctions) {
            if (!functions.contains(function.getId())) {
                memory.removeFunction(function.getId());
            }
        }
    }

    private void clearSessionCache(int sessionId) {
        // With both sets empty, every parameter and function in the mirror is removed.
        removeOthers(sessionCacheManager.getSession(sessionId), Collections.emptySet(), Collections.emptySet());
    }

    @Override
    @Transactional(readOnly = true)
    public void syncSessionCacheForOpenSessions() {
        // Resyncs each open session in turn; closed ones are not visited.
        for (WorkSessionJPA session : workSessionDao.getWorkSessions(WorkSessionStatus.OPEN)) {
            syncSessionCache(session.getId());
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Date findMaxPublishDate() {
        return workSessionDao.findMaxPublishDate();
    }

    /**
     * @return the delete of the code recorded in the current user's open session, or null
     */
    @Override
    @Transactional(readOnly = true)
    public WorkSessionElement getElementOfDeletedObject(String code, MpElementType elementType) {
        // Deletes are looked up for the current user, and the first one returned is used.
        List<WorkSessionElementJPA> deletes = elementDao.findDeletedSessionElement(code, elementType, MpOperation.DELETE,
                LoginHelper.getCurrentUserName());
        return deletes.isEmpty() ? null : MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(deletes.get(0));
    }

    /**
     * The current session's delete of the code becomes the given change of element id, based on
     * codeId, in the given region version.
     */
    @Override
    @Transactional
    public void switchWorkSessionDeleteToUpdate(MpElementType elementType, MpOperation action, String code, int id, Integer codeId,
                                                RegionVersion version) {
        // The current session must be OPEN, or this throws.
        WorkSessionJPA session = loadOpenSession(currentSession().getId());
        for (WorkSessionElementJPA element : session.getElements()) {
            // The first DELETE of this type and code is changed; its region version is not
            // compared, only replaced.
            if (element.getType() == elementType && element.getOperation() == MpOperation.DELETE
                    && StringUtils.equals(element.getCode(), code)) {
                element.setOperation(action);
                element.setElementId(id);
                // codeId becomes the base element id.
                element.setBaseElementId(codeId);
                element.setRegionVersion(version);
                element.setOperationDate(new Date());
                session.touch();
                notifyStateListeners(session);
                return;
            }
        }
        // Reached only when the session records no DELETE of the code.
        throw new WorkSessionNoSessionException("work session " + session.getId() + " holds no delete of " + elementType + " " + code);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isParentCreatedInThisSession(Integer parentCodeId) {
        WorkSession current = currentSession();
        // False without a current session or a parent id.
        if (current == null || parentCodeId == null) {
            return false;
        }
        WorkSessionJPA session = workSessionDao.getWorkSessionById(current.getId());
        WorkSessionElementJPA parent = session == null ? null : session.findElement(MpElementType.DOMAIN_OBJECT, parentCodeId);
        // Only a parent created in this session counts, not one merely changed.
        return parent != null && parent.getOperation() == MpOperation.CREATE;
    }

    private List<WorkSessionElement> toDtos(List<WorkSessionElementJPA> elements) {
        List<WorkSessionElement> result = new ArrayList<>(elements.size());
        for (WorkSessionElementJPA element : elements) {
            result.add(MappersProvider.WORK_SESSION_ELEMENT_MAPPER.toDto(element));
        }
        return result;
    }
}
