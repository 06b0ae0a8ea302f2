package pl.dormezo.mpp.util.ui;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.v7.event.DataBoundTransferable;
import com.vaadin.v7.ui.AbstractSelect;

/**
 * Accepts any drop, but acts only when it lands on a different item.
 */
public abstract class AbstractTableDropHandler implements DropHandler {

    private static final long serialVersionUID = -6854922204287407312L;
    
    public AcceptCriterion getAcceptCriterion() {
        return AcceptAll.get();
    }

    public void drop(DragAndDropEvent event) {
        // The cast assumes the drag comes from a data-bound component such as a table. Other
        // sources throw ClassCastException.
        DataBoundTransferable t = (DataBoundTransferable) event.getTransferable();
        Object sourceItemId = t.getItemId();
        AbstractSelect.AbstractSelectTargetDetails dropData = (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();
        Object targetItemId = dropData.getItemIdOver();
        // Only a drop right on another item triggers the action
        if (sourceItemId != targetItemId && targetItemId != null) {
            additionalAction(sourceItemId, targetItemId);
        }
    }

    /**
     * Do the additional action when dropping a thing onto another
     * 
     * @param sourceItemId  The item id being moved
     * @param targetItemId  The item id being on top of
     */
    protected abstract void additionalAction(Object sourceItemId, Object targetItemId);
}
