/*
 * UI-scoped presenter, reached through the "/functions/function" route, that works out which
 * function to show from the navigation payload, an OpenElementDto or a ParameterFilterDto. It
 * decides whether the function is shown in archive mode, checks category rights and installs a
 * FunctionDetails view as the main content. While that view is open, it applies category add and
 * remove events from the view's category list to the bound function. showView sets the inherited
 * fields archive, openElementDto and view.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.Recent;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.mp.parameter.CategoryListComponent;
import pl.dormezo.mpp.ui.mp.parameter.filter.FunctionFilters;

@SpringComponent
@UIScope
@Recent
@Navigateable("/functions/function")
public class FunctionDetailsPresenter extends CommonFunctionDetailsPresenter implements ShowablePresenter, CategoryListComponent.EventListener {

    @Override
    public void showView(ShowEventParameters parameters) {

        // Reset on every show, because the UI-scoped instance is reused across navigations and
        // getFunctionDto may set archive again.
        archive = false;
        FunctionDto f = null;
        WorkSession session = workSessionService.getWorkSession(false);
        try {
            // The work session is bound for the lookups below, and the finally block unbinds it
            // even when the NullPointerException is thrown.
            SessionManager.bind(session);

            if (parameters.getOther() instanceof OpenElementDto) {
                f = getFunctionDto(parameters);
                // If another session has changed the head version, the view opens in archive mode
                // and the forced-archive flag is written back into the payload.
                if (isHeadChangedByOtherSession(f, session)) {
                    archive = true;
                    ((OpenElementDto) parameters.getOther()).setForcedArchive(archive);
                }
                openElementDto = (OpenElementDto) parameters.getOther();
            }
            else if (parameters.getOther() instanceof ParameterFilterDto) {
                f = getFilteredFunctionDto(parameters);
            }

            // When the payload has neither type, or the lookup found nothing, navigation is
            // forbidden before the exception is thrown.
            if (f == null) {
                parameters.setNavigationForbiden(true);
                throw new NullPointerException("function dto not passed in");
            }
            // Without the right, a warning is shown, navigation is forbidden and the current main
            // content stays unchanged.
            if (categoryService.checkFunctionRight(f)) {
                view = new FunctionDetails(this, f);
                UIUtils.setMainContent(view);
            }
            else {
                Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
                parameters.setNavigationForbiden(true);
            }
        }
        finally {
            SessionManager.unbind();
        }
    }

    private FunctionDto getFilteredFunctionDto(ShowEventParameters parameters) {
        ParameterFilterDto filter = (ParameterFilterDto) parameters.getOther();
        FunctionFilters funFilter = filterSerializator.deserializeFun(filter.getFilter());
        FunctionDto f = perspectiveProvider.getFunction(funFilter.getSingleFunctionCode());
        return f;
    }

    private FunctionDto getFunctionDto(ShowEventParameters parameters) {
        OpenElementDto openElementDto = (OpenElementDto) parameters.getOther();
        FunctionDto f;

        // Forced-active lookup goes by name in the perspective. If nothing is found, the function
        // is loaded by id as an archive with active id -1; otherwise the active id equals the
        // selected id. Without forcing, the function is loaded by id and the archive flag comes
        // from the payload.
        if (parameters.isForceActive()) {
            f = perspectiveProvider.getFunction(openElementDto.getSelectedElementName());
            if (f == null) {
                f = functionManager.getFunction(((OpenElementDto) parameters.getOther()).getSelectedElementId());
                archive = true;
                parameters.setOther(new OpenElementDto(openElementDto.getSelectedElementId(), openElementDto.getSelectedElementName(), -1));
            }
            else {
                parameters.setOther(new OpenElementDto(openElementDto.getSelectedElementId(), openElementDto.getSelectedElementName(), openElementDto.getSelectedElementId()));
            }
        }
        else {
            f = functionManager.getFunction(openElementDto.getSelectedElementId());
            archive = ((OpenElementDto) parameters.getOther()).isArchive();
        }
        return f;
    }

    private boolean isHeadChangedByOtherSession(FunctionDto f, WorkSession session) {
        // True only when not archived, a head function with the same code exists under a different
        // id, and either there is no session or the current session id differs from the
        // function's. For example, shown id 5, head id 7, session 3 against function session 4
        // gives true.
        return !archive &&
            perspectiveProvider.getHeadFunction(f.getCode()) != null && perspectiveProvider.getHeadFunction(f.getCode()).getId() != f.getId() &&
            (session == null || workSessionService.getWorkSession(false).getId() != f.getSessionId());
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Opening function details leaves the navigation tree path unchanged.
        return UpdateTreeParameters.createUnchangedPath();
    }

    @Override
    public void categoryAddedEvent(CategoryDto category) {
        // Changes the bound function's categories in place; this relies on showView having already
        // created the view.
        view.getBoundedFunction().addCategory(category);
    }

    @Override
    public void categoryRemovedEvent(CategoryDto category) {
        view.getBoundedFunction().removeCategory(category);
    }
}
