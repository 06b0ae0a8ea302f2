/*
 * Drives the screen that lists the elements of one work session, and reacts to the view's calls
 * for opening an element, publishing, rejecting the session, reverting one element and rebasing.
 * showView builds the view from the WorkSession passed in the navigation parameters, and the view
 * then calls back into the package-private methods here. Publishing and rebasing run as
 * ProcessProgressWindow processes that carry the current SecurityContext and UI, and their UI
 * updates are made while holding the Vaadin session lock. listView and toRebase are shared between
 * these paths, and a REBASE_NECESSARY event from the bus enables the view's rebase action.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.runtime.model.MpTreeDomain;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.hyperon.ui.component.v8.InfoDialogBox;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.RebaseStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionConcurrentPublishException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionInvalidStatusException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionNoSessionException;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.domaintree.CollectionChildrenProvider;
import pl.dormezo.mpp.ui.domain.view.domaintree.ElementsChildrenProvider;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;

/**
 * As a UI-scoped Spring component there is one instance per Vaadin UI, so listView and toRebase
 * belong to that UI alone.
 */
@SuppressWarnings("serial")
@SpringComponent
@UIScope
@Navigateable("/sessions/sessionDetails")
public class WorkSessionElementListPresenter implements ShowablePresenter, EventListener {
    private static final Logger log = LoggerFactory.getLogger(WorkSessionElementListPresenter.class);

    @Autowired
    private EventBus eventBus;

    @Autowired
    private EventBusGlobal eventBusGlobal;

    @Autowired
    private WorkSessionService workSessionService;

    @Autowired
    private MppFacade facade;

    @Autowired
    private DomainElementService domainService;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private CategoryAuthService categoryAuthService;

    @Autowired
    private AccessByProfileService profileAccessService;

    @Autowired
    private CategoryManagementService categoryService;

    @Autowired
    private ElementsChildrenProvider domainElementsProvider;

    @Autowired
    private DomainCacheService dcService;

    /**
     * Set by showView. rejectOperation, onEvent, rebase and the progress processes all use it
     * without a null check, so they rely on showView having run first.
     */
    private WorkSessionElementsListView listView;

    /**
     * Only the exact string "true" makes a message required; isMessageRequired treats any other
     * value as not required.
     */
    @Value(value = "${mpp.session.message.required}")
    private String messageRequired;

    /**
     * Written by RebaseProgress and read by the completion handler set up in rebase(), so it holds
     * the result of the most recent lookup and is null until one has completed or after one failed.
     */
    private RebaseStatus toRebase;

    /**
     * Registration after injection is what lets onEvent receive REBASE_NECESSARY events for this
     * UI.
     */
    @PostConstruct
    public void registerAsListeners() {
        eventBus.register(this);
    }

    List<WorkSessionElement> getWorkSessionElements(int idWorkSession) {
        return workSessionService.getElementsForWorkSession(idWorkSession);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // handleGoBack must run first so that listView is created or refreshed before it is placed
        // as the main content.
        handleGoBack(parameters);
        UIUtils.setMainContent(listView);
    }

    /**
     * On forward navigation getOther() must hold a WorkSession, or the cast throws. On back
     * navigation the existing view and its state are kept, and only its buttons are refreshed.
     */
    private void handleGoBack(ShowEventParameters parameters) {
        if (!isBackNavigation(parameters)) {
            WorkSession ws = (WorkSession) parameters.getOther();
            listView = new WorkSessionElementsListView(this, ws);
        } else {
            listView.updateButtons();
        }
    }

