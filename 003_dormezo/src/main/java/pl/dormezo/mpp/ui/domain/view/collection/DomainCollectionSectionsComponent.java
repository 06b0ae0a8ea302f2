/*
 * Builds one DomainCollectionElementComponent per collection into the given layout. The sections
 * are kept in a map keyed by collection id as a string, in insertion order. initSections must run
 * before the other calls, and it replaces any earlier map. refresh reloads only the matching
 * section with a forced re-fetch.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.ui.Layout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class DomainCollectionSectionsComponent {

    private Map<String, DomainCollectionElementComponent> collectionSections;

    public void initSections(List<DomainTreeElementDto> collections, Layout mainLayout, DomainCollectionActionProvider actionProvider,
                             TreeNode parentNode, DomainCollectionViewer view, HyperonDomainObjectImpl domainElement) {
        collectionSections = new LinkedHashMap<>();
        for (DomainTreeElementDto collection : collections) {
            DomainCollectionElementComponent section = new DomainCollectionElementComponent(actionProvider, collection, parentNode, view, domainElement);
            collectionSections.put(Integer.toString(collection.getId()), section);
            mainLayout.addComponent(section);
        }
    }

    public void refresh(int collectionId) {
        // The id must belong to a section built by initSections; otherwise get returns null.
        collectionSections.get(Integer.toString(collectionId)).refresh(true);
    }

    public void changeActionStatus(boolean editionStarted) {
        for (Map.Entry<String, DomainCollectionElementComponent> section : collectionSections.entrySet()) {
            // The flag is inverted, so an edit in progress disables the add buttons of every
            // section.
            section.getValue().changeActionStatus(!editionStarted);
        }
    }
}
