/*
 * Builds a profile where a root lists covers and each cover lists limits and other covers, then
 * checks a deep copy and a reference. The copy of FIRE appears under a new code with FIRE's limit
 * copied beneath it. The reference makes FLOOD a related child of FIRE, while FLOOD keeps its id
 * and path. The collection ids are kept in fields that model() sets and the test reads.
 */
package pl.dormezo.mpp.mp.service.domain;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.add;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.collection;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.profile;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.type;

import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextModelTest;

/**
 * The collection screen's "copy element" copies an element with what lies under it, and "add
 * reference" lets an element list another one that stays where it is.
 */
public class DomainCopyAndReferenceTest extends BackendTest {

    @Autowired
    private DomainElementService elements;
    @Autowired
    private DomainCacheService cache;
    @Autowired
    private PlatformTransactionManager transactions;
    @PersistenceContext
    private EntityManager em;

    /**
     * Ids of the three collections; zero until model() runs.
     */
    private int covers;
    private int limits;
    private int related;

    /** Profile "DCR": the root lists covers; a cover lists limits and related covers. */
    private void model() {
        new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, "DCR");
            DomainType cover = type(em, profile, "cover");
            covers = collection(em, type(em, profile, "root"), cover, "covers");
            limits = collection(em, cover, type(em, profile, "limit"), "limits");
            // Covers list covers, which is what lets one cover reference another.
            related = collection(em, cover, cover, "related");
            return null;
        });
    }

    @Test
    public void copyTakesTheChildrenAndReferenceLeavesTheElementInPlace() {
        model();
        ContextModelTest.workOn("DCR");
        DomainElementDto fire = add(elements, "DCR", covers, null, "FIRE");
        // The limit goes under FIRE because FIRE's id is passed as its parent.
        add(elements, "DCR", limits, fire.getId(), "L100");
        DomainElementDto flood = add(elements, "DCR", covers, null, "FLOOD");

        DomainReferenceDto copy = new DomainReferenceDto();
        // The source is given by its path and the target by collection id, with a new code and
        // name for the copy.
        copy.setPath("/covers[FIRE]");
        copy.setCode("FIRE2");
        copy.setName("Fire two");
        copy.setCollectionId(covers);
        elements.makeDeepCopy("/", copy);

        HyperonDomainObjectImpl fire2 = cache.getDomain("/covers[FIRE2]");
        assertEquals("Fire two", fire2.getName());
        // The child's path starts with the copy's code, showing the limit was copied rather than
        // shared.
        assertEquals("[/covers[FIRE2]/limits[L100]]", fire2.getChildren("limits").stream()
                .map(child -> ((HyperonDomainObjectImpl) child).getPath()).collect(Collectors.toList()).toString());

        // The arguments are the ids to reference, the owning element and the collection the
        // references go into.
        elements.saveReferences(singletonList(flood.getId()), fire.getId(), related);

        HyperonDomainObjectImpl fire1 = cache.getDomain("/covers[FIRE]");
        assertEquals(1, fire1.getChildren("related").size());
        assertTrue(fire1.isReferenceInCollection("related", flood.getId()));
        // FLOOD is still found at its own path with its own id, so referencing neither moved nor
        // copied it.
        assertEquals(flood.getId(), cache.getDomain("/covers[FLOOD]").getId());
    }
}
