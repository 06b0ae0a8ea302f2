package pl.dormezo.mpp.ui.sandbox.form;

import com.vaadin.v7.data.Container;

import pl.dormezo.mpp.mp.sandbox.form.FormProperty;

/**
 * Returning null makes TableFieldFactory fall back to enum or default fields.
 */
@FunctionalInterface
public interface FormPropertyProvider {

	/**
	 * Zwraca opis pola które ma zostac skonfigurowane.
	 */
	FormProperty getFormProperty(Container container, Object itemId, String propertyId);

}
