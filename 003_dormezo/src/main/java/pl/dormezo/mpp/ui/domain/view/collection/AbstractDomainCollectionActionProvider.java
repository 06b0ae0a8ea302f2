/*
 * Base provider for the actions on a domain collection view: finding, saving, removing and
 * clicking elements, and adding references to or copies of elements. It hands storage to
 * DomainElementService and lookups to DomainCacheService, then fires events on the local EventBus
 * that reload, update and select tree nodes, usually in that order. Each save and remove also
 * fires a WS element change event on the global bus. Subclasses supply the parent path, parent id,
 * parent linking and the follow-up after a save or remove. Path segments that hold "[" are handled
 * as element segments, and segments without "[" as collection segments.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainFilterProvider;
import pl.dormezo.mpp.ui.tree.TreeNode;

public abstract class AbstractDomainCollectionActionProvider implements DomainCollectionActionProvider {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Autowired
    protected EventBus eventBus;

    @Autowired
    private EventBusGlobal eventBusGlobal;

    @Autowired
    protected DomainElementService deService;

    @Autowired
    private AccessByProfileService accessService;

    @Autowired
    private UserManagementService userManagementService;

    @Autowired
    protected DomainCacheService dCacheService;

    @Autowired
    protected DomainFilterProvider domainFilterProvider;

    /**
     * Ignores the view and returns whatever the cache service finds for the element, the
     * collection code and the parent type code.
     */
    @Override
    public List<DomainElementBasicDto> findCollectionElements(HyperonDomainObjectImpl domainElement, String collectionCode, String collectionParentTypeCode,
                                                              DomainCollectionViewer view) {
        return dCacheService.findCollectionElements(domainElement, collectionCode, collectionParentTypeCode);
    }

    @Override
    public void save(DomainElementBasicDto data, TreeNode node, DomainCollectionViewer view) {
        // Computed before updateParent and save so it compares against the node as it was. It is
        // true only for an existing element whose id equals the node's item id and whose code in
        // brackets no longer appears in the node path code. For example, path code "/c[X1]" and
        // new code "X2" give true because "[X2]" is absent.
        boolean codeChanged = !data.isNew() && node != null && data.getId().equals(node.getItemId()) && !node.getNodePathCode().contains("[" + data.getCode() + "]");
        // The subclass links the dto to its parent before it is persisted.
        updateParent(data, node);
        DomainElementBasicDto saved = deService.save(data);
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        // The subclass gets the dto returned by the service, not the one passed in, together with
        // the code-change flag taken before the save.
        saveAdditionalAction(saved, node, codeChanged);
    }

    protected abstract void saveAdditionalAction(DomainElementBasicDto saved, TreeNode node, boolean codeChanged);

    protected abstract void updateParent(DomainElementBasicDto data, TreeNode node);

    /**
     * A changed code reloads the tree from the root "/", because the old node path no longer
     * matches. Otherwise it reloads the parent node or the node itself. It then resolves the
     * element's path to update and, if asked, to select it.
     */
    protected void refreshAfterElementModification(TreeNode node, DomainElementBasicDto saved, RefreshElementAttributes refreshAttributes) {
        if (refreshAttributes.codeChanged) {
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters("/")));
        } else {
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(refreshAttributes.reloadParent ? node.getParentNode() : node)));
        }
        // Looks up the saved element's id when the parent is reloaded, and otherwise the node's
        // item id. Index 0 holds the collection code.
        Object[] codeVisibility = dCacheService.findCollectionCodeAndVisibility(refreshAttributes.reloadParent ? saved.getId() : (Integer) node.getItemId());
        if (codeVisibility == null) {
            // With no code and visibility found, only the reload above has taken place.
            return;
        }
        // The new code goes to the resolver only when the parent is reloaded and the code changed;
        // otherwise null is passed.
        String code = refreshAttributes.reloadParent && refreshAttributes.codeChanged ? saved.getCode() : null;
        PathResolver resolver = new PathResolver(node, (String) codeVisibility[0], code, refreshAttributes.codeChanged);
        eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(resolver.getElementPath())));
        if (refreshAttributes.fireSelectTreeNodeEvent) {
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(resolver.getElementPath())));
        }
    }

    /**
     * Both overloads wrap a full path from PathResolver.getPath, one taken from a tree node and
     * one from a path string.
     */
    protected UpdateTreeParameters prepareParameters(TreeNode node) {
        return UpdateTreeParameters.createWithFullPath(PathResolver.getPath(node));
    }

    protected UpdateTreeParameters prepareParameters(CharSequence path) {
        return UpdateTreeParameters.createWithFullPath(PathResolver.getPath(path));
    }

    /**
     * A reference is removed relative to the parent id and needs no subclass step. The whole tree
     * is reloaded from "/", then the node's own full path is updated and selected. Other elements
     * are removed directly, and the follow-up is left to the subclass.
     */
    @Override
    public void remove(DomainElementBasicDto data, TreeNode node, DomainCollectionViewer view) {
        if (data instanceof DomainReferenceDto) {
            deService.remove((DomainReferenceDto) data, getParentId(node));
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters("/")));
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(node.getFullPath())));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(node.getFullPath())));
        } else {
            deService.remove(data);
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            removeAdditionalAction(data, node);
        }
    }

    protected abstract void removeAdditionalAction(DomainElementBasicDto data, TreeNode node);

    /**
     * Asks the access service on every call, using the profile code of whoever is logged in at
     * that moment.
     */
    public boolean isWriteAccess() {
        return accessService.isWriteRight(LoginHelper.getCurrentProfileCode());
    }

    /**
     * Does nothing here. A subclass may override it to react when editing starts or stops.
     */
    @Override
    public void editionStatus(boolean started) {
    }

    @Override
    public void elementClicked(DomainElementBasicDto dto, TreeNode parentNode) {
        // An unsaved element has no tree node yet, so a click on it does nothing.
        if (dto.isNew()) {
            return;
        }
        if (dto instanceof DomainReferenceDto) {
            // A broken reference only shows a message, and the tree is left untouched.
            if (((DomainReferenceDto) dto).isBroken()) {
                Notification.show(Messages.message("common.reference.broken"));
                return;
            }
            // Walks the segments from the service and builds the target path. Segments with "["
            // are appended to fullPath, shown in a tray notification and updated. Segments without
            // "[" fire an update for fullPath plus that segment but are not appended. For example,
            // segments "x" and "y[1]" fire an update for "/x/" and then move fullPath to "/y[1]/".
            List<String> elementPath = deService.findPathsToReloadForReference(dto.getId());
            StringBuilder fullPath = new StringBuilder("/");
            for (String path : elementPath) {
                if (!path.contains("[")) {
                    optionallyReloadCollectionWithProblems(fullPath, path);
                    continue;
                }
                fullPath.append(path).append("/");
                Notification.show(fullPath.toString(), Notification.Type.TRAY_NOTIFICATION);
                reloadOptionallyCurrentCollection(true, fullPath.toString());
            }
            // The final path is updated and then selected.
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(fullPath.toString())));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(fullPath.toString())));
        } else {
            // Index 0 is the collection code and index 1 a Boolean visibility flag. The parent
            // path is updated only when that flag is true.
            Object[] codeVisibility = dCacheService.findCollectionCodeAndVisibility(dto.getId());
            PathResolver resolver = new PathResolver(parentNode, (String) codeVisibility[0], dto.getCode(), false);
            reloadOptionallyCurrentCollection((Boolean) codeVisibility[1], resolver.getParentPath());
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(resolver.getElementPath())));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(resolver.getElementPath())));
        }
    }

    /**
     * Builds a separate path, so fullPath in the caller stays unchanged.
     */
    private void optionallyReloadCollectionWithProblems(StringBuilder fullPath, String path) {
        if (!path.contains("[")) {
            StringBuilder tmpPath = new StringBuilder(fullPath.toString()).append(path).append("/");
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(tmpPath)));
        }
    }

    /**
     * The Boolean is unboxed for the test.
     */
    private void reloadOptionallyCurrentCollection(Boolean collectionVisibile, String parentPath) {
        if (collectionVisibile) {
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(parentPath)));
        }
    }

    /**
     * Offers the cached candidates for the parent path. With none, it shows a message and opens no
     * window. Otherwise the window gets the codes already present under the parent, and the
     * handler runs once the window closes with a result.
     */
    @Override
    public void processAddReference(DomainTreeElementDto treeElement, TreeNode node) {
        String parentPath = getParentPath(node);
        Set<DomainReferenceDto> refObjects = dCacheService.findElementsToReference(parentPath, treeElement.getCollectionCode(), treeElement.getCollectionParentTypeCode());
        if (refObjects.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.addReference.noElements"));
        } else {
            Set<String> codesOfChildren = dCacheService.findChildrenCodes(parentPath, treeElement.getCollectionCode(), null);
            DomainReferenceSelectionWindow window = new DomainReferenceSelectionWindow(Messages.message("domain.view.collection.reference.set.title"), refObjects, codesOfChildren);
            window.withHandler(result -> saveReferencesAndFireEvents(result, node, window, treeElement));
            window.open();
        }
    }

    /**
     * Acts only on a true result. It saves the selected references under the parent id and the
     * tree element's id, then reloads, updates and selects the tree.
     */
    private void saveReferencesAndFireEvents(boolean result, TreeNode node, DomainReferenceSelectionWindow window,
                                             DomainTreeElementDto treeElement) {
        Integer parentId = getParentId(node);
        if (result) {
            deService.saveReferences(window.getSelected(), parentId, treeElement.getId());
            TreeNode nodeToReload = node.getParentNode();
            // For a collection node the grandparent is reloaded instead of the parent.
            if (isCollectionNodeToReload(node, nodeToReload)) {
                nodeToReload = node.getParentNode().getParentNode();
            }
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(nodeToReload)));
            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(node)));
            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(node)));
        }
    }

    /**
     * The node may be null here. On accept, a null node fires a show event for
     * DomainCollectionPresenter instead of tree events.
     */
    @Override
    public void processAddCopy(DomainTreeElementDto treeElement, final TreeNode node) {
        Integer parentId = getParentId(node);
        final String parentPath = getParentPath(node);
        LOGGER.trace(" parentId {}, parentPath {}", parentId, parentPath);
        List<DomainReferenceDto> elementsToCopy = dCacheService.findElementsToCopy(parentPath, treeElement.getCode(), treeElement.getCollectionParentTypeCode());
        if (elementsToCopy.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.copyElement.noElements"));
        } else {
            // The same object is given to the window and later to makeDeepCopy, so whatever the
            // window sets on it reaches the copy.
            final DomainReferenceDto newElementParams = new DomainReferenceDto();
            newElementParams.setCollectionId(treeElement.getId());
            DomainCopySelectionWindow window = new DomainCopySelectionWindow(Messages.message("domain.view.collection.copyElement.title"),
                    elementsToCopy, newElementParams, getCodesOfChildElements(parentPath, treeElement.getId()));
            window.withHandler(new DialogBox.MessageBoxResultHandler() {
                @Override
                public void handleResult(boolean result) {
                    if (result) {
                        deService.makeDeepCopy(parentPath, newElementParams);
                        if (node != null) {
                            TreeNode nodeToReload = getNotToReload(node);
                            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(nodeToReload)));
                            eventBus.fireEvent(Event.newUpdateTreeEvent(prepareParameters(node)));
                            eventBus.fireEvent(Event.newSelectTreeNodeEvent(prepareParameters(node)));
                        } else {
                            eventBus.fireEvent(Event.newShowEvent(DomainCollectionPresenter.class));
                        }
                    }
                }

                // Same rule as for references: the parent node, or the grandparent when the node
                // is a collection node. A null node is returned as null.
                private TreeNode getNotToReload(TreeNode node) {
                    TreeNode nodeToReload = node;
                    if (node != null) {
                        nodeToReload = node.getParentNode();
                        if (isCollectionNodeToReload(node, nodeToReload)) {
                            nodeToReload = node.getParentNode().getParentNode();
                        }
                    }
                    return nodeToReload;
                }

            });
            window.open();
        }
    }

    /**
     * Gathers the codes of the collection's current elements under the parent path for the copy
     * window. The result is empty when there are none.
     */
    private List<String> getCodesOfChildElements(String parentPath, Integer id) {
        List<String> result = new ArrayList<>();
        for (DomainTreeElementDto element : dCacheService.findCollectionElements(parentPath, id)) {
            result.add(element.getCode());
        }
        return result;
    }

    protected abstract String getParentPath(TreeNode node);

    /**
     * True when the node path code has no "[" and a parent node exists.
     */
    private boolean isCollectionNodeToReload(TreeNode node, TreeNode nodeToReload) {
        return !node.getNodePathCode().contains("[") && nodeToReload != null;
    }

    protected abstract Integer getParentId(TreeNode node);

    @Override
    public UserManagementService getUserManagementService() {
        return userManagementService;
    }

    @Override
    public HyperonDomainObjectImpl getElement(String elementPath) {
        return dCacheService.getDomain(elementPath);
    }

    /**
     * Fluent options for refreshAfterElementModification. The defaults are no code change, reload
     * the parent and select the node. As an inner class, each instance needs an enclosing
     * provider.
     */
    public class RefreshElementAttributes {
        private boolean codeChanged;
        private boolean reloadParent = true;
        private boolean fireSelectTreeNodeEvent = true;

        public RefreshElementAttributes withCodeChanged(boolean codeChanged) {
            this.codeChanged = codeChanged;
            return this;
        }

        public RefreshElementAttributes withReloadParent(boolean reloadParent) {
            this.reloadParent = reloadParent;
            return this;
        }

        public RefreshElementAttributes withFireSelectTreeNodeEvent(boolean fireSelectTreeNodeEvent) {
            this.fireSelectTreeNodeEvent = fireSelectTreeNodeEvent;
            return this;
        }
    }

}
