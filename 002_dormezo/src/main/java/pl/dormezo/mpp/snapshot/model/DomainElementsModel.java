/*
 * Top-level container for one profile's domain elements, keeping root elements and other versions
 * of elements in two separate lists filled by chained add methods. Equality covers the profile
 * code and both lists.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
public class DomainElementsModel {
    private final String profileCode;
    private final Collection<DomainElementModel> rootElements = new ArrayList<>();
    private final Collection<DomainElementModel> otherVersionsOfElements = new ArrayList<>();

    /**
     * Adds a single element to the root list, the same list addRootElements fills in bulk.
     */
    public DomainElementsModel addElement(DomainElementModel domainElementModel) {
        rootElements.add(domainElementModel);
        return this;
    }

    public DomainElementsModel addRootElements(Collection<DomainElementModel> rootElements) {
        this.rootElements.addAll(rootElements);
        return this;
    }

    public DomainElementsModel addOtherVersionElements(Collection<DomainElementModel> otherVersionsForPath) {
        this.otherVersionsOfElements.addAll(otherVersionsForPath);
        return this;
    }

    /**
     * Only root elements count, so a model holding just other-version elements still reports
     * empty.
     */
    public boolean isEmpty() {
        return this.rootElements.isEmpty();
    }
}
