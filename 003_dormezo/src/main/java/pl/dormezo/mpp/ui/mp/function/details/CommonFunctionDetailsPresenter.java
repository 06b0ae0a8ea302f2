/*
 * A UI-scoped Spring presenter behind the function details view that turns view actions into
 * navigation events, service calls and notifications. Navigation works by firing show events on
 * the per-UI EventBus, such as opening the edit presenter, the details of a renamed or cloned
 * function, the list after a delete, or global search. Changes other sessions should see go out on
 * EventBusGlobal. Work-session calls bind a WorkSession to SessionManager and unbind it in a
 * finally block. The tester text is shared through TESTER_UPDATE events, which the presenter fires
 * and also receives once init has registered it. Methods that read view need it assigned first,
 * and only onEvent checks it for null.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.annotation.Secured;
import org.vaadin.aceeditor.AceTheme;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUserPreference;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.search.global.OpenGlobalSearchDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.function.TestInvoker;
import pl.dormezo.mpp.mp.service.function.TestResult;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.RhinoSuggestion;
import pl.dormezo.mpp.mp.service.function.rhino.suggester.Suggester;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.listing.Function2ListPresenter;
import pl.dormezo.mpp.ui.mp.parameter.ParFunCloneService;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.mp.parametrization.rights.CategoryService;
import pl.dormezo.mpp.ui.mp.util.ExistenceStatus;
import pl.dormezo.mpp.ui.mp.util.GetsExistingGroupElement;
import pl.dormezo.mpp.ui.region.selection.RegionAttachDetach;
import pl.dormezo.mpp.ui.search.global.GlobalSearchPresenter;
import pl.dormezo.mpp.ui.search.global.util.GlobalSearchUtil;
import pl.dormezo.mpp.ui.worksession.elements.history.HistoryDataProvider;

@SpringComponent
@UIScope
public class CommonFunctionDetailsPresenter implements FunctionSaveThemePresenter, GetsExistingGroupElement, FunctionExporter,
        RegionAttachDetach.RegionDetachAction, SuggestionProvider, EventListener, ParFunCloneService {
    private static final Logger logger = LoggerFactory.getLogger(CommonFunctionDetailsPresenter.class);

    @Autowired
    protected UserManagementService userManagementService;

    @Autowired
    EventBus eventBus;

    protected AbstractFunctionView view;

    @Autowired
    protected FunctionManager functionManager;

    @Autowired
    protected PerspectiveProvider perspectiveProvider;

    @Autowired
    protected WorkSessionService workSessionService;

    @Autowired
    protected GetsExistingGroupElement.GetsExistingFunction getsExistingFunction;

    @Autowired
    protected MpService mpService;

    @Autowired
    protected MppFacade mppFacade;

    @Autowired
    protected RegionService regionService;

    @Autowired
    protected EventBusGlobal eventBusGlobal;

    @Autowired
    protected Suggester suggester;

    @Autowired
    protected WorkingSet workingSet;

    @Autowired
    protected FilterSerializator filterSerializator;

    @Autowired
    private ParameterFilterService parameterFilterService;

    @Autowired
    private HistoryDataProvider historyDataProvider;

    @Autowired
    protected CategoryService categoryService;

    /**
     * Falls back to true when the property is absent from the configuration.
     */
    @Value("${mpp.groovy.enabled:true}")
    private Boolean groovyEnabled;

    protected boolean archive;

    OpenElementDto openElementDto;

    /**
     * Holds the latest tester text, written both by setTesterValue and by TESTER_UPDATE events
     * arriving in onEvent.
     */
    private String testerValue;

    /**
     * Maps each function type to the invoker that runs test bodies of that type, filled by
     * setTesterInvokers during injection.
     */
    private Map<FunctionType, TestInvoker> testInvokers;

    /**
     * Spring injects every TestInvoker bean, and each is keyed by the type it reports. If two
     * report the same type, the later one in the list replaces the earlier. A type with no invoker
     * gets no entry, so invokeTest needs one registered for the type it is given.
     */
    @Autowired
    public void setTestInvokers(List<TestInvoker> invokers) {
        this.testInvokers = new EnumMap<>(FunctionType.class);
        for (TestInvoker invoker : invokers) {
            this.testInvokers.put(invoker.getType(), invoker);
        }
    }

    @PostConstruct
    void init(){
        // Registration lets onEvent receive TESTER_UPDATE events from this UI's bus.
        eventBus.register(this);
    }

    /**
     * Spring Security allows this only for callers holding PAR_W, while fetchFromHistory fires the
     * same show event without that check.
     */
    @Secured("PAR_W")
    void editFunction(final FunctionDto f) {
        logger.debug("editFunction, fid={}, code={}", f.getId(), f.getCode());
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class, f));
    }

    void fetchFromHistory(final FunctionDto f) {
        logger.debug("fetchFromHistory, fid={}, code={}", f.getId(), f.getCode());
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class, f));
    }

    @Override
    public void saveThemePreference(AceTheme aceTheme) {
        // Enum identity comparison skips the view refresh and the preference write when the chosen
        // theme is already active.
        if (view.getLastTheme() != aceTheme) {
            view.refreshTheme(aceTheme);
            // The theme is stored by constant name under RHINO_EDITOR_THEME, the same key
            // getUserThemePreference reads back.
            SystemUser user = userManagementService.modifyOrCreateSystemUserPreference(
                    UserRoleChecker.currentUser().getUsername(),
                    "RHINO_EDITOR_THEME",
                    aceTheme.name()
            );
            // Refreshes the in-memory current user, so later getPreference calls see the new theme
            // without logging in again.
            UserRoleChecker.currentUser().refresh(user, userManagementService.getUserCacheEntry(user.getLogin()));
        }
    }

    TestResult invokeTest(String body, FunctionType type) {
        TestInvoker invoker = testInvokers.get(type);
        return invoker.invoke(body);
    }

    AceTheme getUserThemePreference() {
        SystemUserPreference preference = UserRoleChecker.currentUser().getPreference("RHINO_EDITOR_THEME");
        if (preference != null) {
            // The stored string must be an AceTheme constant name, otherwise valueOf throws
            // IllegalArgumentException.
            return AceTheme.valueOf(preference.getValue());
        } else {
            return EditorHelper.DEFAULT_ACE_THEME;
        }
    }

    /**
     * Marks the function for deletion and returns the UI to the function list. It then signals the
     * work-session change, drops the function from the working set by code, shows a confirmation
     * and announces the change to all users under the current user's name.
     */
    public void remove(FunctionDto function) {
        functionManager.markFunctionToDelete(function.getId());
        eventBus.fireEvent(Event.newShowEvent(Function2ListPresenter.class));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
        workingSet.removeFunction(function.getCode());
        Notification.show(Messages.message("parametrization.functions.deletedOneFunction", function.getCode()));
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
    }

    HistoryDataProvider getHistoryDataProvider() {
        return historyDataProvider;
    }

    Collection<PropertyFilterable<?>> getHistoryFilters(String code) {
        // Two equality filters limit history to entries whose code matches and whose type is
        // FUNCTION.
        Collection<PropertyFilterable<?>> filters = new ArrayList<>(2);
        filters.add(new EqualPropertyFilter<>("code", code));
        filters.add(new EqualPropertyFilter<>("type", MpElementType.FUNCTION.name()));
        return filters;
    }

    void changeName(FunctionDto functionDto, String newValue) {
        logger.debug("changeName called oldName={}, newName={}", functionDto.getName(), newValue);
        try {
            // The rename runs inside a work session that is bound to SessionManager, with a group
            // opened for the duration of the changes.
            WorkSession session = workSessionService.getWorkSession(true);
            SessionManager.bind(session);
            SessionManager.openGroup();
            functionManager.changeName(functionDto.getId(), newValue);
            // Pins are renamed from the DTO's name to the new value, so the DTO passed in must
            // still carry the old name.
            parameterFilterService.updateParametrizationPinName(functionDto.getName(), newValue);
            // The function is looked up again by its new name to get the id and code used to
            // reopen its details.
            FunctionDto newFunctionDto = perspectiveProvider.getFunction(newValue);
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(newFunctionDto.getId(), newFunctionDto.getCode(), newFunctionDto.getId())));
            Notification.show(Messages.message("parametrization.functions.nameChanged"));
            eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        } catch (Exception e) {
            logger.error("", e);
            Notification.show(Messages.message("parametrization.functions.nameChange.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
        } finally {
            // Closing the group, signalling the work-session change and unbinding run on both
            // success and failure, in that order.
            SessionManager.closeGroup();
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            SessionManager.unbind();
        }
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    @Override
    public ExistenceStatus getStatus(String code) {
        return getsExistingFunction.getStatus(code);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public boolean isArchive() {
        return archive;
    }

    int getActiveId(){
        // Needs openElementDto to be set, since the value is read from it without a null check.
        return openElementDto.getActiveElementId();
    }

    public FunctionDto getFunctionById(final Integer paramId) {
        return mpService.getFunctionDefinitionFromDB(paramId);
    }

    public boolean isWriteAccess(final List<CategoryDto> categories) {
        return categoryService.isWriteAccess(categories);
    }

    private MppFacade getMppFacade() {
        return mppFacade;
    }

    boolean hasRightsFor(final List<Integer> ids) {
        return categoryService.hasWriteAccessForFunctions(ids);
    }

    boolean functionsWithRegion(List<Integer> selectedCheckBoxIds) {
        try {
            // The region check runs with the work session bound and unbinds it in finally, even if
            // the query throws.
            SessionManager.bind(workSessionService.getWorkSession(false));
            return functionManager.isAnyFunctionWithRegionAssign(selectedCheckBoxIds);
        } finally {
            SessionManager.unbind();
        }
    }

    public RegionService getRegionService() {
        return regionService;
    }

    @Override
    public void runRegionDetach(Integer id, final ProcessProgressListener listener) {
        getMppFacade().detachRegionFromFunction(id, listener);
    }

    @Override
    public List<RhinoSuggestion> getSuggestions(String filter, String modifiedCode, String code) {
        return suggester.getSuggestions(filter, modifiedCode, code);
    }

    List<CategoryDto> getActiveCategories() {
        return categoryService.getActiveCategories();
    }

    String getTesterValue() {
        return testerValue;
    }

    /**
     * The new value goes out as a TESTER_UPDATE event; onEvent handles that type by storing the
     * value again and telling the view to update the tester.
     */
    void setTesterValue(String testerValue) {
        this.testerValue = testerValue;
        this.eventBus.fireEvent(Event.testerUpdate(testerValue));
    }

    @Override
    public void onEvent(Event event) {
        // Other event types are ignored, and the view refresh is skipped while no view is
        // attached.
        if (event.getType() == Event.Type.TESTER_UPDATE) {
            testerValue = (String) event.getParameter();
            if (view != null) {
                view.updateTester();
            }
        }
    }

    @Override
    public boolean isDuplicate(String newCode) {
        return functionManager.isDuplicate(newCode);
    }

    @Override
    public void saveClone(Trackable element, ProcessProgressListener listener) {
        // The clone is saved as a function and the returned id is used to open it. The
        // work-session change and the show event are fired inside UIToolKit.repaint. The new id
        // serves as both the element id and the active id in OpenElementDto.
        int newId = functionManager.createOrUpdateFunction((FunctionDto) element);
        UIToolKit.repaint(() -> {
            eventBusGlobal.fireEvent(Event.newWSElementChange());
            eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class, new OpenElementDto(newId, element.getCode(), newId)));
        });
    }

    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    Boolean isGroovyEnabled() {
        return groovyEnabled;
    }

    void findUsages() {
        eventBus.fireEvent(Event.newShowEvent(GlobalSearchPresenter.class,
                new OpenGlobalSearchDto(createGlobalSearchDto())));
    }

    private GlobalSearchDto createGlobalSearchDto() {
        // The search is a like-search on the code of the function bound to the view, across the
        // basic set of global search categories.
        return new GlobalSearchDto.Builder()
                .searchPhrase(view.getBoundedFunction().getCode())
                .likeSearch(true)
                .categoriesConfiguration(GlobalSearchUtil.getBasicGlobalSearchConfiguration())
                .build();
    }
}
