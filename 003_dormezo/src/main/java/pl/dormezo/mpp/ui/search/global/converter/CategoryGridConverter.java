/*
 * Vaadin 7 grid converter that shows a GlobalSearchCategory as a localized label. Only the
 * model-to-text direction produces a value.
 */
package pl.dormezo.mpp.ui.search.global.converter;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.ui.Messages;

public class CategoryGridConverter implements Converter<String, GlobalSearchCategory> {
    @Override
    public GlobalSearchCategory convertToModel(String s, Class<? extends GlobalSearchCategory> aClass, Locale locale) throws ConversionException {
        return null;
    }

    /**
     * Builds the message key from the category's lowercased toString(). For example, a category
     * printing PARAMETER looks up global.search.category.parameter. A null category throws
     * NullPointerException.
     */
    @Override
    public String convertToPresentation(GlobalSearchCategory category, Class<? extends String> aClass, Locale locale) throws ConversionException {
        return Messages.message("global.search.category." + category.toString().toLowerCase());
    }

    @Override
    public Class<GlobalSearchCategory> getModelType() {
        return GlobalSearchCategory.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
