package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.v7.ui.HorizontalLayout;

import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Domain Tree main view.
 */
public class DomainPresentationView extends CustomComponent {

    private static final long serialVersionUID = -3718259277109692216L;
    /**
     * width of tree view when is opened.
     */
    static final int LEFT_TREE_POPUP_OPEN_WIDTH = 300;

    /**
     * width of tree view when is closed.
     */
    static final int LEFT_TREE_POPUP_CLOSE_WIDTH = 30;


    /**
     * Main part layout.
     */
    private HorizontalLayout mainLayout;

    private DomainTreeComponent treeComponent;
    private HorizontalSplitPanel fullPartLayout;


    /**
     * Constructor.
     *
     * @param presenter domain presentation presenter
     */
    DomainPresentationView(final DomainPresentationPresenter presenter) {
        init(presenter);
        setId("dpv");
    }

    /**
     * initiate component.
     *
     * @param presenter domain presentation presenter
     */
    private void init(final DomainPresentationPresenter presenter) {
        setSizeFull();
        //main layout -> contains left part tree and main
        fullPartLayout = new HorizontalSplitPanel();
        fullPartLayout.setSizeFull();
        // The tree starts open at 300 px.
        fullPartLayout.setSplitPosition(LEFT_TREE_POPUP_OPEN_WIDTH, Unit.PIXELS);

        createLeftPart(presenter, fullPartLayout);
        createMainPart(fullPartLayout);
        setCompositionRoot(fullPartLayout);
    }

    /**
     * Creates Left part tree.
     *
     * @param presenter domain presentation presenter
     * @param fullPartLayout split panel holding both parts
     */
    private void createLeftPart(final DomainPresentationPresenter presenter, HorizontalSplitPanel fullPartLayout) {
        treeComponent = new DomainTreeComponent(presenter);
        fullPartLayout.setFirstComponent(treeComponent);
        // The minimum equals the open width, so the tree cannot be dragged narrower than 300 px
        // while open.
        fullPartLayout.setMinSplitPosition(LEFT_TREE_POPUP_OPEN_WIDTH, Unit.PIXELS);
    }

    /**
     * Creates main part with all sub views and proper objects.
     *
     * @param fullPartLayout split panel holding both parts
     */
    private void createMainPart(HorizontalSplitPanel fullPartLayout) {
        //main layout
        mainLayout = new HorizontalLayout();
        mainLayout.setSizeFull();
        mainLayout.addStyleName("mainPart");

        fullPartLayout.setSecondComponent(mainLayout);
    }

    /**
     * Reloads Main parts.
     *
     * @param view component to show in the main part
     */
    public void reloadMainPart(Component view) {
        // The main part holds exactly one component at a time.
        mainLayout.removeAllComponents();
        mainLayout.addComponent(view);
    }

    /**
     * Expands node with sub items.
     *
     * @param fullPathOfNode full path of node
     * @return updated Tree node
     */
    TreeNode getExpandNodeChildren(final String fullPathOfNode) {
        return treeComponent.expandNode(fullPathOfNode);
    }

    /**
     * reload tree.
     *
     * @param fullPath full path of node, "/" reloads the whole tree
     */
    void reloadTree(String fullPath) {
        // "/" reloads the whole tree; any other path reloads one node. fullPath must not be null.
        if (fullPath.equals("/")) {
            treeComponent.reloadTree();
        } else {
            treeComponent.reloadNode(fullPath);

        }
    }

    /**
     * Selects a node.
     *
     * @param fullPath path to select
     * @return selected node
     */
    TreeNode selectNode(String fullPath) {
        return treeComponent.selectNodeByFullPath(fullPath);
    }

    /**
     * reloads layout
     *
     * @param width new tree view width
     */
    void reloadLayout(final float width) {
        // The minimum follows the width, so the 300 px minimum set in createLeftPart is not left
        // in force while the tree sits at 30 px.
        fullPartLayout.setSplitPosition(width, Unit.PIXELS);
        fullPartLayout.setMinSplitPosition(width, Unit.PIXELS);
        fullPartLayout.markAsDirtyRecursive();

        mainLayout.setWidth(100, Unit.PERCENTAGE);
        mainLayout.markAsDirty();
    }

    /**
     * Opens a node in tree.
     *
     * @param fullPath full path of node to open
     */
    void openNode(final String fullPath) {
        // The tree is reloaded first so the path is opened against freshly built nodes.
        treeComponent.reloadTree();
        treeComponent.openTreeNode(fullPath);
    }

}
