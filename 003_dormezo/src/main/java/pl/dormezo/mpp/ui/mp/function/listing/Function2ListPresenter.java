/*
 * Runs the function listing screen. showView checks read rights, creates one Function2ListView on
 * first use and reuses it, mounts it, and then either applies a filter carried by the show event
 * or reloads the data. The view calls back into the package-private methods for paging and counts,
 * which go to FunctionDataProvider, and for opening details or edit screens through the event bus,
 * importing, deleting and checking rights. Lookups from function code to id bind the current work
 * session to SessionManager only for that lookup and unbind it in finally. After an import or a
 * deletion, two global events tell other listeners that functions and work-session elements
 * changed.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.function.details.FunctionDetailsPresenter;
import pl.dormezo.mpp.ui.mp.function.details.FunctionEditPresenter;
import pl.dormezo.mpp.ui.mp.function.export.ExtractFunctionToFileProcessor;
import pl.dormezo.mpp.ui.mp.function.imports.FunctionImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.FunctionFilters;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parameter.imports.ExtractImportHandler;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@SpringComponent
@UIScope
@Navigateable("/functions")
public class Function2ListPresenter implements ShowablePresenter, FunctionExporter, FilterDataProvider {

    @Autowired
    private EventBus eventBus;
    @Autowired
    private MpService mpService;
    @Autowired
    private FunctionManager functionManager;
    @Autowired
    private ParameterFilterService parameterFilterService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private CategoryAuthService categoryAuthService;
    @Autowired
    private CategoryManagementService categoryManagementService;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private UserManagementService userService;
    @Autowired
    private FunctionCacheManager functionCacheManager;
    @Autowired
    private FilterSerializator filterSerializator;
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private MppFacade mpFacade;
    @Autowired
    private WorkingSet workingSet;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private FunctionImportFacade functionImportFacade;
    @Autowired
    private FunctionDataProvider dataProvider;

    private Function2ListView view;


    @Override
    public void showView(ShowEventParameters parameters) {
        // Without any param read right the user gets a warning, and the parameters are marked as
        // forbidden navigation. The method returns before the view is created or mounted.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"),
                Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        // The view is kept for later shows, so its filters stay in place between visits unless one
        // of the branches below clears them.
        if (view == null) {
            view = new Function2ListView(this);
        }
        UIUtils.setMainContent(view);
        // Only navigation that comes from the menu starts with empty filters. Other navigations
        // keep the filters from the previous visit.
        if (fireFromMenu(parameters)) {
            view.clearFilters();
        }
        // The payload decides what is shown. A saved ParameterFilterDto restores its function
        // filter, and a CategoryDto limits the list to one tag. Anything else, null included, only
        // reloads the data with the current filters.
        Object other = parameters.getOther();
        if (other instanceof ParameterFilterDto) {
            showCodesFilters((ParameterFilterDto) other);
        } else if (other instanceof CategoryDto) {
            // From a tag's details: the functions with this tag.
            view.clearFilters();
            view.updateFilter(tagFilter((CategoryDto) other));
        } else {
            view.refreshViewData();
        }
    }

    private void showCodesFilters(ParameterFilterDto filterDto) {
        // The stored filter text is deserialized, and only its function part (getManyFunctions)
        // reaches the view.
        FunctionFilters activeFilter = filterSerializator.deserializeFun(filterDto.getFilter());
        view.updateFilter(activeFilter.getManyFunctions());
    }

    /**
     * The filter's only criterion is the tag's name among the included categories. For example, a
     * tag named "Billing" yields included categories ["Billing"].
     */
    private static ManyParamFunFilter tagFilter(CategoryDto tag) {
        ManyParamFunFilter filter = new ManyParamFunFilter();
        filter.getIncludedCategories().add(tag.getName());
        return filter;
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing this list never changes the path in the navigation tree.
        return UpdateTreeParameters.createUnchangedPath();
    }

    void showFunction(FunctionListingDto function) {
        // The function id goes into OpenElementDto twice, as the first and third arguments, with
        // the code between them.
        eventBus.fireEvent(Event.newShowEvent(FunctionDetailsPresenter.class,
            new OpenElementDto(function.getId(), function.getCode(), function.getId())));
    }

    void createNewFunction() {
        // The show event targets the edit presenter and carries no element payload.
        eventBus.fireEvent(Event.newShowEvent(FunctionEditPresenter.class));
    }

    /**
     * True only when the event names a presenter class and is flagged as coming from the menu. A
     * null presenter class gives false without checking the flag.
     */
    private boolean fireFromMenu(ShowEventParameters parameters) {
        return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
    }

    public FunctionDto getFunctionById(Integer paramId) {
        return mpService.getFunctionDefinitionFromDB(paramId);
    }

    void showImportWindow() {
        FunctionImporterProgressWindow progressWindow = new FunctionImporterProgressWindow(
            categoryManagementService,
            regionService,
            ImportResultHandlerGUI.wrap(status -> {
                // The handler runs on import completion. The list reloads first, then the same two
                // global change events as deleteFunctions are fired.
                refreshListView();
                eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
                eventBusGlobal.fireEvent(Event.newWSElementChange());
            }),
            functionImportFacade);

        UI.getCurrent().addWindow(progressWindow);
    }

    /**
     * Each code is removed from the working set and resolved to an id, and then all ids are marked
     * for deletion in one call. The notification reports the number of codes passed in.
     */
    void deleteFunctions(Collection<String> functionCodes) {
        List<Integer> functionIds = new ArrayList<>(functionCodes.size());

        for (String functionCode : functionCodes) {
            workingSet.removeFunction(functionCode);
            functionIds.add(getFunctionId(functionCode));
        }

        functionManager.markFunctionsToDelete(functionIds);

        Notification.show(Messages.message("parametrization.functions.deletedNFunctions", functionCodes.size()));
        eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    /**
     * The work session, fetched with false, stays bound only while the perspective provider
     * resolves the code. The finally block unbinds it even if the lookup throws, so the binding is
     * not left in place. Each call binds and unbinds on its own.
     */
    private Integer getFunctionId(String functionCode) {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            return perspectiveProvider.getFunction(functionCode).getId();
        } finally {
            SessionManager.unbind();
        }
    }

    private void refreshListView() {
        view.refreshViewData();
    }

    CategoryManagementService getCategoryManagementService() {
        return categoryManagementService;
    }

    public RegionService getRegionService() {
        return regionService;
    }

    /**
     * Codes are resolved one by one, each with its own session bind. The tags of all resulting ids
     * are then gathered and checked together in one write-right check.
     */
    boolean hasRightsFor(Collection<String> selectedFunctionCodes) {
        List<Integer> ids = new ArrayList<>(selectedFunctionCodes.size());
        for (String functionCode : selectedFunctionCodes) {
            ids.add(getFunctionId(functionCode));
        }
        List<CategoryDto> tags = categoryManagementService.findCategoriesByFunctionsIds(ids);
        return categoryAuthService.checkParWriteRight(tags);
    }

    boolean functionsWithRegion(List<Integer> selectedCheckBoxIds) {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            // This uses the same bind and unbind around the call as getFunctionId. It returns
            // whatever the function manager reports for the given ids.
            return functionManager.isAnyFunctionWithRegionAssign(selectedCheckBoxIds);
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Each call builds a new processor over the given ids, backed by the function cache.
     */
    ReportToFileProcessor getExtractProcessor(List<Integer> selectedIds) {
        return new ExtractFunctionToFileProcessor(selectedIds, functionCacheManager);
    }

    @Override
    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public boolean isNavigateBackPossible() {
        return eventBus.isBackNavigation();
    }

    /**
     * This does nothing when the event bus reports that back navigation is not possible.
     */
    public void processBack() {
        if (isNavigateBackPossible()) {
            eventBus.fireBack();
        }
    }

    ExtractImportHandler getExtractImportHandler() {
        // Each call builds a new handler that points at this presenter class.
        return new ExtractImportHandler(eventBus, filterSerializator, Function2ListPresenter.class, true);
    }

    public WorkSessionService getWorkSessionService() {
        return workSessionService;
    }

    MppFacade getMppFacade() {
        return mpFacade;
    }

    /**
     * Only the function codes of the working set are checked, so other kinds of elements in it do
     * not count.
     */
    boolean noElementsSelected() {
        return workingSet.getFunctionCodes().isEmpty();
    }

    boolean hasRightsForTags(Set<CategoryDto> tags) {
        return categoryAuthService.checkParWriteRight(tags);
    }

    WorkingSet getWorkingSet() {
        return workingSet;
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    @Override
    public Collection<String> getUsers() {
        return userService.getUsersToFilter();
    }

    @Override
    public Set<String> getVersions() {
        // The choices for the version filter are the region codes that RegionService returns for
        // the current user.
        return regionService.getMyRegionsCodes();
    }

    @Override
    public Collection<CategoryDto> getTags() {
        return categoryManagementService.getAllActiveCategories();
    }

    /**
     * Grid paging is passed straight to FunctionDataProvider, with the sort orders and filters
     * unchanged.
     */
    Collection<FunctionListingDto> fetch(int offset, int limit, List<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
        return dataProvider.fetch(offset, limit, sortOrders, filters);
    }

    Integer countAllEntries(Collection<PropertyFilterable<?>> filters) {
        return dataProvider.count(filters);
    }

    CategoryDto getTag(String name) {
        return categoryManagementService.getByName(name);
    }

    public MpService getMpService() {
        return mpService;
    }
}
