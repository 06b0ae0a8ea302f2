/*
 * Builds the grid that reports a rebase outcome for work-session elements and picks which element
 * list to show from the RebaseStatus it is given. All seven columns are added first. When the
 * status says rebase is not possible, the grid shows the elements that cannot be rebased and hides
 * the new-operation and new-base-id columns. Otherwise it shows the elements to rebase with every
 * column visible.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Grid;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.ui.Messages;

final class RebaseGridFactory {

    /**
     * Package-private, but it throws, so no instance can be created.
     */
    RebaseGridFactory() {
        throw new UnsupportedOperationException();
    }

    static Grid<WorkSessionRebaseElement> createTableWithRebasedElements(final RebaseStatus toRebase) {
        Grid<WorkSessionRebaseElement> grid = new Grid<>();
        grid.addStyleName("hyperon-grid");
        grid.setSizeFull();
        grid.addColumn(element -> element.getCode()).setCaption(Messages.message("workSession.properties.elementCode"));
        grid.addColumn(element -> element.getOperation()).setCaption(Messages.message("workSession.properties.operationType"));
        // The column reference is kept so the column can be hidden below, depending on the status.
        Grid.Column<WorkSessionRebaseElement, MpOperation> newOperationColumn = grid.addColumn(element -> element.getNewOperation());
        newOperationColumn.setCaption(Messages.message("workSession.properties.newOperation"));
        // Also kept for hiding; its values are the Integer ids returned by getNewBaseElementId.
        Grid.Column<WorkSessionRebaseElement, Integer> newBaseIdColumn = grid.addColumn(element -> element.getNewBaseElementId());
        newBaseIdColumn.setCaption(Messages.message("workSession.properties.newBaseId"));
        grid.addColumn(element -> element.getLastOperationDate()).setCaption(Messages.message("workSession.properties.modificationDate"));
        grid.addColumn(element -> element.getLastOperationUser()).setCaption(Messages.message("workSession.properties.modifiedBy"));
        // The reason column stays visible in both cases.
        grid.addColumn(element -> element.getReasonWhyNotPossible()).setCaption(Messages.message("workSession.properties.rebaseDescription"));

        // Example: a not-possible status shows getElementsNotToRebase in five visible columns; any
        // other status shows getElementsToRebase in all seven.
        if (toRebase.isRebaseNotPossible()) {
            grid.setDataProvider(createDataSource(toRebase.getElementsNotToRebase()));
            newOperationColumn.setHidden(true);
            newBaseIdColumn.setHidden(true);
        } else {
            grid.setDataProvider(createDataSource(toRebase.getElementsToRebase()));
        }
        return grid;
    }

    private static ListDataProvider<WorkSessionRebaseElement> createDataSource(final Collection<WorkSessionRebaseElement> changedElements) {
        return new ListDataProvider<>(changedElements);
    }

}
