/*
 * Holds one editable row of the simulation inputs table, with Lombok accessors and no-argument
 * constructor; the one-argument constructor leaves value null until text is entered.
 */
package pl.dormezo.mpp.ui.simulation;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import pl.dormezo.mpp.mp.sandbox.form.FormProperty;

/**
 * A simulation input: a context property and the value, as text, given to it. Bean properties
 * "property" and "value" are the table columns that edit it.
 */
@Getter
@Setter
@NoArgsConstructor
public class ParameterFormProperty {

    private FormProperty property;
    private String value;

    public ParameterFormProperty(FormProperty property) {
        this.property = property;
    }
}
