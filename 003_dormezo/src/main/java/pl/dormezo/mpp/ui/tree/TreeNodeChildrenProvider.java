/*
 * The callback TreeNode.loadChildren uses to fetch a node's children under a DomainFilter; each
 * returned node is appended to the parent.
 */
package pl.dormezo.mpp.ui.tree;

import java.util.List;

import pl.dormezo.mpp.ui.domain.view.DomainFilter;

@FunctionalInterface
public interface TreeNodeChildrenProvider {

    List<TreeNode> getChildren(TreeNode parent, DomainFilter filter);

}
