/*
 * A UI-scoped presenter for the category list, reachable at "/tags", that keeps one
 * CategoryListView per UI and reuses it between show events. It checks parameter read rights
 * before showing the list, exporting or opening details. It forwards user actions: new categories
 * and details go to CategoryDetailsPresenter as show events on the event bus, and import and
 * export run through progress windows. The list's data comes fresh from the category service each
 * time the grid asks for a provider.
 */
package pl.dormezo.mpp.ui.category;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

import pl.dormezo.mpp.imports.category.CategoryImportFacade;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.category.export.CategoryExporter;
import pl.dormezo.mpp.ui.category.export.CategoryExporterProgressWindow;
import pl.dormezo.mpp.ui.category.imports.CategoryImporterProgressWindow;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

@SpringComponent
@UIScope
@Navigateable("/tags")
public class CategoryListPresenter implements ShowablePresenter, CategoryExporter {
	private static final Logger log = LoggerFactory.getLogger(CategoryListPresenter.class);
	/**
	 * Resolved once at class initialization rather than on each denied request.
	 */
	private final static String ACCESS_DENIED_MESSAGE = Messages.message("authentication.login.accessDenied");

	private final CategoryManagementService categoryService;
	private final CategoryImportFacade categoryImportFacade;
	private final EventBus eventBus;

	/**
	 * Stays null until the first successful showView; refreshListView and the import callback
	 * assume it has been set.
	 */
	private CategoryListView view;

	@Autowired
	public CategoryListPresenter(CategoryManagementService categoryService, CategoryImportFacade categoryImportFacade, EventBus eventBus) {
		this.categoryService = categoryService;
		this.categoryImportFacade = categoryImportFacade;
		this.eventBus = eventBus;
	}

	@Override
	public void showView(final ShowEventParameters parameters) {
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
			// Flags the show event as refused so the caller does not complete the navigation.
			parameters.setNavigationForbiden(true);
			return;
		}

		// A new view is created for a menu open or when there is no view yet. Other show events
		// reuse the existing view in this UI.
		if (parameters.isFireFromMenu() || view == null) {
			view = new CategoryListView(this);
		} else {
			view.refresh();
		}
		UIUtils.setMainContent(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
		// Showing the list never changes the navigation tree's path.
		return UpdateTreeParameters.createUnchangedPath();
	}

	private void refreshListView() {
		view.refresh();
	}

	@Override
	public CategoryDto getCategoryById(Integer id) {
		return categoryService.getById(id);
	}

	@Secured("PAR_W")
	void addNewCategory() {
		// Sends an empty CategoryDto to the details presenter for a new category to be entered.
		eventBus.fireEvent(Event.newShowEvent(CategoryDetailsPresenter.class, new CategoryDto()));
	}

	@Secured("PAR_W")
	void importCategories() {
		CategoryImporterProgressWindow progressWindow = new CategoryImporterProgressWindow(categoryImportFacade,
				ImportResultHandlerGUI.wrap(status -> refreshListView()));
		UI.getCurrent().addWindow(progressWindow);
	}

	void exportCategories() {
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
			return;
		}

		CategoryExporterProgressWindow progressWindow = new CategoryExporterProgressWindow(categoryService);
		// Export needs only read rights; a failure thrown while starting is logged and reported as
		// an export error notice.
		try {
			progressWindow.start();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("common.error"), Messages.message("parametrization.tags.export.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	ListDataProvider<CategoryDto> getCategoryDataProvider() {
		// A new provider wraps a fresh service query on every call; CategoryListGrid.refresh
		// depends on this to pick up changes.
		return new ListDataProvider<>(categoryService.getAllActiveCategories());
	}

	void showCategoryDetails(final CategoryDto category) {
		// Repeated here because row clicks in the grid reach this method without any rights check
		// of their own.
		if (!UserRoleChecker.hasAnyParamReadRight()) {
			Notification.show(ACCESS_DENIED_MESSAGE, Notification.Type.WARNING_MESSAGE);
			return;
		}

		eventBus.fireEvent(Event.newShowEvent(CategoryDetailsPresenter.class, category));
	}
}
