/*
 * Feeds column filters straight to ParamFunctionFilterBuilder and compares the built filter's
 * string form, which lists each value kind with + for included values and - for excluded ones.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.NegationPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.filter.property.StringPropertyFilter;

/**
 * A column search field gives a free-text filter: its words go to the include list and its
 * "-word"s to the exclude list, never the whole text; other equality filters and negations keep
 * their own list.
 */
public class ParamFunctionFilterBuilderTest {

    @Test
    public void freeTextIsOnlySplitIntoItsWordsAndOtherFiltersKeepTheirList() {
        // A free-text filter on inputLevels: a leading minus moves the word, without the minus, to
        // the excluded levels.
        assertEquals("ParamFilter[ -levels=[score]]", param(new StringPropertyFilter("inputLevels", "-score", true)));
        assertEquals("ParamFilter[ +levels=[score]]", param(new StringPropertyFilter("inputLevels", "score", true)));
        // Words split on the space become two values, [age, score], never the single text "age
        // score".
        assertEquals("ParamFilter[ +levels=[age, score]]", param(new StringPropertyFilter("inputLevels", "age score", true)));
        // Category words come out in lower case, TAG as tag, and the function filter handles them
        // the same way as the parameter filter.
        assertEquals("ParamFilter[ -category=[tag]]", param(new StringPropertyFilter("categories", "-TAG", true)));
        assertEquals("FunctionFilter[ -category=[tag]]", ParamFunctionFilterBuilder.buildFunctionFilter(
                Collections.singletonList(new StringPropertyFilter("categories", "-TAG", true))).toString());

        // An equality filter keeps "a b" whole, and a negated equality puts its value, minus
        // included, on the exclude list unsplit.
        assertEquals("ParamFilter[ +category=[a b] -category=[-c]]", param(new EqualPropertyFilter<>("categories", "a b"),
                new NegationPropertyFilter<>(new EqualPropertyFilter<>("categories", "-c"))));
    }

    private static String param(PropertyFilterable<?>... filters) {
        return ParamFunctionFilterBuilder.buildParamFilter(Arrays.asList(filters)).toString();
    }
}
