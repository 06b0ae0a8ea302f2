/*
 * UI-scoped presenter mapped by @Navigateable to /domainPresentation/domainCollection. showView
 * builds a DomainCollectionView for the chosen node and swaps it into the main content. Later
 * saves, removals and edit-status calls all act on that view field, so showView must run first.
 * After a save or removal it fires an event to reload the tree node's children and refreshes only
 * the affected collection. Data lookups go to dCacheService and deService from the base provider.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationView;
import pl.dormezo.mpp.ui.tree.TreeNode;

@SpringComponent
@UIScope
@Navigateable("/domainPresentation/domainCollection")
public class DomainCollectionPresenter extends AbstractDomainCollectionActionProvider implements ShowablePresenter {

    private DomainCollectionView view;

    @Override
    public void showView(ShowEventParameters parameters) {
        view = new DomainCollectionView(this, parameters.getNode());
        ((DomainPresentationView) UIUtils.getMainContent()).reloadMainPart(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Only a call that names a node moves the tree to that node's full path; otherwise the
        // tree path stays unchanged.
        if (isRootCollections(parameters)) {
            return UpdateTreeParameters.createWithFullPath(parameters.getNode().getFullPath());
        } else {
            return UpdateTreeParameters.createUnchangedPath();
        }
    }

    private boolean isRootCollections(ShowEventParameters parameters) {
        return parameters.getNode() != null;
    }

    List<DomainTreeElementDto> findRootCollections(boolean forceFromDB) {
        // forceFromDB is passed straight through, and the second argument is null.
        return dCacheService.findCollectionOfRootType(forceFromDB, null);
    }

    @Override
    protected void saveAdditionalAction(DomainElementBasicDto saved, TreeNode node, boolean codeChanged) {
        eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node)));
        view.refresh(saved.getCollectionId());
    }

    @Override
    protected void updateParent(DomainElementBasicDto data, TreeNode node) {
        data.setParentId(getParentId(node));
    }

    @Override
    protected void removeAdditionalAction(DomainElementBasicDto data, TreeNode node) {
        eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node)));
        view.refresh(data.getCollectionId());
    }

    @Override
    public boolean isUniqueCodeInCollection(DomainElementBasicDto dto, String parentPath, String collectionCode) {
        // dto's own id is passed so the service can leave the element itself out. Example: with
        // sibling codes {"A","B"}, a dto with code "B" is not unique.
        Set<String> codes = dCacheService.findChildrenCodes(parentPath, collectionCode, dto.getId());
        return !codes.contains(dto.getCode());
    }

    DomainTreeElementDto getCollection(String collectionCode, String parentTypeCode) {
        return dCacheService.getCollection(collectionCode, parentTypeCode);
    }

    @Override
    protected Integer getParentId(TreeNode node) {
        // A null node yields a null parent id, and then the component creates no add-reference
        // button.
        if (node != null) {
            return (Integer) node.getParentId();
        }
        return null;
    }

    @Override
    protected String getParentPath(TreeNode node) {
        return PathResolver.getElementPath(node);
    }

    @Override
    public boolean isElementInReference(Integer id) {
        // -1 marks an element that has not been saved yet
        if (id.intValue() == -1) {
            return false;
        }
        return deService.isElementInReference(id);
    }

    @Override
    public void editionStatus(boolean started) {
        // true is passed when an edit begins and false when it ends.
        view.changeActionStatus(started);
    }
}
