/*
 * Supplies pages and totals of functions to the listing grid. fetch and count both turn the view's
 * property filters into a FunctionFilter with the same builder, so a page and the total agree on
 * what matches. fetch also sets a comparator from the grid's sort orders. It then asks MpService
 * for one page at the given offset and size, and maps each FunctionDto to a FunctionListingDto
 * row.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.shared.data.sort.SortDirection;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

@Service
class FunctionDataProvider {

    private static Logger log = LoggerFactory.getLogger(FunctionDataProvider.class);

    private MpService mpService;

    @Autowired
    FunctionDataProvider(MpService mpService) {
        this.mpService = mpService;
    }

    Collection<FunctionListingDto> fetch(int offset,
                                         int batchSize,
                                         Collection<QuerySortOrder> sortOrders,
                                         Collection<PropertyFilterable<?>> filters) {
        log.trace("enter loadItems, no: {}, size: {}", offset, batchSize);

        FunctionFilter functionFilter = buildFunctionFilter(filters);
        setSorting(functionFilter, sortOrders);

        List<FunctionDto> page = mpService.findFunctions(functionFilter, new OffsetPageRequest(offset, batchSize));

        return page.stream()
            .map(dto -> {
                FunctionListingDto listingDto = new FunctionListingDto();
                listingDto.setId(dto.getId());
                listingDto.setHead(dto.isHead());
                // The code column of the listing is filled from the dto's name.
                listingDto.setCode(dto.getName());
                listingDto.setType(dto.getType());
                listingDto.setDetails(dto.getInfo());
                listingDto.setRegion(dto.getRegionString());
                // Tag names keep the order of the dto's categories and are copied into a
                // LinkedList.
                listingDto.setTags(dto.getCategories().stream()
                    .map(CategoryDto::getName)
                    .collect(Collectors.toCollection(LinkedList::new)));
                // lastModified is derived from the lastUpdate date, while the text form comes from
                // the separate lastChange value.
                listingDto.setLastModified(convertToLocalDate(dto.getLastUpdate()));
                listingDto.setLastModifiedAsString(dto.getLastChange());
                return listingDto;
            })
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * java.sql.Date does not support toInstant, so it is converted directly with toLocalDate.
     * Other Dates go through the system default zone, so the resulting day depends on the server's
     * zone. A null date fails the instanceof check and then throws a NullPointerException at
     * toInstant.
     */
    private LocalDate convertToLocalDate(Date date) {
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private FunctionFilter buildFunctionFilter(Collection<PropertyFilterable<?>> filters) {
        return ParamFunctionFilterBuilder.buildFunctionFilter(filters);
    }

    /**
     * Each order replaces the filter's comparator, so with several orders the last recognised one
     * wins. Name descending sorts names in reverse, and lastChange sorts by lastUpdate in either
     * direction. Name ascending and any other property set nothing. For example, [name DESC,
     * lastChange ASC] ends up sorted by lastUpdate ascending.
     */
    private void setSorting(FunctionFilter functionFilter, Collection<QuerySortOrder> sortOrders) {

        if (sortOrders.isEmpty()) {
            return;
        }

        sortOrders.forEach(order -> {
            String sortedProperty = order.getSorted();
            if ("name".equals(sortedProperty) && SortDirection.DESCENDING.equals(order.getDirection())) {
                functionFilter.setComparator(Comparator.comparing(
                    FunctionDto::getName, Comparator.reverseOrder())
                );
            } else if ("lastChange".equals(sortedProperty)) {
                if (SortDirection.DESCENDING.equals(order.getDirection())) {
                    functionFilter.setComparator(Comparator.comparing(
                        FunctionDto::getLastUpdate, Comparator.reverseOrder())
                    );
                } else {
                    functionFilter.setComparator(Comparator.comparing(FunctionDto::getLastUpdate));
                }
            }
        });
    }

    Integer count(Collection<PropertyFilterable<?>> filters) {
        // The count is built from the same filter as fetch but without a comparator, since sorting
        // does not change the total.
        return mpService.countFunctions(buildFunctionFilter(filters));
    }
}
