/*
 * Checks that StringIntegerConverter writes 12345 without the German thousands separator, trims
 * outer spaces when parsing, turns empty text into null and rejects digits split by an inner
 * space.
 */
package pl.dormezo.mpp.ui.worksession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;

import org.junit.Test;

public class StringIntegerConverterTest {

    private final StringIntegerConverter converter = new StringIntegerConverter();

    @Test
    public void idIsShownWithoutGroupingAndReadBack() {
        assertEquals("12345", converter.convertToPresentation(12345, String.class, Locale.GERMANY));
        assertEquals(Integer.valueOf(12345), converter.convertToModel(" 12345 ", Integer.class, Locale.GERMANY));
        assertNull(converter.convertToModel("", Integer.class, Locale.GERMANY));
    }

    @Test(expected = Converter.ConversionException.class)
    public void textThatIsNoIntegerIsRejected() {
        // Trimming removes only the outer spaces, so the space inside "12 345" makes the
        // conversion throw ConversionException.
        converter.convertToModel("12 345", Integer.class, Locale.GERMANY);
    }
}
