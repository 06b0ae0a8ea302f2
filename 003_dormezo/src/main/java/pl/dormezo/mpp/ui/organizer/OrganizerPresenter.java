/*
 * Backs the organizer page at /organizer by building a view that lists every saved filter and
 * handling the two actions its cards raise. Deleting removes the filter through the service and
 * then drops the card from the stored view, so showView must have run first. Opening a filter
 * either rebuilds a domain tree node from the filter's serialized form or fires a show event aimed
 * at the presenter that matches the filter's type.
 */
package pl.dormezo.mpp.ui.organizer;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.domaintree.CollectionChildrenProvider;
import pl.dormezo.mpp.ui.domain.view.domaintree.ElementsChildrenProvider;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.filter.DomainFilter;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.listing.ParameterPresenter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;

@SpringComponent
@UIScope
@Navigateable("/organizer")
public class OrganizerPresenter implements ShowablePresenter {

    @Autowired
    private ParameterFilterService parameterFilterService;

    @Autowired
    private EventBus eventBus;

    @Autowired
    private FilterSerializator filterSerializator;

    @Autowired
    private ElementsChildrenProvider domainElementsProvider;

    private OrganizerView view;

    @Override
    public void showView(final ShowEventParameters parameters) {
        // Fetches all filters again on every show and replaces the stored view, so later removals
        // act on the page that was shown most recently.
        view = new OrganizerView(this, parameterFilterService.getAllFilters());
        UIUtils.setMainContent(view);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
        // Leaves the navigation tree's current path as it is when this page opens.
        return UpdateTreeParameters.createUnchangedPath();
    }

    public void remove(final ParameterFilterDto dto, final OrganizerComponent instance) {
        // The service delete runs before the UI change, so if it throws, the card stays visible.
        parameterFilterService.delete(dto);
        view.remove(instance);
    }

    void goTo(final ParameterFilterDto dto) {
        // Domain filters carry a serialized DomainFilter; its node's full path, id narrowed to
        // int, name and node path build a tree node, which DomainTreeAction processes through the
        // event bus.
        if (dto.isDomain()) {
            DomainFilter filter = filterSerializator.deserializeDomain(dto.getFilter());
            new DomainTreeAction(eventBus, CollectionChildrenProvider.createElementTreeNode(filter.getDomainNode().getFullPath(), filter.getDomainNode().getId().intValue(),
                filter.getDomainNode().getName(), filter.getDomainNode().getNodePath(), domainElementsProvider)).process();
        } else {
            // The filter itself is passed as the show event's parameter, so the chosen presenter
            // receives it.
            eventBus.fireEvent(Event.newShowEvent(getPresenter(dto), dto));
        }
    }

    private Class<? extends ShowablePresenter> getPresenter(final ParameterFilterDto dto) {
        // SESSION opens the work session list. FUNCTION opens details for a single function and
        // the list otherwise. A PARAMETER filter with one parameter opens details; with several,
        // it falls through to the parameter list, as any other type does.
        switch (dto.getType()) {
            case SESSION:
                return WorkSessionListPresenter.class;
            case FUNCTION:
                if (dto.isOneFunction()) {
                    return FunctionDetailsPresenter.class;
                } else {
                    return Function2ListPresenter.class;
                }
            case PARAMETER:
                if (dto.isOneParameter()) {
                    return ParameterDetailsPresenter.class;
                }
                // fallthrough
            default:
                return ParameterPresenter.class;
        }
    }

}
