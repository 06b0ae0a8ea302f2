/*
 * Maps a non-null boolean to the capitalized localized yes or no message, the same text the yes/no
 * converter displays.
 */
package pl.dormezo.mpp.util.ui.converters;

import com.vaadin.data.ValueProvider;

import pl.dormezo.mpp.ui.Messages;

public class BooleanToYesNoStringValueProvider implements ValueProvider<Boolean, String> {

    @Override
    public String apply(Boolean value) {
        return value ? Messages.message("common.capital.yes") : Messages.message("common.capital.no");
    }
}