    private boolean isBackNavigation(ShowEventParameters parameters) {
        return parameters.isFireFromBack();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Opening this screen leaves the navigation tree path as it was.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * Binds the current work session to SessionManager only while the element is opened, and the
     * finally block unbinds it even if opening throws.
     */
    void itemSelected(WorkSessionElement element) {
        try {
            WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);

            // Only deleted domain objects and unknown element types clear this flag. A parameter
            // or function that cannot be found shows its own warning, and found stays true, so the
            // generic not-found message is not shown as well.
            boolean found = true;
            switch (element.getElementType()) {
                case PARAMETER:
                    processParameter(element);
                    break;
                case FUNCTION:
                    processFunction(element);
                    break;
                case DOMAIN_OBJECT:
                    // A deleted domain object has no node to navigate to in the tree, so it is
                    // reported as not found.
                    if (element.getOperation() == MpOperation.DELETE) {
                        found = false;
                        break;
                    }
                    processDomainObject(element.getElementId());
                    break;
                default:
                    found = false;
            }

            processNoObject(found);
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * The region version check runs first. When it is invalid, its HTML errors are shown in a
     * dialog and nothing is published.
     */
    void publishChanges(int sid, String message) {
        log.info("publishing session: {}", sid);

        RegionVersionValidationResult vres = workSessionService.checkRegionVersion(sid);
        if (vres.isValid()) {
            publishSession(sid, message);
        } else {
            log.debug("validation failed");
            showErrors(vres);
        }
    }

    private void publishSession(int sid, String sessionMsg) {
        // The window has to be a GuiChangedElementController, because PublishProgress casts it to
        // that type before passing it to the facade.
        ProcessProgressWindow progress = new GuiChangedElementController(Messages.message("workSession.details.publishDialog.title"), eventBus);

        // The context is captured on the request thread so that the publish process can run under
        // the same authentication.
        SecurityContext sc = prepareContext();
        if (sc == null) {
            // security context not present and cannot be prepared
            Notification.show(Messages.message("common.authorization.problem"));
            return;
        }
        // Publishing keeps its progress window hidden, while rebase shows its window.
        progress.setVisible(false);

        progress.runProgress(new PublishProgress(progress, sc, UI.getCurrent(), sid, sessionMsg));
    }

    private SecurityContext prepareContext() {
        return SecurityHelper.getSecurityContext();
    }

    /**
     * Returns one message per missing right, and an empty list means every check passed. Parameter
     * and function checks are skipped when the session touches no category of that kind. The
     * profile loop stops at the first profile without write rights, so the list holds at most
     * three messages.
     */
    List<String> checkRightsToSessionElements(int sid) {
        List<String> messages = new ArrayList<>();
        List<CategoryDto> categories;

        // check rights for parameters
        categories = categoryService.findParametersCategoriesBySession(sid);
        if (!categories.isEmpty()) {
            if (!categoryAuthService.checkParWriteRight(categories)) {
                messages.add(StringEscapeUtils.escapeHtml4(Messages.message("parametrization.parameters.noRights.msg")));
            }
        }

        // check rights for functions
        categories = categoryService.findFunctionCategoriesBySession(sid);
        if (!categories.isEmpty()) {
            if (!categoryAuthService.checkParWriteRight(categories)) {
                messages.add(Messages.message("parametrization.functions.noRights.msg"));
            }
        }

        // check profiles
        List<String> profiles = workSessionService.findProfilesForSession(sid);
        for (String profile : profiles) {
            if (!profileAccessService.isWriteRight(profile)) {
                messages.add(StringEscapeUtils.escapeHtml4(Messages.message("workSession.details.profile.noRights.msg", profile)));
                break;
            }
        }

        return messages;
    }

    void rejectChanges(int idWorkSession, String message) {
        log.info("Reject changes...");
        rejectSession(idWorkSession, message);
    }

    /**
     * On success it returns to the session list and broadcasts the change under the current user
     * name. Status and no-session errors mean the data shown is stale, so the user is warned and
     * sent back to the list. Any other exception is logged and rethrown.
     */
    private void rejectSession(int idWorkSession, String sessionMsg) {
        try {
            workSessionService.rejectWorkSession(idWorkSession, sessionMsg);
            eventBus.fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, null));

            eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
            Notification.show(Messages.message("workSession.undo.success"));
        } catch (WorkSessionInvalidStatusException | WorkSessionNoSessionException e) {
            log.error("", e);
            Notification.show(Messages.message("workSession.session.staleData"), Notification.Type.WARNING_MESSAGE);
            eventBus.fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, null));
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Reverts a single element, reloads the list so the element disappears or changes state, then
     * tells other listeners that parameters or functions changed.
     */
    void rejectOperation(WorkSessionElement element) {
        log.debug("enter rejectOperation");
        facade.revertSessionElement(element);
        listView.reloadData();
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        log.debug("leave rejectOperation");
    }

