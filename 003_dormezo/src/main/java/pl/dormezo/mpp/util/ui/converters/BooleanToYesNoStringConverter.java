/*
 * Converts between booleans and localized yes/no text. Parsing accepts any translation listed
 * under the yes or no message keys, ignoring case, while display uses the capitalized yes/no
 * messages.
 */
package pl.dormezo.mpp.util.ui.converters;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;

public class BooleanToYesNoStringConverter implements Converter<String, Boolean> {

    private static final long serialVersionUID = -2200443553713909273L;

    @Override
    public Boolean convertToModel(String value, Class<? extends Boolean> targetType, Locale locale) throws ConversionException {
        // Yes is checked first, so a word listed under both keys converts to true; text matching
        // neither throws ConversionException.
        if (isInTranslation(value, "common.yes")) {
            return true;
        } else if (isInTranslation(value, "common.no")) {
            return false;
        } else {
            throw new ConversionException("Expected yes / no; got: " + value);
        }
    }

    /**
     * Scans every translation that Messages.multiMessage returns for the key;
     * StringUtils.equalsIgnoreCase makes "YES" and "yes" match alike.
     */
    private boolean isInTranslation(String value, String key) {
        for (String property : Messages.multiMessage(key)) {
            if (StringUtils.equalsIgnoreCase(property, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes no target type or locale, which the conversion does not use anyway.
     */
    public Boolean convertToModel(String value) {
        return convertToModel(value, null, null);
    }

    @Override
    public String convertToPresentation(Boolean value, Class<? extends String> targetType, Locale locale) throws ConversionException {
        // Expects a non-null value, since the value is unboxed to choose the message.
        return value ? Messages.message("common.capital.yes") : Messages.message("common.capital.no");
    }

    public String convertToPresentation(Boolean value) {
        return convertToPresentation(value, null, null);
    }

    @Override
    public Class<Boolean> getModelType() {
        return Boolean.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
