/*
 * Converts between text and BigDecimal for Vaadin 7 fields, parsing and formatting with the
 * pattern given to the constructor through Commons BeanUtils' BigDecimalConverter.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.v7.data.util.converter.Converter;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.beanutils.converters.BigDecimalConverter;

public class StringToBigDecimalConverter implements Converter<String, BigDecimal> {
    /**
     * Transient, so after deserialization this field is null.
     */
    private transient BigDecimalConverter converter;

    public StringToBigDecimalConverter(String pattern) {
        converter = new BigDecimalConverter();
        converter.setPattern(pattern);
    }

    @Override
    public BigDecimal convertToModel(String value, Class<? extends BigDecimal> targetType, Locale locale) throws ConversionException {
        // Null, empty or whitespace-only text becomes a null model value and never reaches the
        // parser.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return converter.convert(BigDecimal.class, value);
    }

    @Override
    public String convertToPresentation(BigDecimal value, Class<? extends String> targetType, Locale locale) throws ConversionException {
        // A null model value is shown as null rather than as a formatted string.
        if (value == null) {
            return null;
        }
        return converter.convert(String.class, value);
    }

    @Override
    public Class<BigDecimal> getModelType() {
        return BigDecimal.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
