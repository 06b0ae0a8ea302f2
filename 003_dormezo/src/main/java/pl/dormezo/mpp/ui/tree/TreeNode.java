/*
 * A node of the navigation tree. It holds display data (caption, icon, style, separator flag), the
 * element's identity (type, item id, element DTO) and a path code. Children load lazily:
 * loadChildren asks the TreeNodeChildrenProvider, links each child back through parentNode and
 * marks the node loaded until clearChildren resets it. getFullPath returns an explicitly set path
 * when it is non-blank, and otherwise builds one from the path codes up the parent chain. Nodes
 * are mostly made through TreeNodeBuilder, and setParentNode attaches a node without adding it to
 * any child list.
 */
package pl.dormezo.mpp.ui.tree;

import com.vaadin.server.Resource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.TitleResolver;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.layout.main.TreeLabel;

/**
 * Wezel drzewa.
 */
public class TreeNode implements TitleResolver {

    private String caption;
    private Resource icon;
    private boolean separatorAfter;
    private TreeNodeChildrenProvider childrenProvider;
    private Class<? extends ShowablePresenter> presenterClass;
    private String nodePathCode;
    private DomainTreeElementDto elementData;

    /**
     * Typ elementu
     */
    private Class<?> type;
    /**
     * Identyfikator elementu
     */
    private Number itemId;
    private TreeNode parentNode;
    private boolean childLoaded;
    /**
     * Sciezka do elementu
     */
    private String fullPath;

    /**
     * Test czy domain reference
     */
    private boolean reference;

    private String style;

    private boolean blockExpand;

    /**
     * getChilds returns this live list. Adding through addChild is the only path here that also
     * sets the child's parentNode.
     */
    private List<TreeNode> childs = new ArrayList<>();

    /**
     * Leaves elementData null. The collection methods and isBroken dereference it, so they need a
     * node built with element data.
     */
    public TreeNode(String caption) {
        this.caption = caption;
    }

    /**
     * Style, blockExpand, parentNode and the children start at their defaults, because the builder
     * does not carry them.
     */
    public TreeNode(TreeNodeBuilder builder) {
        this.caption = builder.caption;
        this.icon = builder.icon;
        this.separatorAfter = builder.separatorAfter;
        this.type = builder.type;
        this.itemId = builder.itemId;
        childrenProvider = builder.childrenProvider;
        presenterClass = builder.presenterClass;
        nodePathCode = builder.nodePathCode;
        this.fullPath = builder.fullPath;
        this.reference = builder.reference;
        this.elementData = builder.elementData;
    }

    public boolean isTreeLabel() {
        // An identity comparison of Class objects, so a subclass of TreeLabel does not count.
        return type == TreeLabel.class;
    }

