/*
 * Grid view of the Sonar inspection report, with a refresh button, type and code filters, a status
 * icon column and a details button for failed results. Rows, sorting and counts come through the
 * presenter from InspectionDataProvider, and the view passes it the filters held in its own map.
 * Filter callbacks update that map and refresh the grid. Each fetch also rewrites the title with
 * the filtered total. Clicking a failed row or its button opens an InspectionDetailsWindow with
 * that result's messages.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import com.vaadin.data.ValueProvider;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.SerializableSupplier;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.ItemClickListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * View for inspection datatable
 *
 */
class InspectionView extends AbstractPanelView implements ListingFilterable {
	private static final long serialVersionUID = -2804889534635462130L;

	/**
	 * These ids only identify display columns. They are never sent as sort or filter keys the
	 * provider handles.
	 */
	private static final String PROPERTY_X = "x";
	private static final String PROPERTY_STATUS = "status";

	/**
	 * These three ids are imported by InspectionDataProvider, which matches filters and sort
	 * orders against them, so a rename must keep both sides equal.
	 */
	static final String PROPERTY_TYPE = "type";
	static final String PROPERTY_CODE = "code";
	static final String PROPERTY_COUNT = "issuesCount";

	private VerticalLayout mainLayout;

	private transient InspectionPresenter presenter;
	/**
	 * The map holds at most one filter per property id, and its values are passed on every count
	 * and fetch.
	 */
	private transient Map<String, PropertyFilterable<?>> propertyToFilterMapping = new HashMap<>();

	private FilterGrid<SonarReportResult> grid;

	InspectionView(InspectionPresenter presenter) {
		// An empty filter list makes the first title show the unfiltered total.
		super(
				Messages.message("treeMenu.tools.inspection")
						+ " - " + Messages.message("parametrization.inspection.issuesTotal", presenter.getIssuesTotal(Collections.emptyList()))
		);

		this.presenter = presenter;
		initLayout();
		addComponent(mainLayout);
	}

	/**
	 * Reload data for datatable
	 */
	private void refresh() {
		// This tells the grid to refetch and has the provider recreate its report from
		// SonarService. The fetch callback reads whichever report is current when it runs.
		grid.getDataProvider().refreshAll();
		presenter.refreshQuery();
	}

	/**
	 * Init layout
	 */
	private void initLayout() {
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);

