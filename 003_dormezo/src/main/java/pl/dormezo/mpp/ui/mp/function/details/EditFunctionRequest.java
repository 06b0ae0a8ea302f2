/*
 * Immutable pair of the function to edit and the value-change listener that goes with it; both
 * fields are final, marked @NotNull, and returned as they are by the getters.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.v7.data.Property;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public class EditFunctionRequest {

    final FunctionDto inputFunction;
    final Property.ValueChangeListener listener;

    public EditFunctionRequest(@NotNull FunctionDto inputFunction, @NotNull Property.ValueChangeListener listener) {
        this.inputFunction = inputFunction;
        this.listener = listener;
    }

    public FunctionDto getInputFunction() {
        return inputFunction;
    }

    public Property.ValueChangeListener getListener() {
        return listener;
    }
}
