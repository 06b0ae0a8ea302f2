/*
 * Drives the parameter listing screen at /parameters, with one instance per UI. showView checks
 * read rights, creates the ParameterView once, shows it and refreshes it. It then applies any
 * payload that came with the navigation: a serialized filter, a notification or a tag. The view
 * calls back in for paging, filter choices, rights checks, imports, exports and deletion.
 * Selection is kept in the shared WorkingSet, which the exports read and deleteParameters updates.
 * Parameter changes are announced on the global event bus, while opening details goes through the
 * UI event bus.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.ParameterManager;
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
import pl.dormezo.mpp.ui.mp.parameter.details.ParameterDetailsPresenter;
import pl.dormezo.mpp.ui.mp.parameter.export.ExtractParametersToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parameter.filter.ParameterFilters;
import pl.dormezo.mpp.ui.mp.parameter.imports.ExtractImportHandler;
import pl.dormezo.mpp.ui.mp.parameter.imports.ParameterImporterProgressWindow;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;
import pl.dormezo.mpp.util.ui.model.NotificationDto;

/**
 * Lista parametrów
 */
@SpringComponent
@UIScope
@Navigateable("/parameters")
public class ParameterPresenter implements ShowablePresenter, FilterDataProvider {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ParameterPresenter.class);
	
	@Autowired	
	private MpService mpService;
	
	@Autowired
	private ParameterFilterService parameterFilterService;
	
	@Autowired
	private FilterSerializator filterSerializator;
	
	@Autowired
	private EventBus eventBus;
	
	@Autowired
	private RegionService regionService;
	
	@Autowired
	private ParameterManager parameterManager;

	@Autowired
	private ParameterExcelImportService excelImportService;

	@Autowired
	private CategoryManagementService categoryManagementService;

	@Autowired
	private CategoryAuthService categoryAuthService;

	@Autowired
	private WorkSessionService workSessionService;

	@Autowired
	private UserManagementService userService;

	@Autowired
	private EventBusGlobal eventBusGlobal;

	@Autowired
	private MppFacade mppFacade;

	@Autowired
	private WorkingSet workingSet;

	@Autowired
	private PerspectiveProvider perspectiveProvider;

	@Autowired
	private ParameterImportFacade parameterImportFacade;

	@Autowired
	private ParameterDataProvider dataProvider;
	
	/**
	 * Created on the first allowed showView and reused for every later show.
	 */
	private ParameterView view;

	@Override
	public void showView(ShowEventParameters parameters) {
		// Without any parameter read right, the user gets a warning and the navigation is flagged
		// as forbidden; no view is created or shown.
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			com.vaadin.ui.Notification.show(Messages.message("authentication.login.accessDenied"),
					com.vaadin.ui.Notification.Type.WARNING_MESSAGE);
			parameters.setNavigationForbiden(true);
			return;
		}
		if (view == null) {
			view = new ParameterView(this);
		}
		UIUtils.setMainContent(view);
		// Filters are reset only when the show was fired from the menu and carries a presenter
		// class; any other show keeps the current filters.
		if (isFiredFromMenu(parameters)) {
			view.clearFilters();
		}
		// The data is refreshed before the payload is resolved, so a tag or filter payload updates
		// the filters of a view that is already shown.
		view.refreshData();
		resolveExtraData(parameters.getOther());
	}

	private boolean isFiredFromMenu(ShowEventParameters parameters) {
		return parameters.getPresenterClass() != null && parameters.isFireFromMenu();
	}

	/**
	 * Payloads of any other type, and null, are ignored, so the view stays as refreshed.
	 */
	private void resolveExtraData(Object other) {
		if (other instanceof ParameterFilterDto) {
			showParameterFiltered((ParameterFilterDto) other);
		} else if (other instanceof NotificationDto) {
			showNotification((NotificationDto) other);
		} else if (other instanceof CategoryDto) {
			// From a tag's details: the parameters with this tag.
			ManyParamFunFilter tagFilter = new ManyParamFunFilter();
			tagFilter.getIncludedCategories().add(((CategoryDto) other).getName());
			view.clearFilters();
			view.updateFilter(tagFilter);
		}
	}

	void addNewParam() {
		LOGGER.debug("Adding new parameter");
		// The (Object) cast fixes which newShowEvent signature receives the null payload.
		eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, (Object) null));
	}

	private void showParameterFiltered(ParameterFilterDto filterDto) {
		ParameterFilters activeFilter = filterSerializator.deserializeParam(filterDto.getFilter());
		// A filter naming a single parameter opens that parameter's details instead of the list,
		// after removing the last history entry. Otherwise only the multi-parameter part of the
		// filter is applied to the list.
		if (activeFilter.getSingleParameter() != null) {
			eventBus.removeLastHistory();
			eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, filterDto));
		} else {
			view.updateFilter(activeFilter.getManyParameters());
		}
	}
	
	private void showNotification(NotificationDto notification) {
		com.vaadin.ui.Notification.show(notification.getCaption(), notification.getType());
	}

	@Override
	public Collection<String> getUsers() {
		return userService.getUsersToFilter();
	}

	@Override
	public Set<String> getVersions() {
		return regionService.getMyRegionsCodes();
	}

	@Override
	public Collection<CategoryDto> getTags() {
		return categoryManagementService.getAllActiveCategories();
	}

	@Override
	public FilterSerializator getFilterSerializator() {
		return filterSerializator;
	}

	public MpService getMpService() {
		return mpService;
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		return UpdateTreeParameters.createUnchangedPath();
	}

	void showImportWindow() {
		// The result callback ignores the status. Whenever it is called, it refreshes the list and
		// fires, on the global bus, parFunChanged for the current user and a work-session element
		// change.
		ParameterImporterProgressWindow importProgress = new ParameterImporterProgressWindow(parameterImportFacade,
				excelImportService, ImportResultHandlerGUI.wrap(status -> {
					refreshListView();
					eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
					eventBusGlobal.fireEvent(Event.newWSElementChange());
				}));
		UI.getCurrent().addWindow(importProgress);
	}

	void deleteParameters(Collection<String> selectedCodes) {
		LOGGER.debug("enter deleteParameters: {}", selectedCodes);
		// howMany counts every code in the input, duplicates included.
		int howMany = 0;
		for (String parameterCode : selectedCodes) {
			howMany++;
			// Each code is resolved to an id inside a bound work session, marked for deletion and
			// removed from the working set. If a lookup throws, the codes already handled stay
			// marked, and the events and message below are skipped.
			parameterManager.markParameterToDelete(getParameterId(parameterCode));
			workingSet.removeParameter(parameterCode);
		}
		// The events fire once after the loop, even for an empty selection; in that case the
		// message reports 0.
		eventBusGlobal.fireEvent(Event.parFunChanged(LoginHelper.getCurrentUserName()));
		eventBusGlobal.fireEvent(Event.newWSElementChange());
		String msg = Messages.message("parametrization.parameters.deletedNParameters", howMany);
		com.vaadin.ui.Notification.show(msg);
	}

	private Integer getParameterId(String parameterCode) {
		try {
			// The finally block unbinds the session even when the lookup throws, so a failed call
			// leaves no binding behind.
			SessionManager.bind(workSessionService.getWorkSession(false));
			return perspectiveProvider.getParameter(parameterCode).getId();
		} finally {
			SessionManager.unbind();
		}
	}

	ExcelParameterToFileProcessor getExcelParameterToFileProcessor() {
		// Exports the ids held by the working set, not the rows on the current page.
		return new ExcelParameterToFileProcessor(workingSet.getParameterIds(), mpService);
	}

	private void refreshListView() {
		view.refreshData();
	}

	public boolean isNavigateBackPossible() {
		return eventBus.isBackNavigation();
	}

	public void processBack() {
		if (isNavigateBackPossible()) {
			eventBus.fireBack();
		}
	}

	public RegionService getRegionService() {
		return regionService;
	}

	boolean hasRightsForCategoriesFor(List<Integer> selectedIds) {
		List<CategoryDto> categories = categoryManagementService.findCategoriesByParametersIds(selectedIds);
		return categoryAuthService.checkParWriteRight(categories);
	}
	
	boolean hasRightsForTags(Collection<CategoryDto> tags) {
		return categoryAuthService.checkParWriteRight(tags);
	}

	public boolean isWriteAccess() {
		// The cast selects the checkParWriteRight overload that takes a List. With null, no
		// specific categories are passed, and the answer is left to the service.
		return categoryAuthService.checkParWriteRight((List<CategoryDto>) null);
	}

	boolean parametersWithRegion(List<Integer> selectedCheckBoxIds) {
		try {
			// Uses the same bind-then-unbind pattern as getParameterId, so the region check runs
			// inside the work session.
			SessionManager.bind(workSessionService.getWorkSession(false));
			return parameterManager.isAnyParameterWithRegionAssign(selectedCheckBoxIds);
		} finally {
			SessionManager.unbind();
		}
	}

	ReportToFileProcessor getExcelExtractParameterToFileProcessor() {
		return new ExtractParametersToFileProcessor(workingSet.getParameterIds(), parameterManager, mpService);
	}
	
	ExtractImportHandler getExtractImportHandler() {
		return new ExtractImportHandler(eventBus, filterSerializator, ParameterPresenter.class, false);
	}

	public List<String> getLevels() {
		return mpService.getInputLevels();
	}

	public WorkSessionService getWorkSessionService() {
		return workSessionService;
	}

	CategoryManagementService getCategoryManagementService() {
		return categoryManagementService;
	}

	MppFacade getMppFacade() {
		return mppFacade;
	}
	
	public ParameterManager getParameterManager() {
		return parameterManager;
	}

	void showParameter(ParameterListingDto selectedItem) {
		// The listing id is passed twice, as the first and third OpenElementDto arguments, with
		// the code between them.
		eventBus.fireEvent(Event.newShowEvent(ParameterDetailsPresenter.class, new OpenElementDto(selectedItem.getId(),
				selectedItem.getCode(), selectedItem.getId())));
	}

	WorkingSet getWorkingSet() {
		return workingSet;
	}

	public ParameterFilterService getParameterFilterService() {
		return parameterFilterService;
	}
	
	boolean noElementsSelected() {
		// The selection is read from the working set, not from the view.
		return workingSet.getParameterCodes().isEmpty();
	}
	
	CategoryDto getTag(String code) {
		return categoryManagementService.getByName(code);
	}

	Collection<ParameterListingDto> fetch(int offset, int limit, List<QuerySortOrder> sortOrders,
										  Collection<PropertyFilterable<?>> filters) {
		// Paging passes straight through to ParameterDataProvider with the view's filters and sort
		// orders; countAllEntries passes only the filters.
		return dataProvider.fetch(offset, limit, sortOrders, filters);
	}

	Integer countAllEntries(Collection<PropertyFilterable<?>> filters) {
		return dataProvider.count(filters);
	}
}