		addButtons();
		initGrid();
	}

	/**
	 * Add button
	 */
	private void addButtons() {
		final Button refresh = RedesignedComponentsFactory.mppButton(Messages.message("common.refresh"));
		refresh.setDescription(refresh.getCaption());
		refresh.setIcon(FontAwesome.REFRESH);
		// The intersection cast makes the lambda Serializable, as Vaadin session state requires.
		// The title is recomputed with the filters currently applied.
		refresh.addClickListener((Button.ClickListener & Serializable) event -> {
			refresh();

			setTitle(Messages.message("treeMenu.tools.inspection")
					+ " - " + Messages.message("parametrization.inspection.issuesTotal", presenter.getIssuesTotal(propertyToFilterMapping.values())));
		});

		addButton(refresh);
		buildButtons();
	}

	/**
	 * Init datatable and added listeners
	 */
	private void initGrid() {
		// The grid receives this view as its ListingFilterable.
		grid = new FilterGrid<>(this);
		grid.setSizeFull();
		grid.addStyleNames("hyperon-grid", "with-hoover");

		// The raw ValueProvider needs an explicit cast of each bean to SonarReportResult.
		grid.addColumn((ValueProvider & Serializable) bean -> ((SonarReportResult) bean).getType()).setWidth(150.0)
				.setId(PROPERTY_TYPE).setCaption(Messages.message("parametrization.inspection.type").toUpperCase());
		grid.addColumn((ValueProvider & Serializable) bean -> ((SonarReportResult) bean).getCode()).setId(PROPERTY_CODE).setCaption(Messages.message("parametrization.inspection.code").toUpperCase());
		grid.addColumn((ValueProvider & Serializable) bean -> ((SonarReportResult) bean).getIssuesCount()).setWidth(150.0)
				.setStyleGenerator((StyleGenerator & Serializable) bean -> "v-align-center").setId(PROPERTY_COUNT).setCaption(Messages.message("parametrization.inspection.count").toUpperCase());
		// The status cell pairs an icon chosen by getIcon with the raw status text.
		grid.addComponentColumn((ValueProvider & Serializable) bean -> {
			SonarReportResult dto = (SonarReportResult) bean;
			HorizontalLayout layout = new HorizontalLayout();
			layout.setSpacing(true);
			String status = dto.getStatus();
			Label icon = new Label();
			icon.setIcon(getIcon(dto.isSuccess(), status));
			layout.addComponent(icon);
			layout.addComponent(new Label(status));
			return layout;
		}).setWidth(85.0).setStyleGenerator((StyleGenerator & Serializable) bean -> "v-align-center")
				.setId(PROPERTY_STATUS).setCaption(Messages.message("parametrization.inspection.status").toUpperCase());

		grid.addComponentColumn((ValueProvider & Serializable) bean -> generateRemoveCell((SonarReportResult) bean)).setWidth(65.0)
				.setStyleGenerator((StyleGenerator & Serializable) bean -> "v-align-center")
				.setId(PROPERTY_X).setCaption("x");

		// Status is shown before count even though it is added after it.
		grid.setColumnOrder(PROPERTY_TYPE, PROPERTY_CODE, PROPERTY_STATUS, PROPERTY_COUNT, PROPERTY_X);

		// Successful rows do nothing on click, because only failed ones have messages to show.
		grid.addItemClickListener((ItemClickListener & Serializable) event -> {
			SonarReportResult reportResult = (SonarReportResult) event.getItem();
			if (!reportResult.isSuccess()) {
				openWindow(reportResult);
			}
		});

		// Every fetch refreshes the title and delegates paging. For example, with 25 filtered
		// results, offset 20 and limit 10, the provider caps the end at 25 and returns 5. The size
		// supplier applies the same filters, so the count and the rows agree.
		grid.setDataProvider((Grid.FetchItemsCallback & Serializable) (sortOrders, offset, limit) -> {

			setTitle(Messages.message("treeMenu.tools.inspection")
					+ " - " + Messages.message("parametrization.inspection.issuesTotal", presenter.getIssuesTotal(propertyToFilterMapping.values())));

			return presenter.fetch(offset, limit, sortOrders, propertyToFilterMapping.values());
		}, (SerializableSupplier & Serializable) () -> presenter.getIssuesTotal(propertyToFilterMapping.values()));

		// Only type and code get filters, and these are the only two properties applyFilter reads.
		grid.addFilters(
				new FilterConfiguration.Builder().columnId(PROPERTY_TYPE).create(),
				new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create()
		);

		mainLayout.addComponent(grid);
		mainLayout.setExpandRatio(grid, 1f);
	}

	/**
	 * Getting icon for validation result
	 *
	 * @param success {@link Boolean}
	 * @param status {@link String}
	 * @return {@link ThemeResource}
	 */
	private ThemeResource getIcon(boolean success, String status) {
		// Success always gives green. For failures, "ERR" maps to red and any other status to
		// yellow.
		if (success) {
			return UITheme.ICON_BULLET_GREEN;
		}

		switch (status) {
			case "ERR":
				return UITheme.ICON_BULLET_RED;
			default:
				return UITheme.ICON_BULLET_YELLOW;
		}
	}

	/**
	 * Open details window
	 *
	 * @param bean {@link SonarReportResult}
	 */
	private void openWindow(SonarReportResult bean) {
		// The code is shown in the title. The window relies on the result having at least one
		// message, because it reads the first one for its header.
		new InspectionDetailsWindow(
				Messages.message("parametrization.inspection.detailsOf", bean.getCode()),
				bean.getMessages()
		).open();
	}

	/**
	 * Adding details button to datatable
	 *
	 * @param bean {@link SonarReportResult}
	 * @return {@link HorizontalLayout}
	 */
	private HorizontalLayout generateRemoveCell(SonarReportResult bean) {
		// Successful results get an empty layout, so the column stays blank for them.
		HorizontalLayout layout = new HorizontalLayout();
		if (!bean.isSuccess()) {
			Button show = RedesignedComponentsFactory.inTableBtn(FontAwesome.SEARCH);
			show.addStyleName("no-padding");
			show.setDescription(Messages.message("parametrization.inspection.detailsView"));
			show.addClickListener((Button.ClickListener & Serializable) event -> openWindow(bean));
			layout.addComponent(show);
		}
		return layout;
	}

	/**
	 * Overriding methods to support filtering data in a Vaadin 8 datable
	 *
	 * @param property {@link String}
	 * @param filter {@link PropertyFilterable<?>}
	 */
	@Override
	public void filterUpdated(String property, PropertyFilterable<?> filter) {
		// A second filter for the same property replaces the first. The refresh reruns the fetch
		// callback, which also updates the title.
		propertyToFilterMapping.put(property, filter);
		grid.getDataProvider().refreshAll();
	}

	@Override
	public void filterRemoved(String property) {
		// Removing the entry drops that column's condition, and the next fetch sees the remaining
		// filters only.
		propertyToFilterMapping.remove(property);
		grid.getDataProvider().refreshAll();
	}
}
