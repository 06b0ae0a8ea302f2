/*
 * Static helpers that persist a profile, its types and their collections straight through an
 * EntityManager, inside a transaction the caller must already have open. One further helper adds
 * elements through the element service. The collection helper returns ids that the add helper and
 * the tests then use.
 */
package pl.dormezo.mpp.mp.service.domain;

import javax.persistence.EntityManager;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

/**
 * Builds a profile's domain definition in the database (inside the caller's transaction) and adds
 * elements as the collection screen does.
 */
public final class DomainTestModel {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private DomainTestModel() {
    }

    public static DomainProfile profile(EntityManager em, String code) {
        DomainProfile profile = new DomainProfile();
        profile.setCode(code);
        em.persist(profile);
        return profile;
    }

    /** A type named as its code; "root" is the root type. */
    public static DomainType type(EntityManager em, DomainProfile profile, String code) {
        DomainType type = new DomainType();
        type.setProfile(profile);
        type.setCode(code);
        type.setName(code);
        // Only the type coded "root" becomes the root type.
        type.setRootType("root".equals(code));
        em.persist(type);
        return type;
    }

    /** A visible collection of many elements of type of, under owner; gives its id. */
    public static int collection(EntityManager em, DomainType owner, DomainType of, String code) {
        DomainTypeCollection collection = new DomainTypeCollection();
        collection.setType(owner);
        collection.setCollectionType(of);
        collection.setCode(code);
        collection.setName(code);
        collection.setMultiple(true);
        collection.setVisible(true);
        em.persist(collection);
        // The id is read straight after persist, and the tests rely on it being set by then.
        return collection.getId();
    }

    /** Adds an element named "CODE name" to the collection (under the parent element, if any). */
    public static DomainElementDto add(DomainElementService elements, String profile, int collectionId, Integer parentId, String code) {
        DomainElementDto element = new DomainElementDto();
        // -1 tells save that this is a new element.
        element.setId(-1);
        element.setProfileCode(profile);
        element.setCollectionId(collectionId);
        element.setParentId(parentId);
        element.setCode(code);
        // An element coded "FIRE" is named "FIRE name".
        element.setName(code + " name");
        // The saved id is written back, so the returned object can serve as a parent or be
        // referenced.
        element.setId(elements.save(element).getId());
        return element;
    }
}