    /**
     * Looks up the version of the element visible to the current user. The tree node label joins
     * code and name, so code "A1" with name "Foo" becomes "A1 - Foo". DomainTreeAction.process
     * then navigates to that node.
     */
    private void processDomainObject(int id) {
        Optional<DomainElementDto> possibleElement = domainService.findCurrentlyVisibleElementBy(id, LoginHelper.getCurrentUserName());
        if (!possibleElement.isPresent()) {
            Notification.show(Messages.message("workSession.element.domain.noCurrent"), Notification.Type.WARNING_MESSAGE);
        } else {
            DomainElementDto element = possibleElement.get();
            String elementPath = domainService.getFullPathToElement(id, false);
            DomainTreeAction action = new DomainTreeAction(eventBus,
                    CollectionChildrenProvider.createElementTreeNode(elementPath, id, element.getCode() + " - " + element.getName(),
                    MpTreeDomain.fullTokenResolver(element.getCollectionCode(), element.getCode()), domainElementsProvider));
            action.process();
        }
    }

    /**
     * A deleted function can no longer be looked up, so it is opened by its session id and code
     * with -1 in the third argument. Otherwise the current function is looked up by code, and a
     * missing one produces a warning.
     */
    private void processFunction(WorkSessionElement element) {
        int id = element.getElementId();
        String code = element.getElementCode();

        if (MpOperation.DELETE == element.getOperation()) {
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(id, code, -1)));
            return;
        }

        FunctionDto function = perspectiveProvider.getFunction(code);
        if (function != null) {
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(id, function.getCode(), function.getId())));
        } else {
            Notification.show(Messages.message("workSession.element.function.noCurrent"), Notification.Type.WARNING_MESSAGE);
        }
    }

    /**
     * Follows the same path as processFunction. For a found parameter the element's own code is
     * passed, while processFunction passes the looked-up function's code.
     */
    private void processParameter(WorkSessionElement element) {
        int id = element.getElementId();
        String code = element.getElementCode();

        if (MpOperation.DELETE == element.getOperation()) {
            eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(id, code, -1)));
            return;
        }

        ParameterDto p = perspectiveProvider.getParameter(code);
        if (p != null) {
            eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(id, code, p.getId())));
        } else {
            Notification.show(Messages.message("workSession.element.parameter.noCurrent"), Notification.Type.WARNING_MESSAGE);
        }
    }

    private void processNoObject(boolean found) {
        if (!found) {
            Notification.show(Messages.message("workSession.details.objectNotFound"));
        }
    }

    /**
     * Publishes one session inside the progress window. The only real work happens in runProcess.
     */
    @SuppressWarnings("serial")
    class PublishProgress extends ProcessProgressWindow.AbstractProcess {
        private int sid;
        private ProcessProgressWindow window;
        private String sessionMsg;

        PublishProgress(ProcessProgressWindow window, SecurityContext sc, UI ui, int sid, String sessionMsg) {
            // AbstractProcess is an inner class of ProcessProgressWindow, so the qualified super
            // call ties this process to the given window instance.
            window.super(sc, ui);
            this.sid = sid;
            this.window = window;
            this.sessionMsg = sessionMsg;
        }

        @Override
        protected void preProcess() {
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            try {
                // The facade receives the window as a GuiChangedElementController, together with
                // the progress listener that reports publishing progress.
                facade.publishWorkSession(sid, sessionMsg, (GuiChangedElementController) window, listener);
                // Firing events and closing the window change UI state, so both are done while
                // holding the Vaadin session lock.
                VaadinSession session = UI.getCurrent().getSession();
                session.getLockInstance().lock();
                try {
                    // The change is broadcast with the marker "PUBLISH" rather than a user name.
                    eventBusGlobal.fireEvent(Event.parFunChanged("PUBLISH"));
                    window.close();
                } finally {
                    session.getLockInstance().unlock();
                }

            } catch (WorkSessionInvalidStatusException | WorkSessionNoSessionException e) {
                log.error("", e);
                closeWindow();
                Notification.show(Messages.message("workSession.session.staleData"), Notification.Type.WARNING_MESSAGE);
                eventBus.fireEvent(Event.newShowEvent(WorkSessionListPresenter.class, null));
            } catch (WorkSessionConcurrentPublishException e) {
                log.error("", e);
                closeWindow();
                Notification.show(Messages.message("workSession.session.concurrentPublish"), Notification.Type.WARNING_MESSAGE);
            } catch (RuntimeException e) {
                log.error("", e);
                closeWindow();
                Notification.show("error: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
                listView.reloadData();
            }
        }

        /**
         * Closes the window while holding the session lock, using the same locking as the success
         * path.
         */
        private void closeWindow() {
            VaadinSession session = UI.getCurrent().getSession();
            session.getLockInstance().lock();
            try {
                window.close();
            } finally {
                session.getLockInstance().unlock();
            }
        }

        @Override
        protected void postProcess() {
        }
    }

    /**
     * Shows the validation's HTML error text in a read-only rich text area that fills the info
     * dialog.
     */
    private void showErrors(RegionVersionValidationResult vres) {
        VerticalLayout layout = new VerticalLayout();
        layout.setHeight(100, Sizeable.Unit.PERCENTAGE);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        RichTextArea editedValue = new RichTextArea();
        editedValue.setHeight(100, Sizeable.Unit.PERCENTAGE);
        editedValue.setWidth(100, Sizeable.Unit.PERCENTAGE);
        editedValue.setValue(vres.getHtmlError());
        editedValue.setReadOnly(true);
        layout.addComponent(editedValue);
        layout.setExpandRatio(editedValue, 0.9f);

        InfoDialogBox.openInfo(Messages.message("workSession.publish.errorsDialog.title"), layout);
    }

    /**
     * Back navigation is possible only when the event bus reports that there is somewhere to go
     * back to.
     */
    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * Does nothing when there is no earlier screen to return to.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    boolean isMessageRequired() {
        return "true".equals(messageRequired);
    }

    /**
     * Every event type other than REBASE_NECESSARY is ignored.
     */
    @Override
    public void onEvent(Event event) {
        if (event.getType() == Event.Type.REBASE_NECESSARY) {
            listView.setEnableRebase(true);
        }
    }

    /**
     * The handler runs once the rebase lookup has finished and reads the shared toRebase field. A
     * null value means the lookup failed and the error was already shown. If rebasing is possible,
     * a 780x400 confirm dialog applies it on confirmation. Otherwise an info dialog explains the
     * result. In both cases the rebase action is disabled afterwards.
     */
    void rebase(int sid){
        ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("workSession.rebase.dialog.title"));

        SecurityContext sc = prepareContext();
        if (sc == null) {
            // security context not present and cannot be prepared
            Notification.show(Messages.message("common.authorization.problem"));
            return;
        }
        progress.setVisible(true);

        progress.withHandler(result -> {
            if (toRebase == null) {
                return;
            }
            if(toRebase.isRebasePossible()){
                ConfirmDialogBox.openConfirm(Messages.message("workSession.rebase.title"), listView.createLayout(toRebase), 780, 400,
                        confirm -> {
                            if(confirm){
                                facade.rebaseElements(toRebase);
                                listView.setEnableRebase(false);
                            }
                        }
                );
            } else {
                InfoDialogBox.openInfo(Messages.message("workSession.rebase.title"), listView.createLayout(toRebase),
                        () -> listView.setEnableRebase(false), true
                );
            }

        });
        // The process is started only after the handler is attached, so the handler is in place
        // when the process finishes.
        progress.runProgress(new RebaseProgress(progress, sc, UI.getCurrent(), sid));
    }

    /**
     * Returns every MpOperation constant in declaration order.
     */
    Collection<MpOperation> getOperations(){
        return Arrays.asList(MpOperation.values());
    }

    /**
     * Returns every MpElementType constant in declaration order.
     */
    Collection<MpElementType> getElementTypes(){
        return Arrays.asList(MpElementType.values());
    }

    /**
     * Finds the elements that need a rebase and stores them in toRebase for the completion handler
     * set up in rebase().
     */
    @SuppressWarnings("serial")
    class RebaseProgress extends ProcessProgressWindow.AbstractProcess {
        private int sid;
        private ProcessProgressWindow window;

        RebaseProgress(ProcessProgressWindow window, SecurityContext sc, UI ui, int sid) {
            window.super(sc, ui);
            this.sid = sid;
            this.window = window;
        }

        @Override
        protected void preProcess() {
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            try {
                // Assigned before the window closes, so the handler sees this lookup's result.
                toRebase = facade.findElementsToRebase(sid, listener);
                VaadinSession session = UI.getCurrent().getSession();
                session.getLockInstance().lock();
                try {
                    // Uses the same "PUBLISH" change broadcast as publishing, under the session
                    // lock.
                    eventBusGlobal.fireEvent(Event.parFunChanged("PUBLISH"));
                    window.close();
                } finally {
                    session.getLockInstance().unlock();
                }

            } catch (RuntimeException e) {
                log.error("", e);
                toRebase = null;
                VaadinSession session = UI.getCurrent().getSession();
                session.getLockInstance().lock();
                try {
                    window.close();
                    Notification.show("error: " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
                } finally {
                    session.getLockInstance().unlock();
                }
            }
        }

        @Override
        protected void postProcess() {
        }
    }
}
