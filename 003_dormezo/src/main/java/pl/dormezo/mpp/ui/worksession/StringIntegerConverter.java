/*
 * Vaadin 7 converter between a text field and an Integer id. Text to model trims the text and
 * parses it in base ten, with blank text giving null. Model to text uses Integer.toString, so no
 * grouping separator is added for any locale.
 */
package pl.dormezo.mpp.ui.worksession;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows an integer id as plain digits, without the locale's grouping ("1234", not "1 234"), and
 * reads such text back. Blank text is no value.
 */
public class StringIntegerConverter implements Converter<String, Integer> {

    private static final long serialVersionUID = 4515380926153734227L;

    @Override
    public Integer convertToModel(String value, Class<? extends Integer> targetType, Locale locale) throws ConversionException {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // Trimmed first because Integer.valueOf rejects surrounding spaces: " 42 " gives 42,
            // and "-7" gives -7.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // Letters, decimals or numbers past the int range, such as "2147483648", all end here
            // with the original text in the message and the parse exception as cause.
            throw new ConversionException("Expected an integer; got: " + value, e);
        }
    }

    @Override
    public String convertToPresentation(Integer value, Class<? extends String> targetType, Locale locale) throws ConversionException {
        return value == null ? null : value.toString();
    }

    @Override
    public Class<Integer> getModelType() {
        return Integer.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
