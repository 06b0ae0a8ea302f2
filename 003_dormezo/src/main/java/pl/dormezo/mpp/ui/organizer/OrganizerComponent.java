/*
 * Renders one saved filter as a clickable card: a full-width title bar with the filter's name and
 * a close button, followed by its description. Clicking anywhere on the card asks the presenter to
 * open that filter. The close button asks the presenter to delete the filter and remove this card
 * from the view.
 */
package pl.dormezo.mpp.ui.organizer;

import com.vaadin.event.LayoutEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class OrganizerComponent extends VerticalLayout {

    private final transient OrganizerPresenter presenter;

    /**
     * Holds this card so the close-button lambda can pass the card itself to the presenter's
     * remove call, which uses it to find the card to take out of the view.
     */
    private OrganizerComponent instance;

    OrganizerComponent(final OrganizerPresenter presenter, final ParameterFilterDto dto) {
        this.presenter = presenter;
        instance = this;
        init(dto);
    }

    private void init(final ParameterFilterDto dto) {
        setWidthUndefined();
        setStyleName("organizer");
        initTitle(dto);
        initDescription(dto);
        // The intersection cast makes the lambda serializable along with the component, and the
        // captured dto makes each card open its own filter.
        addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> {
            presenter.goTo(dto);
        });
    }

    private void initDescription(final ParameterFilterDto dto) {
        Label content = new Label(dto.getDescription());
        content.setSizeUndefined();
        content.setStyleName("content");
        addComponent(content);
    }

    private void initTitle(final ParameterFilterDto dto) {
        HorizontalLayout titleBar = new HorizontalLayout();
        titleBar.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        titleBar.setStyleName("title");
        titleBar.addComponent(new Label(dto.getName()));

        Button close = RedesignedComponentsFactory.linkButton();
        close.setIcon(FontAwesome.CLOSE);
        close.addClickListener((Button.ClickListener & Serializable) event -> presenter.remove(dto, instance));

        titleBar.addComponent(close);
        // Because the title bar spans the full width, TOP_RIGHT places the close button at the
        // card's right edge.
        titleBar.setComponentAlignment(close, Alignment.TOP_RIGHT);
        addComponent(titleBar);
    }

}
