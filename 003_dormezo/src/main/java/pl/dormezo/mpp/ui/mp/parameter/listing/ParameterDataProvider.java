/*
 * Serves pages of parameters to the listing. fetch and count both turn the listing's filters into
 * a ParamFilter. fetch also maps the sort orders onto that filter's comparator, asks MpService for
 * one page and converts each ParameterDto into a ParameterListingDto. count uses the same filter
 * without sorting, so both calls select the same rows. Apart from the injected MpService, the
 * class holds no state.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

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

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

@Service
class ParameterDataProvider {

    private static Logger log = LoggerFactory.getLogger(ParameterDataProvider.class);

    private MpService mpService;

    @Autowired
    ParameterDataProvider(MpService mpService) {
        this.mpService = mpService;
    }

    Collection<ParameterListingDto> fetch(int offset, int batchSize, Collection<QuerySortOrder> sortOrders,
            Collection<PropertyFilterable<?>> filters) {
        log.trace("enter loadItems, no: {}, size: {}", offset, batchSize);

        ParamFilter paramFilter = buildParamFilter(filters);
        setSorting(paramFilter, sortOrders);
        // The offset and batch size go unchanged into OffsetPageRequest; they are not converted
        // into a page number.
        List<ParameterDto> dtos = mpService.findParameters(paramFilter, new OffsetPageRequest(offset, batchSize));
        return dtos.stream()
                .map(dto -> {
                    ParameterListingDto listingDto = new ParameterListingDto();
                    listingDto.setId(dto.getId());
                    listingDto.setHead(dto.isHead());
                    listingDto.setCode(dto.getName());
                    listingDto.setRegion(dto.getRegionString());
                    // Tags and input levels are copied into new LinkedLists of names and labels,
                    // so the listing DTO does not share the parameter's own collections.
                    listingDto.setTags(dto.getCategories().stream()
                            .map(CategoryDto::getName)
                            .collect(Collectors.toCollection(LinkedList::new)));
                    listingDto.setInputLevels(dto.getInputLevels().stream()
                            .map(ParameterLevelDto::getLabel)
                            .collect(Collectors.toCollection(LinkedList::new)));
                    // lastModified is getLastUpdate converted to a LocalDate, while the string
                    // form is copied as given from getLastChange.
                    listingDto.setLastModified(convertToLocalDate(dto.getLastUpdate()));
                    listingDto.setLastModifiedAsString(dto.getLastChange());
                    return listingDto;
                }).collect(Collectors.toCollection(ArrayList::new));
    }

    private LocalDate convertToLocalDate(Date date) {
        // java.sql.Date throws UnsupportedOperationException from toInstant, so it is converted
        // with its own toLocalDate. Other Dates go through the system default time zone, so an
        // instant near midnight can land on a different day depending on the server's zone.
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private void setSorting(ParamFilter paramFilter, Collection<QuerySortOrder> sortOrders) {
        if (sortOrders.isEmpty()) {
            return;
        }
        // Each order overwrites the comparator, so the last matching order wins. For example,
        // [code DESC, lastChange ASC] ends up sorting by getLastUpdate ascending. Code ascending
        // and any other property set nothing here, so the filter keeps the comparator it got from
        // buildParamFilter.
        sortOrders.forEach(order -> {
            String sortedProperty = order.getSorted();
            if ("code".equals(sortedProperty) && SortDirection.DESCENDING.equals(order.getDirection())) {
                paramFilter.setComparator(Comparator.comparing(ParameterDto::getCode, Comparator.reverseOrder()));
            } else if ("lastChange".equals(sortedProperty)) {
                paramFilter.setComparator(SortDirection.ASCENDING.equals(order.getDirection()) ?
                        Comparator.comparing(ParameterDto::getLastUpdate) :
                        Comparator.comparing(ParameterDto::getLastUpdate, Comparator.reverseOrder()));
            }
        });
    }

    Integer count(Collection<PropertyFilterable<?>> filters) {
        return mpService.countParameters(buildParamFilter(filters));
    }

    private ParamFilter buildParamFilter(Collection<PropertyFilterable<?>> filters) {
        return ParamFunctionFilterBuilder.buildParamFilter(filters);
    }
}
