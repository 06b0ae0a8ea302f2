/*
 * Declares the work-session operations this package relies on: resolving the current or a given
 * session, listing sessions and their elements, publishing or rejecting a session, recording and
 * reverting element changes, reading element history, and keeping listeners and a session cache.
 * WorkSessionBindHelperService calls getWorkSession and accepts a null result. Publishing reports
 * through a ProcessProgressListener such as the logging or empty ones.
 */
package pl.dormezo.mpp.mp.service.worksession;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface WorkSessionService {

    // ----------------------------------------------------------------------//
    // bieżąca sesja
    // ----------------------------------------------------------------------//

    /**
     * get bound worksession or create new one if requested.
     *
     * @param createSessionIfNecessary true if must create new one, false otherwise,
     */
    WorkSession getWorkSession(boolean createSessionIfNecessary);

    /**
     * Zwraca session z buffera lub bazy.
     *
     * @param id id sesji do szukania.
     * @return sesja
     */
    WorkSession get(int id);

    /**
     * create worksession for backend purpose
     *
     * @return worksession
     */
    WorkSession createBackendSession(int sessionId);

    /**
     * Zwraca listę WorkSession headerów.
     *
     * @return lista headerów
     */
    List<WorkSession> getAllWorkSessionsHeaders();


    List<WorkSessionElement> getElementsForWorkSession(int sessionId);


    /**
     * Takes only the id and a description, unlike publishWorkSessionTx, which also needs a
     * progress listener and returns the entity.
     */
    void rejectWorkSession(int workSessionId, String description);

    /**
     * publikacja pracującej sesji - force transaction
     *
     * @param workSessionId id work session
     * @param description   opis ewentualny
     */
    WorkSessionJPA publishWorkSessionTx(int workSessionId, String description, ProcessProgressListener listener);

    /**
     * Add parameter to worksession.
     */
    void addParameterIntoWorkSession(int elementId, String changedCode, Integer codeId, Integer elementType);

    /**
     * Overload that is handed the WorkSession directly; the shorter one above has no session
     * argument.
     */
    void addParameterIntoWorkSession(WorkSession workSession, int elementId, final String changedCode, Integer codeId,
                                     Integer elementType);

    /**
     * Add element to worksession.
     *
     * @param action type of action for element
     * @param code   domain code
     */
    void addToWorkSession(MpElementType parElem, MpOperation action, String code, int id, Integer codeId,
                          Integer elementType);


    /**
     * Listeners are registered per MpElementType and get the session id, element id and status
     * through performOperation.
     */
    void registerElementListener(MpElementType parElem, WorkSessionElementListener listener);


    /**
     * Listeners receive the WorkSession DTO through workSessionUpdated; unregisterStateListener
     * takes the same instance to remove one.
     */
    void registerStateListener(WorkSessionStateListener listener);


    void unregisterStateListener(WorkSessionStateListener listener);


    /**
     * Takes the region id first and the parameter id second and returns an int; revertFunction
     * uses the same order.
     */
    int revertParameter(int regionId, int paramId);


    int revertFunction(int regionId, int funId);


    /**
     * Unlike revertParameter, returns the affected WorkSessionElement rather than an int.
     */
    WorkSessionElement revertParameterRemoval(int regionId, int paramId);


    WorkSessionElement revertFunctionRemoval(int regionId, int funId);


    WorkSessionElement findElement(MpElementType elemType, int elementId);


    /**
     * Paged query; countHistoryOfElement takes the same code and element type without paging,
     * giving the total behind the pages.
     */
    List<WorkSessionElementHistoryDto> findHistoryOfElement(final String code, MpElementType elementType, PageRequest pageable);


    long countHistoryOfElement(String code, MpElementType elementType);


    /**
     * Both domain-object reverts take a boxed element id and the session id explicitly.
     */
    void revertDomainObjectRemoval(Integer elementId, int sessionId);


    void revertDomainObject(Integer elementId, int sessionId);


    RegionVersionValidationResult checkRegionVersion(int regionId);


    void updateRegion(DomainElement region);


    boolean isElementMarkAsDelete(MpElementType elementType, Integer codeId, int sessionId);


    /**
     * Takes a region id and the region version the caller holds, and returns a single
     * changed-element DTO.
     */
    WorkSessionChangedElementDto findDetailsOfChangedElements(int regionId, int myRegionVer);

    List<String> findProfilesForSession(int sessionId);

    List<WorkSession> getWorkSessionsHeadersBy(String user, List<MpElementType> regions, List<MpOperation> operations);

    /**
     * Zwraca elementy worksesji dla grupy
     */
    List<WorkSessionElement> findAllInGroup(Integer sessionGroupId);


    long countByRegionOpenSession(int regionId);

    /**
     * The result maps a String key to a list of Integer values, for the given session ids and
     * element type.
     */
    Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionIds, MpElementType elementType);

    WorkSessionChangedElementDto findDetailsOfDeletedElements(String code, Integer sessionId);

    void rebaseElement(WorkSessionRebaseElement rebaseElement);

    Map<Integer, List<WorkSessionElement>> findHistoryOfBase(int encodedId, MpElementType control, Integer id);

    List<String> getOpenSessionWithElementsInVersion(Integer versionId);

    boolean isOpenSessionFor(List<MpElementType> functions);

    /**
     * Syncs one session by id; the next method covers all open sessions.
     */
    void syncSessionCache(int workSession);

    void syncSessionCacheForOpenSessions();

    Date findMaxPublishDate();


    WorkSessionElement getElementOfDeletedObject(String code, MpElementType elementType);

    /**
     * Takes the same element details as addToWorkSession, but with a RegionVersion in place of the
     * element type.
     */
    void switchWorkSessionDeleteToUpdate(MpElementType elementType, MpOperation action, String code, int id, Integer codeId, RegionVersion version);

    /**
     * Gets true if parent is created in THIS session.
     */
    boolean isParentCreatedInThisSession(Integer parentCodeId);
}
