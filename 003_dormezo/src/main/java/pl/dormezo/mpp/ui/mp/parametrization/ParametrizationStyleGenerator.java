/*
 * Picks a CSS style name for a row. Rows with a non-positive id get "new-element", and other
 * non-head rows get "modified-element".
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.ui.StyleGenerator;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

public class ParametrizationStyleGenerator<T extends ParametrizationListingDto> implements StyleGenerator<T> {

    @Override
    public String apply(T dto) {
        int id = dto.getId();
        boolean head = dto.isHead();

        if(id <= 0) return "new-element";
        else if(!head) return "modified-element";
        // Null adds no extra style, which is the case for saved head rows.
        return null;
    }
}
