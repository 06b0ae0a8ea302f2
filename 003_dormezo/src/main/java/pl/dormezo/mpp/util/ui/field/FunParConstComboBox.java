/*
 * Combo box over a FunParConstContainer built from a list of strings, with each item captioned by
 * its value property, which also accepts text that is not in the list. Typed text goes through
 * setNewValue, which adds it to the container and selects it in one step. Filtering while typing
 * uses the container's own filter instead of the default one.
 */
package pl.dormezo.mpp.util.ui.field;

import com.vaadin.v7.data.Container;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;

import java.util.List;

import pl.dormezo.mpp.util.ui.data.FunParConstContainer;

public class FunParConstComboBox extends ComboBox {

	private static final long serialVersionUID = -4244190487944929235L;

	private FunParConstContainer container;

	public FunParConstComboBox(List<String> values) {

		setItemCaptionMode(ItemCaptionMode.PROPERTY);
		setItemCaptionPropertyId("value");
		setNullSelectionAllowed(true);
		setSizeFull();
		setImmediate(true);
		setNewItemsAllowed(true);
		setNewItemHandler(new AbstractSelect.NewItemHandler() {

			private static final long serialVersionUID = -6691452848179411796L;

			@Override
			public void addNewItem(String newItemCaption) {
				// A typed value becomes a real container item before it is selected.
				setNewValue(newItemCaption);
			}
		});
		container = new FunParConstContainer(values);
		setContainerDataSource(container);

	}

	/**
	 * The filtering mode is ignored, and the typed text is passed to FunParConstFilter.
	 */
	protected Container.Filter buildFilter(String filterString, FilteringMode filteringMode) {
		return new FunParConstContainer.FunParConstFilter(filterString);
	}

	public void setNewValue(String newValue) {
		if (container != null) {
			container.addNewItem(newValue);
		}
		super.setValue(newValue, false);
	}

	@Override
	public String toString() {
		// Shows the selected value's own text, or an empty string when nothing is selected.
		if (getValue() == null) {
			return "";
		}
		return getValue().toString();
	}

}
