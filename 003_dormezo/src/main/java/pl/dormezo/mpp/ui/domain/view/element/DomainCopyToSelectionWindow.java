/*
 * A domain selection dialog that lets the user tick several domain references and returns the path
 * of each one ticked. It reuses the parent window's grid and layout: the grid is switched to
 * multi-select, it takes the layout's spare space, and the accept button is relabelled as a "next"
 * step.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractDomainSelectionWindow;

public class DomainCopyToSelectionWindow extends AbstractDomainSelectionWindow {

    private static final long serialVersionUID = -6571965664074825564L;

    public DomainCopyToSelectionWindow(String title, List<DomainReferenceDto> elements) {
        super(title, elements);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
    }

    @Override
    protected void initDialogBody(Collection<DomainReferenceDto> elements) {
        super.initDialogBody(elements);
        layout.setExpandRatio(grid, 1f);
    }

    /**
     * Returns an empty list when nothing is selected, and one path per selected reference
     * otherwise.
     */
    public List<String> getSelectedPaths() {
        return grid.getSelectedItems().stream()
            .map(DomainReferenceDto::getPath)
            .collect(Collectors.toList());
    }

    @Override
    protected Button createAcceptButton() {
        Button button = super.createAcceptButton();
        button.setCaption(Messages.message("common.next"));
        return button;
    }
}
