/*
 * Combo box whose items are FormProperty beans captioned by their description. setItems replaces
 * all items with the properties unwrapped from ParameterFormProperty objects, and getValue returns
 * the selected FormProperty or null.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;

import java.util.List;

import pl.dormezo.mpp.mp.sandbox.form.FormProperty;

public class ParameterComboField extends ComboBox {
    private static final long serialVersionUID = 1L;

    ParameterComboField() {
        super();
        setFilteringMode(FilteringMode.CONTAINS);
        setNewItemsAllowed(false);
        setNullSelectionAllowed(false);
        // Beans are their own item ids, so setValue must receive a FormProperty equal to one of
        // the added beans to show a selection.
        setContainerDataSource(new BeanItemContainer<>(FormProperty.class));
        setItemCaptionPropertyId("description");
        setWidth("98%");
        setImmediate(true);
    }


    public void setItems(List<ParameterFormProperty> parameters) {
        this.getContainerDataSource().removeAllItems();
        for (ParameterFormProperty parameter : parameters) {
            addItem(parameter);
        }
    }

    public Item addItem(ParameterFormProperty parameter) throws UnsupportedOperationException {
        // Adds the wrapped property, not the wrapper, so the selected values are FormProperty
        // objects.
        return super.addItem(parameter.getProperty());
    }

    @Override
    public FormProperty getValue() {
        return (FormProperty) super.getValue();
    }

    String getSelectedFormPropertyName() {
        return getValue() == null ? null : getValue().getName();
    }

}
