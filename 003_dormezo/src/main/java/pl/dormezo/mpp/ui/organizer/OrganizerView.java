/*
 * Shows the given filters as cards in a full-size panel, one card per filter in collection order,
 * and lets the presenter remove a single card after its filter is deleted.
 */
package pl.dormezo.mpp.ui.organizer;

import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Panel;

import java.util.Collection;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;

public class OrganizerView extends Panel {

    private CssLayout layout;

    public OrganizerView(final OrganizerPresenter presenter, final Collection<ParameterFilterDto> myFilters) {
        init(presenter, myFilters);
    }

    private void init(final OrganizerPresenter presenter, final Collection<ParameterFilterDto> myFilters) {
        setSizeFull();
        layout = new CssLayout();
        for (ParameterFilterDto dto : myFilters) {
            layout.addComponent(new OrganizerComponent(presenter, dto));
        }
        setContent(layout);
    }

    public void remove(final OrganizerComponent component) {
        // Removes only this card; the other cards stay and nothing is reloaded.
        layout.removeComponent(component);
    }
}
