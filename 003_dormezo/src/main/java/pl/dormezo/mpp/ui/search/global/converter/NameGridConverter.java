/*
 * Vaadin 7 grid converter that renders the name column of a global search hit. For some kinds of
 * hit it adds the hit's additional info to the name through a localized message.
 */
package pl.dormezo.mpp.ui.search.global.converter;

import com.vaadin.v7.data.util.converter.Converter;

import java.util.Locale;

import pl.dormezo.mpp.mp.api.dto.search.global.GlobalSearchEntryDto.EntryNameWrapper;
import pl.dormezo.mpp.ui.Messages;

public class NameGridConverter implements Converter<String, EntryNameWrapper> {
    @Override
    public EntryNameWrapper convertToModel(String s, Class<? extends EntryNameWrapper> aClass, Locale locale) throws ConversionException {
        return null;
    }

    /**
     * Picks the display form by the wrapper's search element.
     */
    @Override
    public String convertToPresentation(EntryNameWrapper nameWrapper, Class<? extends String> aClass, Locale locale) throws ConversionException {
        // A null search element throws NullPointerException here.
        switch(nameWrapper.getSearchElement()) {
            // For context-attribute names and domain-attribute values, the name and additional
            // info are both passed as message arguments, so the message pattern decides how they
            // are combined.
            case CONTEXT_ATTRIBUTE_NAME: {
               return Messages.message("global.search.grid.name.context.attribute.name.name", nameWrapper.getName(), nameWrapper.getAdditionalInfo());
            }
            case DOMAIN_ATTRIBUTE_VALUE: {
                return Messages.message("global.search.grid.name.domain.attribute.value.name", nameWrapper.getName(), nameWrapper.getAdditionalInfo());
            }
            // Any other element shows the bare name, and its additional info is dropped.
            default: {
                return nameWrapper.getName();
            }
        }
    }

    @Override
    public Class<EntryNameWrapper> getModelType() {
        return EntryNameWrapper.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
