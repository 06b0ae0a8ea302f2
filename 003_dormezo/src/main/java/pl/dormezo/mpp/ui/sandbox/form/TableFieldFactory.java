/*
 * Creates the editing fields for cells of Vaadin 7 editable tables. A cell gets a field only if
 * its column is editable according to the table's data map. The field comes from the suggested
 * values of a FormProperty, from the property's enum type, or otherwise from Vaadin's default
 * factory, and is then given common sizing and null handling. One shared instance serves every
 * table.
 */
package pl.dormezo.mpp.ui.sandbox.form;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.DefaultFieldFactory;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.ui.UIToolKit;

/**
 * Implementacja fabryki tworząca pola formularza dla edytowalnej tabeli.
 * Obsługuje wybieranie właściwego pola na podstawie informacji zwracanej przez {@link pl.dormezo.mpp.ui.sandbox.form.FormPropertyProvider}.
 * Jeśli nie istnieje informacja w powyższym opisie to próbuje zbudować pole na podstawie typu pola.
 * Obsługuje wybór odpowiedniego pola na podstawie właściwości tabeli "_editableColumns".
 * Jeśli nie ma metadanych, to stosuje domyślną strategię tworzenia komponentów.
 */
public class TableFieldFactory implements com.vaadin.v7.ui.TableFieldFactory {

	private static final long serialVersionUID = 1L;

	/**
	 * Key in the table's HashMap data under which a list of editable column ids may be stored.
	 */
	private static final String EDITABLE_COLUMNS_PROPERTY = "_editableColumns";

	/**
	 * The class holds no instance state, so one instance can be shared by every table.
	 */
	private static final TableFieldFactory instance = new TableFieldFactory();

	public static TableFieldFactory get() {
		return instance;
	}

	@Override
	public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
		// Returning null leaves the cell without an editor, so the table shows its value as plain
		// text.
		if (isEditableColumn((Table) uiContext, (String) propertyId)) {
			return createAndConfigureField(container, itemId, propertyId, uiContext);
		} else {
			return null;
		}
	}

	private Field<?> createAndConfigureField(Container container, Object itemId, Object propertyId, Component uiContext) {
		Field<?> field = null;
		Property<?> property = container.getContainerProperty(itemId, propertyId);
		// próba stworzenia z obiektu formProperty
		FormProperty formProperty = getFormProperty(container, itemId, (String) propertyId, uiContext);
		if (formProperty != null) {
			field = createFieldBasedOnFormProperty(property, formProperty);
		}
		// próba stworzenia z typu enum
		if (Enum.class.isAssignableFrom(property.getType())) {
			field = createFieldBasedOnEnum(property);
		}
		// domyślne tworzenie
		if (field == null) {
			field = DefaultFieldFactory.get().createField(container, itemId, propertyId, uiContext);
		}
		configureCreatedFieldProperties(field, property);

		return field;
	}

	/**
	 * String properties edited by text fields show null as an empty box and turn a cleared box
	 * back into null. Every field is cast to AbstractField, so each created field must be one, and
	 * each is sized to full width and 24 pixels high.
	 */
	protected void configureCreatedFieldProperties(Field<?> createdField, Property<?> property) {
		// pola tekstowe
		if (String.class.equals(property.getType())) {
			if (createdField instanceof AbstractTextField) {
				AbstractTextField tf = (AbstractTextField) createdField;
				tf.setNullRepresentation("");
				tf.setNullSettingAllowed(true);
			}
		}
		// wszędzie
		AbstractField<?> af = (AbstractField<?>) createdField;
		af.setWidth(100, Sizeable.Unit.PERCENTAGE);
		af.setHeight(24, Sizeable.Unit.PIXELS);
	}

	protected Field<?> createFieldBasedOnFormProperty(Property<?> property, FormProperty formProperty) {
		AbstractField<?> field = null;
		// This path assumes the property holds a String.
		String value = (String) property.getValue();
		Collection<String> suggestedValues = formProperty.getSuggestedValues();
		// Null or empty suggestions give null, letting the enum or default path build the field.
		if (CollectionUtils.isNotEmpty(suggestedValues)) {
			field = (AbstractField<?>) UIToolKit.createSuggestionField(suggestedValues, value);
			field.setImmediate(true);
		}
		return field;
	}

	protected Field<?> createFieldBasedOnEnum(Property<?> property) {
		return UIToolKit.createEnumField((Class) property.getType());
	}

	/**
	 * Without a data map, or without the list in it, every column is editable; with the list only
	 * the listed ids are. Example: ["value"] makes "value" editable and all other columns
	 * read-only.
	 */
	protected boolean isEditableColumn(Table table, String columnId) {
		HashMap<String, Object> data = (HashMap<String, Object>) table.getData();
		if (data == null) {
			return true;
		} else {
			List<String> editableColumns = (List<String>) data.get(EDITABLE_COLUMNS_PROPERTY);
			return editableColumns != null ? editableColumns.contains(columnId) : true;
		}
	}

	/**
	 * A table that implements FormPropertyProvider is asked first; if the table does not but a
	 * subclass of this factory does, the factory answers; otherwise there is no form property.
	 */
	protected FormProperty getFormProperty(Container container, Object itemId, String propertyId, Component table) {
		if (table instanceof FormPropertyProvider) {
			return ((FormPropertyProvider) table).getFormProperty(container, itemId, propertyId);
		} else if (this instanceof FormPropertyProvider) {
			return ((FormPropertyProvider) this).getFormProperty(container, itemId, propertyId);
		} else {
			return null;
		}
	}
}
