/*
 * Spring presenter with one instance per UI that supplies the superpack export screen with filter
 * data. Each showView reloads operator names, the user's region codes, active categories, input
 * levels and sorted profile codes into fields, then builds a new SuperpackExportView around this
 * presenter and sets it as the main content. The getters hand out these cached collections, so
 * they hold null until the first showView and reflect the state of the latest one. Work session
 * status and the export and region services are read live instead.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.filter.data.ParameterFilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

/**
 * SUPERPACK presenter.
 */
@SpringComponent
@UIScope
@Navigateable("/superpackExp")
public class SuperpackExportPresenter implements ShowablePresenter, ParameterFilterDataProvider {

	@Autowired
	private FilterSerializator filterSerializator;

	@Autowired
	private UserManagementService userService;

	@Autowired
	private CategoryManagementService categoryManagementService;

	@Autowired
	private DomainProfileService profileService;

	@Autowired
	private WorkSessionService workSessionService;

	@Autowired
	@Qualifier("guiExportServiceProvider")
	private ExportServiceProvider exportServiceProvider;

	private SuperpackExportView view;

	/**
	 * Filled only by initData; the region codes in myVersions are what getVersions reports as
	 * versions.
	 */
	private List<String> operators;
	private Set<String> myVersions;
	private List<CategoryDto> allCategories;
	private List<String> levels;
	private List<String> allProfiles;

	@Override
	public void showView(ShowEventParameters parameters) {
		// Data is loaded before the view is built, so anything the new view asks of this presenter
		// already reflects this showing.
		initData();
		view = new SuperpackExportView(this);
		UIUtils.setMainContent(view);
	}

	private void initData() {
		operators = userService.getUsersToFilter();
		myVersions = exportServiceProvider.getRegionService().getMyRegionsCodes();
		allCategories = categoryManagementService.getAllActiveCategories();
		levels = exportServiceProvider.getMpService().getInputLevels();
		initAllProfiles();
	}

	private void initAllProfiles() {
		final List<DomainProfileDto> allProfilesTmp = profileService.getAll();
		// The list is reused and cleared, not replaced, so a reference obtained earlier from
		// getAllProfiles sees the refreshed codes.
		if (allProfiles == null) {
			allProfiles = new ArrayList<>();
		} else {
			allProfiles.clear();
		}
		for (DomainProfileDto profileDto : allProfilesTmp) {
			allProfiles.add(profileDto.getCode());
		}
		// Codes are sorted alphabetically, e.g. B, A becomes A, B; duplicates are kept.
		Collections.sort(allProfiles);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// No tree update is requested when this view is shown.
		return null;
	}

	@Override
	public Collection<String> getUsers() {
		return operators;
	}

	@Override
	public Set<String> getVersions() {
		return myVersions;
	}

	@Override
	public Collection<CategoryDto> getTags() {
		return allCategories;
	}

	@Override
	public FilterSerializator getFilterSerializator() {
		return filterSerializator;
	}

	void setCurrentFunction(boolean currentFunction) {
	}

	@Override
	public List<String> getLevels() {
		return this.levels;
	}

	List<String> getAllProfiles() {
		return allProfiles;
	}

	/**
	 * Returns active work session status.
	 *
	 * @return true - there is an active work session
	 */
	boolean isSessionActive() {
		// Only a non-null result counts as an active session.
		return workSessionService.getWorkSession(false) != null;
	}

	ExportServiceProvider getExportService() {
		return exportServiceProvider;
	}

	public RegionService getRegionService() {
		// Goes to the same provider whose region service supplied the region codes in initData.
		return exportServiceProvider.getRegionService();
	}
}
