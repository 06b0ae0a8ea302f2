/*
 * Parses a yes or no word, in any language known to Messages, into a Boolean. The reverse
 * direction is not overridden, so toDto throws UnsupportedOperationException.
 */
package pl.dormezo.mpp.mp.service.converter;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.utils.Messages;

/**
 * Converter between yes / no and boolean.
 * Translation-friendly.
 */
public class BooleanToYesNoStringConverter extends AbstractModelConverter<Boolean, String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean toModel(String value) {
        // The yes translations are tried before the no translations, comparing without regard to
        // case; text matching neither raises IllegalArgumentException.
        if (isInTranslation(value, "common.yes")) {
            return true;
        }
        if (isInTranslation(value, "common.no")) {
            return false;
        }
        throw new IllegalArgumentException("Expected yes / no; got: " + value);
    }

    private boolean isInTranslation(String value, String key) {
        for (String property : Messages.multiMessage(key)) {
            if (StringUtils.equalsIgnoreCase(property, value)) {
                return true;
            }
        }
        return false;
    }
}
