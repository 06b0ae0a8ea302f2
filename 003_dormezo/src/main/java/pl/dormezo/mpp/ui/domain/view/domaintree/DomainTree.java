/*
 * Shows the domain as a Vaadin 7 compatibility Tree whose children load lazily. Root nodes come
 * from the presenter. Each first expansion calls TreeNode.loadChildren with the presenter's filter
 * and adds the children as items. localCache indexes every added node by path so that navigation,
 * selection and reloads can find nodes by address. expandPath remembers every expanded path so
 * that reloadTree and reloadNode can expand them again and drop those that no longer exist.
 * Clicking a reference expands the chain of nodes on the target path and then selects the real
 * node.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import com.vaadin.ui.Notification;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Tree;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Komponent graficzny drzewa prezentującego dziedzinę.
 * 
 * 
 */
public class DomainTree extends Tree {

    private static final long serialVersionUID = -9051044234181549681L;
    /** LOGGER */
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainTree.class);

    /**
     * Source of root nodes, of the filter used to load children, and of the click action.
     */
    private transient DomainPresentationPresenter presenter;
    /**
     * Key is a node's full path, or for a reference the path by its parent, so a reference never
     * overwrites the real node stored under the target path.
     */
    private transient Map<String, TreeNode> localCache = new ConcurrentHashMap<>();
    private Set<String> rootPath = new LinkedHashSet<>();
    /**
     * Kept across addRootNodes. Iteration follows the order of first expansion, so a parent is
     * expanded again before the paths reached through it, whose nodes enter localCache only once
     * the parent's children are loaded.
     */
    private Set<String> expandPath = new LinkedHashSet<>();

    /**
     * Konstruktor.
     *
     * @param presenter prezenter
     */
    public DomainTree(final DomainPresentationPresenter presenter) {

        this.presenter = presenter;
        init();
    }

    /**
     * Root nodes are added before the broken-node style generator is set.
     */
    private void init() {
        setImmediate(true);
        setSelectable(false);
        addListeners();
        addRootNodes();
        setItemStyleGenerator(new ItemStyleGenerator() {

            /** serialVersionUID */
            private static final long serialVersionUID = -6919018141373358260L;

            @Override
            public String getStyle(final Tree source, final Object itemId) {

                // Broken nodes are shown in the errorFont style.
                if (((TreeNode) itemId).isBroken()) {
                    return "errorFont";
                }
                return null;
            }
        });

    }

    /**
     * Clears items, cache and root paths, but not expandPath, so reloadTree can replay earlier
     * expansions.
     */
    private void addRootNodes() {
        List<TreeNode> nodes = presenter.getDomainTree();
        allClear();

        for (TreeNode treeNode : nodes) {
            rootPath.add(treeNode.getFullPath());
            addElement(treeNode);
        }

    }

    private void allClear() {
        rootPath.clear();
        localCache.clear();
        removeAllItems();
    }

    private void addElement(final TreeNode newElement) {
        addItem(newElement);
        if (newElement.getIcon() != null) {
            setItemIcon(newElement, newElement.getIcon());
        }

        // Uses the node's own style, such as "collection-element", when it is not blank.
        ItemStyleGenerator style = (ItemStyleGenerator & Serializable) (source, itemId) -> {

            if (itemId instanceof TreeNode && StringUtils.isNotBlank(((TreeNode) itemId).getStyle())) {
                return ((TreeNode) itemId).getStyle();
            }
            return null;
        };
        setItemStyleGenerator(style);

        TreeNode parent = newElement.getParentNode();
        if (parent != null) {
            // The parent must allow children before setParent can attach the new item.
            setChildrenAllowed(parent, true);
            setParent(newElement, parent);
        }
        if (newElement.isReference()) {
            localCache.put(newElement.getFullPathByParent(), newElement);
        } else {
            localCache.put(newElement.getFullPath(), newElement);
        }
    }

    private void addListeners() {
        addItemClickListener(new TreeItemClickListener());
        addExpandListener(new ExpandListener() {

            /** serialVersionUID */
            private static final long serialVersionUID = 4563742833322314388L;

            @Override
            public void nodeExpand(final ExpandEvent event) {

                TreeNode treeElement = (TreeNode) event.getItemId();
                // References are leaves here; clicking them navigates to the target instead of
                // expanding.
                if (!treeElement.isReference()) {
                    expandItem(treeElement);
                }

            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean expandItem(final Object itemId) {
        boolean forceSelect = false;

        if (itemId != null) {
            TreeNode element = (TreeNode) itemId;
            // The path is recorded even when the children are already loaded.
            expandPath.add(element.getFullPath());
            // Children load only once per node; a node is selected only on the expansion that
            // loaded its children.
            if (!element.isChildLoaded()) {
                forceSelect = true;

                element.loadChildren(presenter.getDomainFilter());
                for (TreeNode child : element.getChilds()) {
                    addElement(child);
                }
            }
        }

        // The superclass expands only after the children exist as items, so they show at once.
        boolean result = super.expandItem(itemId);

        if (forceSelect) {
            select(itemId);
        }
        return result;
    }

    /**
     * Rozwija wezel w drzewie wedle podanego pełnego adresu.
     *
     * @param fullPathOfNode pełny adres do wezla
     * @return wezel drzewa
     */
    public TreeNode expandNodeBy(final String fullPathOfNode) {
        // Throws MpException when the path is unknown, which optionalyExpandCollection relies on
        // and suppresses.
        TreeNode node = localCache.get(fullPathOfNode);
        if (node == null) {
            throw new MpException("Nie znaleziono pozycji drzewa o adresie " + fullPathOfNode);
        }
        expandItem(node);

        return node;
    }

    /**
     * Przebudowuje całe drzewo.
     *
     * @return value
     */
    public Object reloadTree() {

        addRootNodes();
        // Missing paths are collected and removed only after the loop, so expandPath is not
        // changed while it is being iterated.
        Set<String> pathToRemove = new HashSet<>();

        for (String fullPathOfNode : expandPath) {
            expandOrFindUnused(pathToRemove, fullPathOfNode);
        }
        removeUnused(pathToRemove);
        // Returns the current selection after the rebuild.
        return getValue();

    }

    /**
     * przebudowuje wybrany wezel
     *
     * @param fullPath pełny adres path
     */
    public void reloadNode(final String fullPath) {
        TreeNode node = localCache.get(fullPath);
        if (node == null) {
            throw new MpException("Nie znaleziono pozycji drzewa o adresie " + fullPath);
        }
        // Descendants leave both the tree and the cache before the children are cleared and loaded
        // again by expandItem.
        for (TreeNode child : node.getChilds()) {
            removeItemRecursively(child);
        }
        node.clearChildren();
        expandItem(node);
        expandStillExistingChild(node);

    }

    private void expandStillExistingChild(final TreeNode node) {
        Set<String> pathToRemove = new HashSet<>();
        // Only remembered paths that start with this node's element path are expanded again.
        String prefix = PathResolver.getElementPath(node);
        for (String fullPathOfNode : expandPath) {
            if (fullPathOfNode.startsWith(prefix)) {
                expandOrFindUnused(pathToRemove, fullPathOfNode);
            }
        }
        removeUnused(pathToRemove);

    }

    private void removeUnused(final Set<String> pathToRemove) {
        if (!pathToRemove.isEmpty()) {
            expandPath.removeAll(pathToRemove);
        }
    }

    private void expandOrFindUnused(final Set<String> pathToRemove, final String fullPathOfNode) {
        if (localCache.containsKey(fullPathOfNode)) {
            expandNodeBy(fullPathOfNode);
        } else {
            pathToRemove.add(fullPathOfNode);
        }
    }

    /**
     * Removes depth first, so children go before their parent, using the same cache key rule as
     * addElement.
     */
    private void removeItemRecursively(final TreeNode parent) {

        List<TreeNode> childs = parent.getChilds();
        for (TreeNode child : childs) {
            removeItemRecursively(child);
        }
        localCache.remove(parent.isReference() ? parent.getFullPathByParent() : parent.getFullPath());
        removeItem(parent);
    }

    /**
     * Zaznacza element w drzewie po pełnym adresie.
     *
     * @param fullPath pelny adres  wezla do zaznaczenia
     * @return wezel drzewa
     */
    public TreeNode selectNodeByPath(final String fullPath) {
        // An unknown path selects nothing and returns null.
        TreeNode node = localCache.get(fullPath);
        if (node != null) {
            select(node);
        }
        return node;
    }

    private final class TreeItemClickListener implements ItemClickEvent.ItemClickListener {
        /** SerialVersionUID */
        private static final long serialVersionUID = -4224382826037875668L;

        @Override
        public void itemClick(final ItemClickEvent event) {
            TreeNode node = (TreeNode) event.getItemId();

            if (node.isReference()) {
                processReference(node);
            } else {
                presenter.nodeClickedAction(node);
                select(node);
            }
        }

        private void processReference(final TreeNode node) {
            if (node.isReference()) {
                if (node.isBroken()) {
                    Notification.show(Messages.message("common.reference.broken"));
                } else {
                    // Opening the target path loads every node on the way, so the real node is in
                    // localCache under the reference's full path by the time it is looked up.
                    openTreeNode(node.getFullPath());
                    TreeNode realNode = localCache.get(node.getFullPath());
                    unselect(node);
                    select(realNode);
                    presenter.nodeClickedAction(realNode);

                }
            }
        }

    }

    /**
     * Rozwin podany wezel
     * <br/>
     * 
     * @param fullPath -	wezel do rozwiniecia
     * @param path -	parametry path
     */
    private void expandNodeViaPath(StringBuilder fullPath, String path) {
        // Blank segments are skipped, such as the leading "" from splitting "/A[1]/". For segment
        // "A[1]" under "/", the collection path "/A/" is tried first, then "/A[1]/" is expanded
        // and becomes the prefix for the next segment.
        if (StringUtils.isNotBlank(path)) {
            optionalyExpandCollection(fullPath, path);
            fullPath.append(path);
            fullPath.append("/");
            expandNodeBy(fullPath.toString());
        }
    }

    private void optionalyExpandCollection(StringBuilder fullPath, String path) {
        // The collection step is skipped when the element path was already expanded before.
        if (!expandPath.contains(fullPath.toString() + path + "/")) {
            String tmpExpandPath = fullPath.toString()
                    + (path.contains("[") ? path.substring(0, path.indexOf('[')) : path) + "/";
            try {
                expandNodeBy(tmpExpandPath);
            } catch (MpException e) {
                // No node is cached for a hidden collection's path, because its elements sit
                // directly under the parent, so the missing-node exception is expected here.
                LOGGER.debug("suppress invisible collection: " + e.getMessage());
            }
        }
    }

    /**
     * Rozwiń wybrany wezel drzewa przy przejsciu do referencji
     * <br/>
     * 
     * @param fullPath			- wybrany wezel drzewa
     */
    public void openTreeNode(final String fullPath) {
        // String.split drops trailing empty strings, so a path ending in "/" gives no extra
        // segment.
        String[] pathElements = fullPath.split("/");
        StringBuilder tmpFullPath = new StringBuilder("/");
        for (String path : pathElements) {
            expandNodeViaPath(tmpFullPath, path);
        }
    }

    /**
     * Odznacza wybrany wezel drzewa.
     */
    public void unselect() {
        // Clears the current selection if there is one.
        Object node = getValue();
        if (node != null) {
            unselect(node);
        }
    }
}