    public boolean isChildLoaded() {
        return childLoaded;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String name) {
        this.caption = name;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Number getItemId() {
        return itemId;
    }

    public void setItemId(Number itemId) {
        this.itemId = itemId;
    }

    public List<TreeNode> getChilds() {
        return childs;
    }

    public TreeNodeChildrenProvider getChildrenProvider() {
        return childrenProvider;
    }

    public Resource getIcon() {
        return icon;
    }

    public boolean isSeparatorAfter() {
        return separatorAfter;
    }

    public Class<? extends ShowablePresenter> getPresenterClass() {
        return presenterClass;
    }

    public void setNodePathCode(String nodePathCode) {
        this.nodePathCode = nodePathCode;
    }

    public String getNodePathCode() {
        return nodePathCode;
    }

    public String getFullPath() {
        // A null, empty or whitespace-only fullPath falls through to the path derived from the
        // parents.
        if (StringUtils.isNotBlank(fullPath)) {
            return fullPath;
        }
        return getFullPathByParent();
    }

    /**
     * getAllNodePathCode lists codes from this node up to the root, so the loop runs backwards to
     * emit the root first. It puts "/" before the root code and adds "/" after each code ending in
     * "]", then ensures a trailing "/". For example, root "a[1]" with child "b" gives "/a[1]/b/".
     * Codes without "]" run together, so root "x" with child "y" gives "/xy/".
     */
    public String getFullPathByParent() {
        List<String> pathElements = new ArrayList<>();
        getAllNodePathCode(pathElements);
        StringBuilder path = new StringBuilder();
        for (int i = pathElements.size() - 1; i >= 0; i--) {
            if (i == pathElements.size() - 1) {
                path.append("/");
            }
            path.append(pathElements.get(i));
            if (pathElements.get(i).endsWith("]")) {
                path.append("/");
            }
        }
        if (path.lastIndexOf("/") != (path.length() - 1)) {
            path.append("/");
        }
        return path.toString();
    }

    private void getAllNodePathCode(List<String> pathElements) {
        // This node's code always goes in first, so the list is never empty and the loop above
        // always emits a leading "/".
        pathElements.add(this.nodePathCode);
        if (parentNode != null) {
            parentNode.getAllNodePathCode(pathElements);
        }
    }

    @Override
    public String toString() {
        return caption;
    }

    /**
     * The parent link is set together with the add, which keeps getParentType, getParentId and the
     * path walk consistent for loaded children.
     */
    private boolean addChild(TreeNode childNode) {
        childNode.parentNode = this;
        return childs.add(childNode);
    }

    public Class<?> getParentType() {
        return (parentNode != null) ? parentNode.getType() : null;
    }

    public Number getParentId() {
        return (parentNode != null) ? parentNode.getItemId() : null;
    }

    public TreeNode getParentNode() {
        return parentNode;
    }

    /**
     * Checks this node first and then each ancestor, comparing classes by identity. It returns
     * null when no node up to the root matches.
     */
    public TreeNode getTreeNodeByClass(Class<?> classType) {
        if (type == classType) {
            return this;
        }

        if (parentNode == null) {
            return null;
        }

        return parentNode.getTreeNodeByClass(classType);
    }

    /**
     * The node is marked loaded even without a provider. A second call without clearChildren
     * appends the provider's nodes after the existing children again.
     */
    public void loadChildren(DomainFilter filter) {
        if (childrenProvider != null) {
            List<TreeNode> newChilds = childrenProvider.getChildren(this, filter);
            for (TreeNode newChild : newChilds) {
                addChild(newChild);
            }
        }
        childLoaded = true;
    }

    /**
     * Only the list is emptied. The removed nodes keep their parentNode link.
     */
    public void clearChildren() {
        childs.clear();
        childLoaded = false;
    }

    public String getStyle() {
        return style;
    }

    /**
     * parentNode must be non-null. The path is copied from the parent at this moment, so later
     * changes to the parent's path do not reach this node. The node also becomes non-expandable.
     */
    public void setParentNode(TreeNode parentNode, boolean invisible) {
        this.parentNode = parentNode;
        blockExpand = true;
        fullPath = parentNode.getFullPath();

    }

    public boolean isExpandable() {
        return !blockExpand;
    }
    /**
     * Compares resolved paths, so a node with an explicit path and one with a derived path match
     * when the strings are equal.
     */
    public static boolean equalPath(TreeNode node, TreeNode node1) {
        return StringUtils.equals(node.getFullPath(), node1.getFullPath());
    }

    /**
     * Caption, type, item id and element data are required by the constructor. The other fields
     * are optional and default to null or false.
     */
    public static class TreeNodeBuilder {
        private String caption;
        private Resource icon;
        private boolean separatorAfter;
        private Class<? extends ShowablePresenter> presenterClass;
        private Number itemId;
        private Class<?> type;
        private TreeNodeChildrenProvider childrenProvider;
        private String nodePathCode;
        private String fullPath;
        private boolean reference;
        private DomainTreeElementDto elementData;

        public TreeNodeBuilder(String caption, Class<?> type, Number itemId, DomainTreeElementDto elementData) {
            this.caption = caption;
            this.type = type;
            this.itemId = itemId;
            this.elementData = elementData;
        }

        public TreeNodeBuilder addIcon(Resource icon) {
            this.icon = icon;
            return this;
        }

        public TreeNodeBuilder addSeparatorAfter() {
            this.separatorAfter = true;
            return this;
        }

        public TreeNodeBuilder setChildrenProvider(TreeNodeChildrenProvider childrenProvider) {
            this.childrenProvider = childrenProvider;
            return this;
        }

        public TreeNodeBuilder setPresenterClass(Class<? extends ShowablePresenter> presenterClass) {
            this.presenterClass = presenterClass;
            return this;
        }

        public TreeNodeBuilder setNodePathCode(String nodePathCode) {
            this.nodePathCode = nodePathCode;
            return this;
        }

        public TreeNodeBuilder setFullPath(String path) {
            this.fullPath = path;
            return this;
        }

        public TreeNode build() {
            return new TreeNode(this);
        }

        public TreeNodeBuilder setReference(boolean reference) {
            this.reference = reference;
            return this;
        }
    }

    /**
     * Updates the code and id in place. A path derived from the parents reflects the new code on
     * the next getFullPath, but an explicit non-blank fullPath does not.
     */
    public void updateNodePathCodeForElement(String newCode, int id) {
        this.nodePathCode = newCode;
        this.itemId = id;
    }

    @Override
    public String getTitle() {
        // Captions of up to 100 characters come back whole. Longer ones keep their first 101
        // characters plus "...", so a 150-character caption yields 104 characters.
        if (caption.length() < 101) {
            return caption;
        } else {
            return caption.substring(0, 101) + "...";
        }
    }

    public boolean isReference() {
        return reference;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getCollectionParentTypeCode() {
        return elementData.getCollectionParentTypeCode();
    }

    public String getCollectionCode() {
        return elementData.getCollectionCode();
    }

    public Boolean isCollectionVisible() {
        return elementData.isVisible();
    }

    public boolean isCollection() {
        return elementData.isCollection();
    }

    public boolean isBroken() {
        // A negative element id marks the node as broken, and this reads getId() from the element
        // data.
        return elementData.getId().intValue() < 0;
    }
}
