package pl.dormezo.mpp.mp.service.worksession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.collection;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.profile;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.type;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.job.reject.ExpiredRemoteSessionRejectService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

/**
 * The work-session screens: the header's counter, the session list and its filters, the rebase
 * lookup, and the job that rejects expired remote sessions.
 */
public class WorkSessionTest extends BackendTest {

    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MppFacade facade;
    @Autowired
    private ExpiredRemoteSessionRejectService expiredSessions;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private DomainElementService elements;
    @Autowired
    private DomainElementDao elementDao;
    @Autowired
    private PlatformTransactionManager transactions;
    @PersistenceContext
    private EntityManager em;

    @Test
    public void headerCountsTheChangesOfTheOpenSession() {
        as("header", () -> parameters.createParameter(ageRateParameter("wsh.one", "integer", null)));
        as("header", () -> parameters.createParameter(ageRateParameter("wsh.two", "integer", null)));

        assertEquals(2, (int) as("header", () -> sessions.getWorkSession(false).getElements().size()));
    }

    @Test
    public void publishedSessionIsListedAndFoundByItsElements() {
        as("lister", () -> parameters.createParameter(ageRateParameter("wsl.rate", "integer", null)));
        int sid = as("lister", () -> sessions.getWorkSession(false).getId());
        as("lister", () -> {
            facade.publishWorkSession(sid, null);
            return null;
        });

        assertEquals(WorkSessionStatus.PUBLISHED, sessions.getAllWorkSessionsHeaders().stream()
                .filter(session -> session.getId() == sid).findFirst().get().getStatus());
        assertEquals(Collections.singletonList(sid), ids(sessions.getWorkSessionsHeadersBy("wsl.",
                Collections.singletonList(MpElementType.PARAMETER), Collections.singletonList(MpOperation.CREATE))));
        assertTrue(ids(sessions.getWorkSessionsHeadersBy("wsl.",
                Collections.singletonList(MpElementType.FUNCTION), Collections.emptyList())).isEmpty());
        assertEquals(Collections.singletonMap("wsl.rate", Collections.singletonList(sid)),
                sessions.findCodesInSessions(Collections.singletonList(sid), MpElementType.PARAMETER));
    }

    @Test
    public void undoOfOneChangeLeavesTheOtherChangesOfTheSession() {
        int one = publishedParameter("wsr.one");
        int two = publishedParameter("wsr.two");
        as("reverter", () -> parameters.beginEdit("wsr.one", false));
        as("reverter", () -> parameters.beginEdit("wsr.two", false));
        int sid = as("reverter", () -> sessions.getWorkSession(false).getId());
        WorkSessionElement change = sessions.getElementsForWorkSession(sid).stream()
                .filter(element -> "wsr.one".equals(element.getElementCode())).findFirst().get();

        // the undo button of the session's row
        as("reverter", () -> {
            facade.revertSessionElement(change);
            return null;
        });

        List<WorkSessionElement> left = sessions.getElementsForWorkSession(sid);
        assertEquals(1, left.size());
        assertEquals("wsr.two", left.get(0).getElementCode());
        assertEquals(one, (int) as("reverter", () -> perspective.getParameter("wsr.one").getId()));
        assertNotEquals(two, (int) inSession("reverter", () -> perspective.getParameter("wsr.two").getId()));
    }

    @Test
    public void rebaseFindsNoRecordedDeleteOfAnElementNobodyRemoved() {
        // the rebase reads getId() > 0 as "another session deleted it"
        assertEquals(0, sessions.findDetailsOfDeletedElements("/nowhere", 424242).getId());
    }

    @Test
    public void elementCreatedInTwoSessionsIsRebasedOntoTheOnePublishedFirst() {
        int products = productCollection("WSRB");
        DomainElementBasicDto first = as("first", () -> elements.save(product(products, "PX")));
        DomainElementBasicDto second = as("second", () -> elements.save(product(products, "PX")));
        int firstSid = as("first", () -> sessions.getWorkSession(false).getId());
        int secondSid = as("second", () -> sessions.getWorkSession(false).getId());
        as("first", () -> {
            facade.publishWorkSession(firstSid, null);
            return null;
        });

        // the session screen's Rebase button
        RebaseStatus status = as("second", () -> facade.findElementsToRebase(secondSid, null));
        assertTrue(status.isRebasePossible());
        facade.rebaseElements(status);

        WorkSessionElement rebased = sessions.getElementsForWorkSession(secondSid).get(0);
        assertEquals(MpOperation.UPDATE, rebased.getOperation());
        assertEquals(first.getId(), rebased.getBaseElementId());
        as("second", () -> {
            facade.publishWorkSession(secondSid, null);
            return null;
        });
        assertTrue(elementDao.findOne(second.getId()).isHead());
        assertFalse(elementDao.findOne(first.getId()).isHead());
    }

    @Test
    public void expiredRemoteSessionIsRejectedAndLiveOneStaysOpen() {
        int expired = remoteSession(new Date(System.currentTimeMillis() - 60_000));
        int live = remoteSession(new Date(System.currentTimeMillis() + 3_600_000));

        expiredSessions.rejectExpiredRemoteSessions();

        WorkSession rejected = sessions.get(expired);
        assertEquals(WorkSessionStatus.REJECTED, rejected.getStatus());
        assertEquals("Auto rejected: session expired", rejected.getDescription());
        assertEquals(WorkSessionStatus.OPEN, sessions.get(live).getStatus());
    }

    /* ------------------------------------------------------------------------------------------ */

    /** An open session that another system works in, as it stands in the database. */
    private int remoteSession(Date expiry) {
        return new TransactionTemplate(transactions).execute(status -> {
            WorkSessionJPA session = new WorkSessionJPA();
            session.setUserName("remote");
            session.setStatus(WorkSessionStatus.OPEN);
            session.setStartDate(new Date());
            session.setRemoteSession(true);
            session.setExpiryDate(expiry);
            session.touch();
            em.persist(session);
            return session.getId();
        });
    }

    private int publishedParameter(String code) {
        String user = "publisher-" + code;
        as(user, () -> parameters.createParameter(ageRateParameter(code, "integer", null)));
        as(user, () -> {
            facade.publishWorkSession(sessions.getWorkSession(false).getId(), null);
            return null;
        });
        return as(user, () -> perspective.getParameter(code).getId());
    }

    private <T> T inSession(String user, Supplier<T> action) {
        return as(user, () -> {
            SessionManager.bind(sessions.getWorkSession(false));
            try {
                return action.get();
            } finally {
                SessionManager.unbind();
            }
        });
    }

    /** A profile whose root type has a collection of products; gives the collection's id. */
    private int productCollection(String profileCode) {
        return new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, profileCode);
            return collection(em, type(em, profile, "root"), type(em, profile, "product"), "products");
        });
    }

    private static DomainElementDto product(int collectionId, String code) {
        DomainElementDto product = new DomainElementDto();
        product.setId(-1);
        product.setProfileCode("WSRB");
        product.setCollectionId(collectionId);
        product.setCode(code);
        product.setName(code);
        return product;
    }

    private static List<Integer> ids(List<WorkSession> sessions) {
        return sessions.stream().map(WorkSession::getId).collect(Collectors.toList());
    }

}
