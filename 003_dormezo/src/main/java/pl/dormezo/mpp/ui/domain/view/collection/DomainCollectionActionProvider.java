/*
 * Contract between a collection table component and the provider that backs it. The component
 * fetches a collection's elements through it and hands it saves, removals, row clicks and
 * add-reference/add-copy requests. It reports the start and end of a row edit through
 * editionStatus. getElement re-reads a domain object by its path.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import java.util.List;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.tree.TreeNode;

public interface DomainCollectionActionProvider {
    List<DomainElementBasicDto> findCollectionElements(HyperonDomainObjectImpl domainElement, String collectionCode, String collectionParentTypeCode, DomainCollectionViewer view);

    void remove(DomainElementBasicDto data, TreeNode parent, DomainCollectionViewer view);

    void save(DomainElementBasicDto saved, TreeNode parent, DomainCollectionViewer view);

    void editionStatus(boolean status);

    void elementClicked(DomainElementBasicDto element, TreeNode parent);

    /**
     * Returns false when another element under parentPath in the same collection already has dto's
     * code. The component checks this before a save and before accepting a CSV element.
     */
    boolean isUniqueCodeInCollection(DomainElementBasicDto dto, String parentPath, String collectionCode);

    void processAddReference(DomainTreeElementDto parent, TreeNode elementNode);

    boolean isElementInReference(Integer id);

    UserManagementService getUserManagementService();

    void processAddCopy(DomainTreeElementDto parent, TreeNode elementNode);

    HyperonDomainObjectImpl getElement(String path);
}
