/*
 * Builds a profile with a root type listing cover elements, adds two covers, then saves a "limit"
 * attribute with a default on the cover type. One cover then gets its own limit. The default is
 * changed with an action that moves only the covers still holding the old default. Results are
 * read back through the cache service.
 */
package pl.dormezo.mpp.mp.service.domain;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType.LITERAL;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.add;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.collection;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.profile;
import static pl.dormezo.mpp.mp.service.domain.DomainTestModel.type;

import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;
import pl.dormezo.mpp.mp.service.sxtd.ContextModelTest;

/**
 * Domain definition: a type attribute saved with a default gives it to the elements of the type,
 * and a changed default reaches only the elements the chosen action names.
 */
public class DomainAttributeDefaultTest extends BackendTest {

    @Autowired
    private DomainTypeService types;
    @Autowired
    private DomainElementService elements;
    @Autowired
    private DomainCacheService cache;
    @Autowired
    private PlatformTransactionManager transactions;
    @PersistenceContext
    private EntityManager em;

    /** Profile "DAD": the root lists covers; gives the ids of the cover type and the collection. */
    private int[] model() {
        // The model is persisted in its own committed transaction, so the services below can see
        // it.
        return new TransactionTemplate(transactions).execute(status -> {
            DomainProfile profile = profile(em, "DAD");
            DomainType cover = type(em, profile, "cover");
            // Index 0 is the cover type id and index 1 the covers collection id.
            return new int[] {cover.getId(), collection(em, type(em, profile, "root"), cover, "covers")};
        });
    }

    /** The limit of each cover, by code. */
    private Map<String, String> limits() {
        // A TreeMap keeps covers in code order, so the string compared below always reads
        // {FIRE=..., FLOOD=...}.
        Map<String, String> limits = new TreeMap<>();
        for (DomainElementDto cover : cache.findElementsOfCollectionType("cover")) {
            cover.getAttributes().stream().filter(a -> "limit".equals(a.getCode()))
                    .forEach(a -> limits.put(cover.getCode(), a.getRefName()));
        }
        return limits;
    }

    @Test
    public void defaultReachesTheElementsTheActionNames() {
        int[] model = model();
        // Selects the profile before any element is added to it.
        ContextModelTest.workOn("DAD");
        // A null parent puts the cover straight into the root's collection.
        add(elements, "DAD", model[1], null, "FIRE");
        DomainElementDto flood = add(elements, "DAD", model[1], null, "FLOOD");

        DomainTypeAttributeDto limit = new DomainTypeAttributeDto("limit");
        limit.setName("Limit");
        limit.setTypeId(model[0]);
        limit.setValue("100");
        // ADD_NEW_DEFAULT gives the default to every existing cover, so both start at 100.
        limit = types.save(limit, DomainTypeAttributeActions.ADD_NEW_DEFAULT, null);
        assertEquals("{FIRE=100, FLOOD=100}", limits().toString());

        DomainElementAttributeDto own = new DomainElementAttributeDto();
        own.setId(limit.getId());
        own.setValue("300");
        elements.saveAttributes(flood, singletonList(own));
        // Describes the default being replaced: the literal 100.
        DomainTypeValueDto previous = new DomainTypeValueDto(LITERAL, "100");
        limit.setValue("200");
        // FIRE still holds 100, equal to the old value, so it moves to 200; FLOOD holds its own
        // 300 and stays.
        types.save(limit, DomainTypeAttributeActions.SET_ONLY_EQUAL_TO_OLD, previous);

        assertEquals("{FIRE=200, FLOOD=300}", limits().toString());
    }
}
