/*
 * Opens parameters and functions in their detail presenters by firing show events on the EventBus,
 * or shows a notification when the element is not found. Lookups by code go through
 * PerspectiveProvider with the work session bound to SessionManager for the length of the call.
 * The lookup by parameter id reads ParamCacheManager directly and binds no session. Each event
 * carries an OpenElementDto built from the element's id, its code, and its id again.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;

/**
 * Navigator to parameters and functions.
 *
 */
@SpringComponent
@UIScope
public class ParFunNavigator {
    @Autowired
    private WorkSessionService wsService;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private ParamCacheManager pcm;
    @Autowired
    private EventBus eventBus;

    /**
     * The finally block unbinds the session on every exit, including the early return when no
     * parameter has this code.
     */
    public void navigateToParameter(String code) {
        try {
            SessionManager.bind(wsService.getWorkSession(false));
            ParameterDto parameterDto = perspectiveProvider.getParameter(code);
            if (parameterDto == null) {
                Notification.show(Messages.message("common.parameterNotFound"));
                return;
            }
            eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId())));
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Takes a primitive int, so a null Integer from a caller is unboxed and throws
     * NullPointerException before the cache is read.
     */
    public void navigateToParameter(int parameterId) {
        ParameterDto parameterDto = pcm.get(parameterId);
        if (parameterDto == null) {
            Notification.show(Messages.message("common.parameterNotFound"));
            return;
        }
        eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(parameterDto.getId(), parameterDto.getCode(), parameterDto.getId())));
    }
    public void navigateToFunction(String code) {
        try {
            SessionManager.bind(wsService.getWorkSession(false));
            FunctionDto functionDto = perspectiveProvider.getFunction(code);
            if (functionDto == null) {
                Notification.show(Messages.message("common.functionNotFound"));
                return;
            }

            functionDto = functionDto.copy();

            // Fires the same event shape as for parameters, but aimed at FunctionDetailsPresenter.
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(functionDto.getId(), functionDto.getCode(), functionDto.getId())));
        } finally {
            SessionManager.unbind();
        }
    }
}
