/*
 * Vaadin 7 grid converter that shows a GlobalSearchElement as a localized label. Only the
 * model-to-text direction produces a value.
 */
package pl.dormezo.mpp.ui.search.global.converter;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;

public class ElementGridConverter implements Converter<String, GlobalSearchElement> {
    @Override
    public GlobalSearchElement convertToModel(String s, Class<? extends GlobalSearchElement> aClass, Locale locale) throws ConversionException {
        return null;
    }

    /**
     * Builds the key from the element's lowercased toString(). For example, CONTEXT_ATTRIBUTE_NAME
     * maps to global.search.element.context_attribute_name, so message keys must keep the
     * underscores. A null element throws NullPointerException.
     */
    @Override
    public String convertToPresentation(GlobalSearchElement element, Class<? extends String> aClass, Locale locale) throws ConversionException {
        return Messages.message("global.search.element." + element.toString().toLowerCase());
    }

    @Override
    public Class<GlobalSearchElement> getModelType() {
        return GlobalSearchElement.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
