/*
 * Goes back to the domain presentation view and then opens and selects a stored tree node, with
 * both tree events addressed by the node's full path.
 */
package pl.dormezo.mpp.ui.bus.actions;

import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationPresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class DomainTreeAction extends SimpleBackAction {

  private final TreeNode node;

  public DomainTreeAction(EventBus eventBus, TreeNode destinationNode) {
    super(eventBus, DomainPresentationPresenter.class);
    this.node = destinationNode;
  }

  @Override
  public void process() {
    // The back show event is fired first, followed by the open-children event and then the select
    // event.
    super.process();
    eventBus.fireEvent(Event.newOpenTreeNodeChildrenEvent(UpdateTreeParameters.createWithFullPath(node.getFullPath())));
    eventBus.fireEvent(Event.newSelectTreeNodeEvent(UpdateTreeParameters.createWithFullPath(node.getFullPath())));
  }

  @Override
  public String toString() {
    return "DomainTreeAction [" + "nodePath=" + node.getFullPath() + "]";
  }

}
