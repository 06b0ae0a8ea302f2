package pl.dormezo.mpp.ui.mp.inspection;

import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_CODE;
import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_COUNT;
import static pl.dormezo.mpp.ui.mp.inspection.InspectionView.PROPERTY_TYPE;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.sonar.SonarReport;
import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

/**
 * Inspection data provider holding the sonar report and serving filtered, sorted pages of its results.
 *
 */
@Service
@UIScope
class InspectionDataProvider {

	/**
	 * Holds one report per UI and serves filtered, sorted pages of it to the grid.
	 */
	private static Logger log = LoggerFactory.getLogger(InspectionDataProvider.class);

	private final SonarService sonarService;

	/**
	 * Replaced as a whole by refreshReport; fetch and count always read the report current at call
	 * time.
	 */
	private transient SonarReport report;

	@Autowired
	InspectionDataProvider(SonarService sonarService) {
		this.sonarService = sonarService;
	}

	/**
	 * Loads the report once at creation, so the first fetch or count never sees a null report.
	 */
	@PostConstruct
	private void initReport() {
		refreshReport();
	}

	void refreshReport() {
		report = sonarService.createReport();
	}

	/**
	 * Filter report results
	 *
	 * @param sonarReportsResults {@link List<SonarReportResult>}
	 * @param filters {@link Collection<PropertyFilterable<?>>}
	 * @return {@link List<SonarReportResult>}
	 */
	private List<SonarReportResult> applyFilter(List<SonarReportResult> sonarReportsResults, Collection<PropertyFilterable<?>> filters) {
		// Always returns a new list, so the sorting in fetch never reorders the report's own list.
		List<SonarReportResult> result = new ArrayList<>();
		if (filters.isEmpty()) {
			result.addAll(sonarReportsResults);
		} else {
			// If several filters target the same property, the last one in iteration order wins.
			String code = null;
			String type = null;
			for (PropertyFilterable<?> filter : filters) {
				code = getFilterValue(filter, PROPERTY_CODE, code);
				type = getFilterValue(filter, PROPERTY_TYPE, type);
			}
			// An element must pass both the code and the type filter; a filter that is not set
			// matches everything.
			for (SonarReportResult element : sonarReportsResults) {
				if (isCodeFiltered(element, code) && isTypeFiltered(element, type)) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * During filtering of elements by given columns
	 *
	 * @param filter {@link PropertyFilterable<?>}
	 * @param property {@link String}
	 * @param previousValue {@link String}
	 * @return {@link String}
	 */
	private String getFilterValue(PropertyFilterable<?> filter, String property, String previousValue) {
		// Filters of any other kind, or for other properties, leave the previous value unchanged.
		if (filter.appliesTo(property) && filter instanceof StringPropertyFilter) {
			return ((StringPropertyFilter) filter).getValue();
		}
		return previousValue;
	}

	/**
	 * Use if filtering results we must check if not given code is empty and same sonarReportResult code
	 *
	 * @param element {@link SonarReportResult}
	 * @param code {@link String}
	 * @return {@link Boolean}
	 */
	private boolean isCodeFiltered(SonarReportResult element, String code) {
		// A null, empty or whitespace-only filter matches every row.
		if (StringUtils.isBlank(code)) {
			return true;
		}
		// Case-insensitive substring match, e.g. filter "ab" matches code "XaBc".
		return element.getCode().toLowerCase().contains(code.toLowerCase());
	}

	/**
	 * Use if filtering results we must check if not given type is empty and same sonarReportResult type
	 *
	 * @param element {@link SonarReportResult}
	 * @param type {@link String}
	 * @return {@link Boolean}
	 */
	private boolean isTypeFiltered(SonarReportResult element, String type) {
		if (StringUtils.isBlank(type)) {
			return true;
		}
		return element.getType().toLowerCase().contains(type.toLowerCase());
	}

	/**
	 * Get a sorted page of the filtered report results
	 *
	 * @param offset {@link Integer}
	 * @param batchSize {@link Integer}
	 * @param sortOrders {@link Collection<QuerySortOrder>}
	 * @param filters {@link Collection<PropertyFilterable<?>>}
	 * @return {@link Collection<SonarReportResult>}
	 */
	Collection<SonarReportResult> fetch(int offset, int batchSize,
										Collection<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
		log.trace("offset: {}, size: {}", offset, batchSize);
		// Filters and sorts the whole report on every page request, then cuts out the requested
		// page.
		List<SonarReportResult> sonarReportResults = applyFilter(report.getSonarReportsResults(), filters);
		setSorting(sortOrders, sonarReportResults);

		// The offset must not exceed the filtered size, or subList throws.
		return sonarReportResults.subList(offset, getReportResultsSublistEndIndex(offset, batchSize, sonarReportResults.size()));
	}

	/**
	 * Setting sorting
	 *
	 * @param sortOrders {@link Collection<QuerySortOrder>}
	 * @param sonarResults {@link List<SonarReportResult>}
	 */
	private void setSorting(Collection<QuerySortOrder> sortOrders, List<SonarReportResult> sonarResults) {
		// Each sort order re-sorts the whole list. ArrayList sort is stable, so the last order
		// acts as the primary key and earlier orders break ties. Unknown properties are ignored.
		sortOrders.forEach(sortOrder -> {
			String sortedProperty = sortOrder.getSorted();
			if (StringUtils.equals(sortedProperty, PROPERTY_TYPE)) {
				sonarResults.sort(Comparator.comparing(
						SonarReportResult::getType,
						SortDirection.ASCENDING.equals(sortOrder.getDirection()) ? Comparator.naturalOrder() : Comparator.reverseOrder()
				));
			} else if (StringUtils.equals(sortedProperty, PROPERTY_CODE)) {
				sonarResults.sort(Comparator.comparing(
						SonarReportResult::getCode,
						SortDirection.ASCENDING.equals(sortOrder.getDirection()) ? Comparator.naturalOrder() : Comparator.reverseOrder()
				));
			} else if (StringUtils.equals(sortedProperty, PROPERTY_COUNT)) {
				sonarResults.sort(SortDirection.ASCENDING.equals(sortOrder.getDirection())
						? Comparator.comparingInt(SonarReportResult::getIssuesCount)
						: Comparator.comparingInt(SonarReportResult::getIssuesCount).reversed());
			}
		});
	}

	/**
	 * End index of the page: offset + batchSize, capped at the results size
	 *
	 * @param offset {@link Integer}
	 * @param batchSize {@link Integer}
	 * @param reportResultsSize {@link Integer}
	 * @return {@link Integer}
	 */
	private int getReportResultsSublistEndIndex(int offset, int batchSize, int reportResultsSize) {
		// E.g. offset 40, batch 50, size 75 gives 75 instead of 90.
		int offsetWithBatchSize = offset + batchSize;
		return offsetWithBatchSize > reportResultsSize ? reportResultsSize : offsetWithBatchSize;
	}

	/**
	 * Returns from the specified set of filters, the number of elements through which the filter is filtering
	 *
	 * @param filters {@link Collection<PropertyFilterable<?>>}
	 * @return {@link Integer}
	 */
	Integer count(Collection<PropertyFilterable<?>> filters) {
		// This is the number of matching rows, not the sum of their issue counts.
		final Collection<SonarReportResult> currentSubSet = applyFilter(report.getSonarReportsResults(), filters);
		return currentSubSet.size();
	}
}
