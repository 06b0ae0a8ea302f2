/*
 * Builds a two-grid panel where selecting a region in the left grid loads that region's version
 * schedule into the right grid. Both grids read from ListDataProviders whose item collections are
 * cleared and refilled in place. Every schedule reload goes through refreshSchedule, which also
 * stores the first schedule entry in versionToOmmit. The selected region id and versionToOmmit are
 * shared state read by the Add button, which opens RegionVersionScheduleAddWindow and reloads the
 * schedule when the dialog reports a save. Row buttons delete a schedule entry or run extension
 * actions through the presenter.
 */
package pl.dormezo.mpp.ui.region.scheduler;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.extension.ScheduleExtensionComponentProvider;
import pl.dormezo.mpp.ui.extension.component.button.ExtensionButtonDetails;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class RegionScheduleView extends AbstractPanelView {

	private static final long serialVersionUID = -406324024485997689L;

	/**
	 * Supplies region and schedule data and carries out the deletes, resets and extension actions
	 * triggered from this view; it is transient, so it is not serialized with the view.
	 */
	private transient RegionSchedulePresenter presenter;

	private VerticalLayout mainLayout;
	private ListDataProvider<RegionDto> regionDataProvider;
	private Button add;
	private ListDataProvider<RegionVersionScheduleDto> scheduleDataProvider;
	/**
	 * Id of the region selected in the left grid, or null when nothing is selected; only the
	 * region grid's selection listener sets it.
	 */
	private Integer regionId;
	/**
	 * First entry of the loaded schedule, or null when the schedule is empty. The Add button
	 * leaves its region version out of the offered list and uses its validFrom as the earliest
	 * allowed date.
	 */
	private transient RegionVersionScheduleDto versionToOmmit;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	RegionScheduleView(RegionSchedulePresenter presenter) {
		super(Messages.message("treeMenu.region.schedule"));
		this.presenter = presenter;
		setSizeFull();
		initLayout();
		addComponent(mainLayout);
	}

	public void refresh() {
		// getItems returns the provider's backing collection, so clearing it, refilling it and
		// calling refreshAll updates the grid without replacing the provider.
		regionDataProvider.getItems().clear();
		regionDataProvider.getItems().addAll(presenter.getRegions());
		regionDataProvider.refreshAll();
		refreshSchedule(regionId);
	}

	private void refreshSchedule(Integer regionId) {
		// The schedule provider exists only after addRegionScheduleGrid has run, so calls made
		// before that do nothing.
		if (scheduleDataProvider == null) {
			return;
		}
		scheduleDataProvider.getItems().clear();
		List<RegionVersionScheduleDto> scheduledVersion = new ArrayList<>();
		// With no region selected the list stays empty, which empties the grid and resets
		// versionToOmmit to null.
		if (regionId != null) {
			scheduledVersion = presenter.getRegionSchedule(regionId);
		}
		if (!scheduledVersion.isEmpty()) {
			// Example: if the presenter returns entries A, B and C, A becomes versionToOmmit, so
			// the order of that list decides which version the Add dialog hides.
			versionToOmmit = scheduledVersion.get(0);
		} else {
			versionToOmmit = null;
		}
		scheduleDataProvider.getItems().addAll(scheduledVersion);
		scheduleDataProvider.refreshAll();
	}

	/**
	 * Method responsible for initialization layout.
	 */
	private void initLayout() {
		setWidth(100, Unit.PERCENTAGE);
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		// addButtons must run before addRegionGrid because the region selection listener enables
		// or disables the add field it creates. The region grid is added first so that it sits to
		// the left of the schedule grid.
		addButtons();
		HorizontalLayout tablesLayout = createTableLayout();
		addRegionGrid(tablesLayout);
		addRegionScheduleGrid(tablesLayout);
		mainLayout.addComponent(tablesLayout);
		mainLayout.setExpandRatio(tablesLayout, 1);
	}

	private void addRegionScheduleGrid(HorizontalLayout tableLayout) {
		Grid<RegionVersionScheduleDto> grid = new Grid<>();
		grid.setSizeFull();
		grid.addStyleNames("hyperon-grid", "schedule-grid");
		scheduleDataProvider = createScheduleDataProvider();
		grid.setDataProvider(scheduleDataProvider);
		// Status column: with a status-label extension the icon and tooltip come from the
		// presenter's label details; otherwise a green or white bullet shows whether the row's
		// region version is active.
		grid.addComponentColumn(
				((ValueProvider & Serializable)
						item -> {
							RegionVersionScheduleDto dto = (RegionVersionScheduleDto) item;
							if (presenter.hasStatusLabelExtension()) {
								return createCustomStatusComponentProvider(dto);
							} else {
								return createDefaultStatusComponentProvider(dto.getRegionVersionId());
							}
						}))
				.setWidth(42.0)
				.setId(ScheduleExtensionComponentProvider.Column.STATUS.name());

		grid.addColumn((ValueProvider & Serializable) item -> (((RegionVersionScheduleDto) item).getNumber()))
				.setCaption(getCaption("region.number"));

		grid.addColumn((ValueProvider & Serializable) item -> (((RegionVersionScheduleDto) item).getDescription()))
				.setCaption(getCaption("region.desc"))
				.setExpandRatio(1);

		// A null date renders as an empty cell, and a non-null date uses the shared yyyy-MM-dd
		// HH:mm:ss format. All three date columns use this provider.
		ValueProvider<Date, String> datePresentationProvider = (ValueProvider & Serializable)
				item -> ((Date) item) == null ? null : dateFormat.format(((Date) item));

		grid.addColumn((ValueProvider & Serializable) item -> (((RegionVersionScheduleDto) item).getValidFrom()), datePresentationProvider)
				.setWidth(151.0)
				.setCaption(getCaption("region.schedule.validFrom"));

		grid.addColumn((ValueProvider & Serializable) item -> (((RegionVersionScheduleDto) item).getValidTo()), datePresentationProvider)
				.setWidth(151.0)
				.setCaption(getCaption("region.schedule.validTo"));

		grid.addColumn((ValueProvider & Serializable) item -> (((RegionVersionScheduleDto) item).getEditableTo()), datePresentationProvider)
				.setWidth(158.0)
				.setCaption(getCaption("region.schedule.editableTo"));

		// The status and action columns take their ids from
		// ScheduleExtensionComponentProvider.Column names.
		grid.addComponentColumn((ValueProvider & Serializable) item -> createActionComponentProvider(grid,
				(RegionVersionScheduleDto) item))
				.setCaption("x")
				.setMinimumWidthFromContent(true)
				.setStyleGenerator(((StyleGenerator & Serializable) item -> "v-align-center"))
				.setId(ScheduleExtensionComponentProvider.Column.ACTION.name());

		tableLayout.addComponent(grid);
		// Together with 0.38 on the region grid, this splits the width about 62 to 38 percent.
		tableLayout.setExpandRatio(grid, 0.62f);
	}

	/**
	 * If the presenter returns no label details, the button is left with no icon and no tooltip.
	 */
	private Component createCustomStatusComponentProvider(RegionVersionScheduleDto scheduleDto) {
		Button statusLabel = createIconButton();
		presenter.getLabelResponseDetails(scheduleDto).ifPresent(
				(details) -> {
					statusLabel.setIcon(StatusIconResolver.getIcon(details.getColor()));
					statusLabel.setDescription(details.getCaption());
				});
		return statusLabel;
	}

	private Component createDefaultStatusComponentProvider(int regionVersionId) {
		Button statusLabel = createIconButton();
		boolean active = presenter.isActiveVersion(regionVersionId);
		statusLabel.setIcon(active ? UITheme.ICON_BULLET_GREEN : UITheme.ICON_BULLET_WHITE);
		statusLabel.setDescription(Messages.message(active ? "region.schedule.status.active" : "region.schedule.status.not.active"));
		return statusLabel;
	}

	/**
	 * A disabled borderless button that only holds an icon and a tooltip, so clicking it does
	 * nothing.
	 */
	private Button createIconButton() {
		Button statusLabel = new Button();
		statusLabel.setEnabled(false);
		statusLabel.addStyleName("borderless");
		statusLabel.addStyleName("tiny");
		return statusLabel;
	}

	private Component createActionComponentProvider(
			Grid<RegionVersionScheduleDto> grid,
			RegionVersionScheduleDto scheduleDto) {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(false);
		// Only an open-ended entry, one with no validTo, gets a remove button.
		if (Objects.isNull(scheduleDto.getValidTo())) {
			Button remove = createRemoveScheduleGridButton(scheduleDto.getId());
			layout.addComponent(remove);
		}
		if (presenter.hasActionExtension() && presenter.isActionExtensionVisible(scheduleDto)) {
			addExtensionActionButtons(layout, scheduleDto);
		}
		// Runs for each rendered action cell, so the column widths follow the varying number of
		// buttons in each row.
		grid.recalculateColumnWidths();
		return layout;
	}

	private Button createRemoveScheduleGridButton(int scheduleId) {
		Button remove = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE_SMALL);
		remove.setDescription(Messages.message("region.schedule.deleteTooltip"));
		remove.addClickListener(((Button.ClickListener & Serializable) event -> removeSchedule(scheduleId)));
		return remove;
	}

	private void removeSchedule(int scheduleId) {
		// Deletes with the current region id, then reloads so that both the grid and
		// versionToOmmit reflect the deletion.
		presenter.deleteSchedule(scheduleId, regionId);
		refreshSchedule(regionId);
	}

	private void addExtensionActionButtons(HorizontalLayout layout, RegionVersionScheduleDto scheduleDto) {
		presenter.getActionExtensionButtons().forEach(
				buttonDetails -> layout.addComponent(createButton(buttonDetails, scheduleDto))
		);
	}

	private Button createButton(ExtensionButtonDetails buttonDetails, RegionVersionScheduleDto scheduleDto) {
		Button button = RedesignedComponentsFactory.inTableBtn(buttonDetails.getIcon());
		button.addClickListener(
				((Button.ClickListener & Serializable) event -> {
					// A redirect button navigates to its action URL; any other button passes its
					// details and the row's schedule to presenter.exchange.
					if (buttonDetails.isRedirectAction()) {
						redirect(buttonDetails.getActionUrl());
					} else {
						exchangeAction(buttonDetails, scheduleDto);
					}
				})
		);
		return button;
	}

	private void redirect(String url) {
		presenter.redirect(url);
	}

	private void exchangeAction(ExtensionButtonDetails buttonDetails, RegionVersionScheduleDto scheduleDto) {
		presenter.exchange(buttonDetails, scheduleDto);
	}

	private void addRegionGrid(HorizontalLayout tableLayout) {
		Grid<RegionDto> grid = new Grid<>();
		grid.addStyleName("hyperon-grid");
		grid.setSizeFull();
		grid.setSelectionMode(Grid.SelectionMode.SINGLE);
		regionDataProvider = createRegionDataProvider();
		grid.setDataProvider(regionDataProvider);
		addColumns(grid);

		grid.addSelectionListener(
				((SelectionListener & Serializable) event -> {
					if (event.getFirstSelectedItem().isPresent()) {
						RegionDto selectedRegionDto = (RegionDto) event.getFirstSelectedItem().get();
						// Add is enabled only while a region is selected and the user has write
						// access. Deselecting disables Add and clears regionId.
						add.setEnabled(presenter.isWriteAccess());
						regionId = selectedRegionDto.getId();
					} else {
						add.setEnabled(false);
						regionId = null;
					}
					refreshSchedule(regionId);
				})
		);
		// The "code" column id is assigned in addColumns, which must run before this sort.
		grid.sort("code", SortDirection.ASCENDING);
		tableLayout.addComponent(grid);
		tableLayout.setExpandRatio(grid, 0.38f);
	}

	private void addColumns(Grid<RegionDto> grid) {
		grid.addColumn(((ValueProvider & Serializable) (item -> ((RegionDto) item).getCode())))
				.setId("code")
				.setCaption(getCaption("region.code"))
				.setExpandRatio(38);

		grid.addColumn((ValueProvider & Serializable) item -> ((RegionDto) item).getDescription())
				.setId("description")
				.setCaption(getCaption("region.desc"))
				.setExpandRatio(62);

		grid.addColumn((ValueProvider & Serializable) item -> ((RegionDto) item).getCreatedDate())
				.setId("createdDate")
				.setCaption(getCaption("region.createdDate"));

	}

	private String getCaption(String messageKey) {
		return Messages.message(messageKey).toUpperCase();
	}

	private HorizontalLayout createTableLayout() {
		HorizontalLayout tablesLayout = new HorizontalLayout();
		tablesLayout.setSizeFull();
		tablesLayout.setSpacing(true);
		return tablesLayout;
	}

	/**
	 * Method responsible for adding buttons on top section.
	 */
	private void addButtons() {
		Button refresh = RedesignedComponentsFactory.mppButton(Messages.message("common.refresh"));
		refresh.setDescription(refresh.getCaption());
		refresh.setIcon(VaadinIcons.REFRESH);
		refresh.addClickListener(((Button.ClickListener & Serializable) event -> refresh()));
		addButton(refresh);

		add = RedesignedComponentsFactory.mppButton(Messages.message("common.add"));
		add.setDescription(add.getCaption());
		add.setIcon(VaadinIcons.PLUS);
		// The dialog gets the region's versions minus versionToOmmit's version, and
		// versionToOmmit's validFrom as its minimum date. With an empty schedule both are null,
		// and the dialog then treats the entry as a first schedule.
		add.addClickListener(
				((Button.ClickListener & Serializable) event ->
						new RegionVersionScheduleAddWindow(Messages.message("region.schedule.selectVersionTitle"), presenter.getService(),
								presenter.getRegionVersionListWithoutOne(regionId, versionToOmmit != null ? versionToOmmit.getRegionVersionId() : null),
								versionToOmmit != null ? versionToOmmit.getValidFrom() : null, result -> {
							// result is true only when the dialog saved a schedule. The presenter
							// then resets the region's system version, and the grid is reloaded.
							if (result) {
								presenter.resetSystemVersion(regionId);
								refreshSchedule(regionId);
							}
						}).open())
		);

		// Stays disabled until a region is selected, because the dialog needs regionId.
		add.setEnabled(false);
		addButton(add);
		buildButtons();
	}

	private ListDataProvider<RegionDto> createRegionDataProvider() {
		return new ListDataProvider<>(presenter.getRegions());
	}

	private ListDataProvider<RegionVersionScheduleDto> createScheduleDataProvider() {
		// Starts with an empty mutable list because refreshSchedule clears and fills this
		// collection in place.
		return new ListDataProvider<>(new ArrayList<>());
	}

}
