/*
 * Follows domain elements through work sessions. The first test creates a product and publishes it
 * so it becomes head. It then saves a rename as another user, which yields a separate copy
 * pointing back at the head and recorded as an update. Rejecting that session deletes the copy and
 * leaves the head as it was. The second test puts a change of a published element and a new
 * element in one session, then undoes only the change, leaving the new element as the session's
 * sole entry. Each test builds its own profile code.
 */
package pl.dormezo.mpp.mp.service.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.collection;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.profile;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.type;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Domain elements are changed within work sessions too: a new element and the copy of a published
 * one belong to the session until it is published (the copy then replaces the head) or rejected.
 */
public class DomainElementWorkSessionTest extends BackendTest {

    @Autowired
    private DomainElementService elements;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private DomainElementDao elementDao;
    @Autowired
    private MppFacade facade;
    @Autowired
    private PlatformTransactionManager transactions;
    @PersistenceContext
    private EntityManager em;

    /** A profile of the code whose root type has a collection of products; gives the collection's id. */
    private int productCollection(String code) {
        // Persisted and committed in a separate transaction before the services run.
        return new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, code);
            return collection(em, type(em, profile, "root"), type(em, profile, "product"), "products");
        });
    }

    @Test
    public void newElementIsPublishedAndChangeOfItIsCopyThatRejectDrops() {
        int collectionId = productCollection("DWS");
        DomainElementDto product = new DomainElementDto();
        // -1 marks the element as new for save.
        product.setId(-1);
        product.setProfileCode("DWS");
        product.setCollectionId(collectionId);
        product.setCode("P1");
        product.setName("Product 1");
        DomainElementBasicDto created = as("gina", () -> elements.save(product));
        // The session id is fetched for the same user that saved, and it holds the creation
        // checked below.
        int ginasSession = as("gina", () -> sessions.getWorkSession(false).getId());
        WorkSessionElement creation = single(sessions.getElementsForWorkSession(ginasSession));
        assertEquals(MpOperation.CREATE, creation.getOperation());
        // The element code is the profile code, the collection code and the element code in
        // brackets, ending in a slash: "DWS/products[P1]/".
        assertEquals("DWS/products[P1]/", creation.getElementCode());
        // A newly created element is not head while its session is open.
        assertFalse(elementDao.findOne(created.getId()).isHead());

        // Publishing is what makes it head.
        sessions.publishWorkSessionTx(ginasSession, "new product", null);
        assertTrue(elementDao.findOne(created.getId()).isHead());

        DomainElementDto renamed = new DomainElementDto(created.getId(), "P1", "Product one", true, null);
        renamed.setCollectionId(collectionId);
        // Saving the published element again returns a different element, the session's copy, with
        // a new id.
        DomainElementBasicDto copy = as("hank", () -> elements.save(renamed));
        int hanksSession = as("hank", () -> sessions.getWorkSession(false).getId());
        assertNotEquals(created.getId(), copy.getId());
        DomainElement stored = elementDao.findOne(copy.getId());
        // The copy points back to the element it came from and carries the new name.
        assertEquals(created.getId(), stored.getCopyFromId());
        assertEquals("Product one", stored.getName());
        WorkSessionElement change = single(sessions.getElementsForWorkSession(hanksSession));
        assertEquals(MpOperation.UPDATE, change.getOperation());
        // The update row names the head as its base element.
        assertEquals(created.getId(), change.getBaseElementId());

        // Rejecting deletes the copy; the head stays head under its original name.
        sessions.rejectWorkSession(hanksSession, "keep the name");

        assertNull(elementDao.findOne(copy.getId()));
        DomainElement head = elementDao.findOne(created.getId());
        assertTrue(head.isHead());
        assertEquals("Product 1", head.getName());
    }

    @Test
    public void undoOfTheElementChangeLeavesTheOtherChangeOfTheSession() {
        int collectionId = productCollection("DWU");
        DomainElementBasicDto first = as("ursula", () -> elements.save(product(collectionId, -1, "U1", "U1")));
        // U1 is published first, so the next save of it is a change, not a creation.
        sessions.publishWorkSessionTx(as("ursula", () -> sessions.getWorkSession(false).getId()), "first", null);

        DomainElementBasicDto copy = as("ursula", () -> elements.save(product(collectionId, first.getId(), "U1", "renamed")));
        // A second, new element in the same session gives the session two rows.
        as("ursula", () -> elements.save(product(collectionId, -1, "U2", "U2")));
        int sid = as("ursula", () -> sessions.getWorkSession(false).getId());
        // The undo below is given only the update row.
        WorkSessionElement change = sessions.getElementsForWorkSession(sid).stream()
                .filter(element -> element.getOperation() == MpOperation.UPDATE).findFirst().get();

        // the undo button of the session's row
        as("ursula", () -> {
            facade.revertSessionElement(change);
            return null;
        });

        // Only the creation of U2 is left; the undone change took its copy with it and left U1
        // head under its old name.
        WorkSessionElement left = single(sessions.getElementsForWorkSession(sid));
        assertEquals("DWU/products[U2]/", left.getElementCode());
        assertNull(elementDao.findOne(copy.getId()));
        assertEquals("U1", elementDao.findOne(first.getId()).getName());
        assertTrue(elementDao.findOne(first.getId()).isHead());
    }

    /** An element of the products of "DWU" as the element screen saves it (id -1: a new one). */
    private static DomainElementDto product(int collectionId, int id, String code, String name) {
        // The fourth constructor argument is true only for a positive id, so it is false for a new
        // element.
        DomainElementDto product = new DomainElementDto(id, code, name, id > 0, null);
        product.setProfileCode("DWU");
        product.setCollectionId(collectionId);
        return product;
    }

    private static <T> T single(List<T> items) {
        // On a wrong count, the failure message lists what was found.
        assertEquals(String.valueOf(items), 1, items.size());
        return items.get(0);
    }
}
