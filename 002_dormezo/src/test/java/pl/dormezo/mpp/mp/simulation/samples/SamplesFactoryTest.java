package pl.dormezo.mpp.mp.simulation.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;

public class SamplesFactoryTest {

    private final SamplesFactory factory = new SamplesFactory();

    @Test
    public void samplesHoldValuesOfThePropertyType() {
        assertEquals(Arrays.asList(new BigDecimal("1.5"), new BigDecimal("2")),
                values(factory.createSamples(Samples.Type.LIST_BASED, "number", Arrays.asList(" 1.5", "", "2"))));
        assertEquals(Arrays.asList(1, 3, 5),
                values(factory.createSamples(Samples.Type.RANGE_BASED, "integer", Arrays.asList("1", "6", "2"))));
        assertEquals(Arrays.asList(new BigDecimal("0.50"), new BigDecimal("0.75"), new BigDecimal("1.00")),
                values(factory.createSamples(Samples.Type.RANGE_BASED, "number", Arrays.asList("0.5", "1", "0.25"))));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> months = new ArrayList<>();
        for (Object date : factory.createSamples(Samples.Type.RANGE_BASED, "date", Arrays.asList("2020-01-31", "2020-05-01", "1", "mc"))) {
            months.add(day.format(date));
        }
        assertEquals(Arrays.asList("2020-01-31", "2020-02-29", "2020-03-31", "2020-04-30"), months);
    }

    @Test
    public void rangesThatCannotEndAreRefused() {
        assertRefused("number", Arrays.asList("1", "5", "0"));
        assertRefused("integer", Arrays.asList("1", "5", "-1"));
        assertRefused("string", Arrays.asList("a", "z", "1"));
        assertRefused("integer", Arrays.asList("1", "5"));
    }

    private void assertRefused(String type, List<String> settings) {
        try {
            factory.createSamples(Samples.Type.RANGE_BASED, type, settings);
            fail(type + " " + settings);
        } catch (HyperonRuntimeException e) {
            // expected
        }
    }

    private static List<Object> values(Samples<?> samples) {
        List<Object> values = new ArrayList<>();
        samples.forEach(values::add);
        return values;
    }
}
