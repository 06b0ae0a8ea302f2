/*
 * Builds the grid that lists a work session's changed elements in the confirmation window, with
 * single-row selection and one captioned column per element property, backed by an in-memory
 * provider over the given collection.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Grid;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.ui.Messages;

class GuiChangedElementGridFactory {

    /**
     * Throwing keeps this static-only factory from being instantiated, even through reflection.
     */
    private GuiChangedElementGridFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Columns appear in the order they are added: code, region version, element type, operation
     * date, modifier and operation. Captions come from the Messages bundle.
     */
    static Grid<WorkSessionChangedElementDto> createGrid(final Collection<WorkSessionChangedElementDto> changedElements) {
        Grid<WorkSessionChangedElementDto> grid = new Grid<>();
        grid.addStyleName("hyperon-grid");
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.addColumn(element -> element.getCode()).setCaption(Messages.message("workSession.properties.elementCode"));
        grid.addColumn(element -> element.getRegionVersion()).setCaption(Messages.message("workSession.properties.regionVersionId"));
        grid.addColumn(element -> element.getElementType()).setCaption(Messages.message("workSession.properties.elementType"));
        grid.addColumn(element -> element.getOperationDate()).setCaption(Messages.message("workSession.properties.modificationDate"));
        grid.addColumn(element -> element.getModifiedBy()).setCaption(Messages.message("workSession.properties.modifiedBy"));
        grid.addColumn(element -> element.getOperation()).setCaption(Messages.message("workSession.properties.operationType"));
        grid.setDataProvider(createDataSource(changedElements));
        return grid;
    }

    /**
     * Wraps the given collection as an in-memory list provider for the grid.
     */
    private static ListDataProvider<WorkSessionChangedElementDto> createDataSource(final Collection<WorkSessionChangedElementDto> changedElements) {
        return new ListDataProvider<>(changedElements);
    }

}
