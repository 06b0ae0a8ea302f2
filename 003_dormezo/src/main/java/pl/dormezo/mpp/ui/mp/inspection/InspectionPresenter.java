package pl.dormezo.mpp.ui.mp.inspection;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.Collection;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

/**
 * Presenter for the Inspection view
 *
 */
@SpringComponent
@UIScope
@Navigateable("/inspection")
public class InspectionPresenter extends AbstractInspectionPresenter {
	/**
	 * Shares the UI-scoped provider, so every view in this UI sees the same report.
	 */
	private InspectionDataProvider dataProvider;

	@Autowired
	public InspectionPresenter(InspectionDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	@Override
	public void showView(ShowEventParameters parameters) {
		// A new view is built on every show, which recomputes the total in its title.
		final InspectionView view = new InspectionView(this);
		UIUtils.setMainContent(view);
	}

	/**
	 * Reload data
	 */
	void refreshQuery() {
		// Only reloads the report; the grid has to be refreshed separately to show it.
		dataProvider.refreshReport();
	}

	/**
	 * Returns from the specified set of filters, the number of elements through which the filter is filtering
	 *
	 * @param filters {@link Collection<PropertyFilterable<?>>}
	 * @return {@link Integer}
	 */
	int getIssuesTotal(Collection<PropertyFilterable<?>> filters) {
		return dataProvider.count(filters);
	}

	/**
	 * Get a sorted page of the filtered report results
	 *
	 * @param offset {@link Integer}
	 * @param batchSize {@link Integer}
	 * @param sortOrders {@link Collection<QuerySortOrder>}
	 * @param filters {@link Collection<PropertyFilterable<?>>}
	 * @return {@link Stream<SonarReportResult>}
	 */
	Stream<SonarReportResult> fetch(int offset, int batchSize, Collection<QuerySortOrder> sortOrders,
								Collection<PropertyFilterable<?>> filters) {
		// The grid's fetch callback expects a stream.
		return dataProvider.fetch(offset, batchSize, sortOrders, filters).stream();
	}
}
