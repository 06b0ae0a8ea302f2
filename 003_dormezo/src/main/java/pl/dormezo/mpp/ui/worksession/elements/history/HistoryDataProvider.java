/*
 * Serves paged, filtered history entries of one work-session element to a UI list. It pulls an
 * element code and an element type out of the supplied filters and passes them to
 * WorkSessionService. fetch and count read the same two filters, so a page and its total cover the
 * same element. fetch also asks for descending operationDate order and stamps the code onto each
 * returned entry.
 */
package pl.dormezo.mpp.ui.worksession.elements.history;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElementHistoryDto;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.filter.Filterable;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

@Service
public class HistoryDataProvider {

    private static Logger log = LoggerFactory.getLogger(HistoryDataProvider.class);

    private WorkSessionService workSessionService;

    @Autowired
    public HistoryDataProvider(WorkSessionService workSessionService) {
        this.workSessionService = workSessionService;
    }

    /**
     * Offset and batchSize go straight into OffsetPageRequest; for example, offset 40 with
     * batchSize 20 asks for entries 41 to 60, sorted by operationDate descending.
     */
    public Stream<WorkSessionElementHistoryDto> fetch(int offset, int batchSize, Collection<PropertyFilterable<?>> filters) {
        log.debug("laodItems: offset={}, size={}", offset, batchSize);
        
        String elementCode = getCode(filters);
        MpElementType type = getType(filters);
        List<WorkSessionElementHistoryDto> historyElements = workSessionService.findHistoryOfElement(
                elementCode, type, new OffsetPageRequest(offset, batchSize, Sort.Direction.DESC, new String[]{"operationDate"}));
        // Every returned entry gets the code taken from the filter, which is null when no code
        // filter was given.
        historyElements.forEach(element -> element.setElementCode(elementCode));
        return historyElements.stream();
    }

    public Integer count(Collection<PropertyFilterable<?>> filters) {
        String elementCode = getCode(filters);
        MpElementType type = getType(filters);
        return (int)workSessionService.countHistoryOfElement(elementCode, type);
    }

    /**
     * Only an EqualPropertyFilter on "type" counts, and the first match wins. Its value must be a
     * String naming an MpElementType constant, or valueOf throws IllegalArgumentException. No
     * match gives null.
     */
    private MpElementType getType(Collection<PropertyFilterable<?>> filters) {
        final Optional<MpElementType> value = filters.stream()
                .filter(filter -> filter.appliesTo("type") && filter instanceof EqualPropertyFilter)
                .map(filter -> MpElementType.valueOf((String) filter.getValue()))
                .findFirst();
        return value.orElse(null);
    }

    /**
     * Same rule as getType, for "code". A non-String value fails at the cast with
     * ClassCastException.
     */
    private String getCode(Collection<PropertyFilterable<?>> filters) {
        final Optional<?> value = filters.stream()
                .filter(filter -> filter.appliesTo("code") && filter instanceof EqualPropertyFilter)
                .map(Filterable::getValue)
                .findFirst();
        return (String)value.orElse(null);
    }
    
}
