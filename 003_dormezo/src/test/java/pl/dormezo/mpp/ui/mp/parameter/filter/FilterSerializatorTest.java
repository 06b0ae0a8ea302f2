/*
 * Round-trips each kind of saved filter through FilterSerializator: a serialize overload produces
 * text, and the matching deserialize method rebuilds the filter from it. Parameter text is tagged
 * with a type, and deserializeParam fills either the single-parameter filter or the
 * many-parameters filter, leaving the other null. Session filters and function filters have their
 * own pairs of methods. Text that is not a saved filter is rejected with IllegalArgumentException.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;
import pl.dormezo.mpp.ui.worksession.SessionFilter;

public class FilterSerializatorTest {

    private final FilterSerializator serializator = new FilterSerializator();

    @Test
    public void pinnedParameterReopensWithItsMatrixFilters() {
        // A single pinned parameter with one matrix level value.
        String saved = serializator.serialize("rate",
                Collections.singletonList(new LevelValue(LevelInfo.createUniqueLevelInfo("age/IN"), "18")));

        ParameterFilters filters = serializator.deserializeParam(saved);

        // The type field in the saved text tells deserializeParam which kind of filter to rebuild.
        assertTrue(saved.contains("\"type\":\"PARAMETER\""));
        assertNull(filters.getManyParameters());
        assertEquals("rate", filters.getSingleParameter().getParameterName());
        LevelValue level = filters.getSingleParameter().getLevelValues().get(0);
        assertEquals("age/IN", level.getLevelInfo().getUniqueLevelCode());
        assertEquals("18", level.getValue());
    }

    @Test
    public void listingFiltersReopenAsTheFiltersTheyWereSavedFrom() {
        // Keyed by the listing's filter names; each entry maps to one field of ManyParamFunFilter.
        Map<String, PropertyFilterable<?>> active = new HashMap<>();
        active.put("code", new StringPropertyFilter("code", "rate", true));
        // After the round trip the minus-prefixed word lands in the excluded set and the other
        // word in the included set; FilterUtils.getAsString joins them back into the same text.
        active.put("categories", new StringPropertyFilter("categories", "tagA -tagB", true));
        // The comma-separated value comes back as a single entry, not split into two operators.
        active.put("operator", new EqualPropertyFilter<>("operator", "anna,jan"));
        active.put("updateDateFrom", new EqualPropertyFilter<>("updateDateFrom", LocalDate.of(2024, 1, 31)));
        active.put("codesList", new EqualPropertyFilter<>("codesList", Arrays.asList("r1", "r2")));

        // The listing component is passed as null, so the saved text is built from the map of
        // active filters alone.
        ManyParamFunFilter reopened = serializator.deserializeParam(
                serializator.serialize((AbstractParFunListingFilterComponent) null, active)).getManyParameters();

        assertEquals("rate", reopened.getParameterName());
        assertEquals("tagA -tagB", FilterUtils.getAsString(reopened.getIncludedCategories(), reopened.getExcludedCategories()));
        assertEquals(Collections.singleton("anna,jan"), reopened.getIncludedOperators());
        assertEquals(LocalDate.of(2024, 1, 31), reopened.getDateFrom());
        // The map had no upper date filter, so the upper bound stays null.
        assertNull(reopened.getDateTo());
        // The code list comes back as a set, so order and duplicates are not kept.
        assertEquals(new HashSet<>(Arrays.asList("r1", "r2")), reopened.getIncludedCodes());
    }

    @Test
    public void sessionAndFunctionFiltersReopen() {
        SessionFilter session = new SessionFilter("rate", EnumSet.of(MpElementType.PARAMETER), null);
        session.setStatus(WorkSessionStatus.PUBLISHED);
        session.setEndDateTo(LocalDate.of(2023, 12, 1));

        SessionFilter reopened = serializator.deserializeSession(serializator.serialize(session)).getSessionFilter();

        assertEquals("rate", reopened.getCode());
        assertEquals(EnumSet.of(MpElementType.PARAMETER), reopened.getTypes());
        assertEquals(WorkSessionStatus.PUBLISHED, reopened.getStatus());
        assertEquals(LocalDate.of(2023, 12, 1), reopened.getEndDateTo());
        // A function filter is saved as just the function code and comes back as the single
        // function code.
        assertEquals("calc", serializator.deserializeFun(serializator.serializeFunction("calc")).getSingleFunctionCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNoSavedFilterIsRejected() {
        // Not in the serializer's format, so it is rejected rather than read as an empty filter.
        serializator.deserializeParam("{profileCode=P1}");
    }
}
