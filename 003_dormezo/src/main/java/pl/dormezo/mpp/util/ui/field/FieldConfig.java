/*
 * Holds the description of one bean property shown as a form field: property name, caption, value
 * type, Vaadin field class, optional pixel width and a sortable flag. width and sortable return
 * the same instance, so they can be chained after construction. buildAndBind asks a BeanFieldGroup
 * to create and bind the field, then applies text-field null handling and the width. Subclasses
 * call it and then add their own settings.
 */
package pl.dormezo.mpp.util.ui.field;

import com.vaadin.server.Sizeable;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.Field;

public class FieldConfig {

	private String name;
	private String caption;
	private Class clazz;
	private Class vaadinType;
	/**
	 * Null means no width is applied and the field keeps its default size.
	 */
	private Integer width;
	/**
	 * Properties count as sortable unless sortable(false) is called.
	 */
	private boolean sortable = true;

	public FieldConfig(String name, String caption, Class clazz, Class<? extends Field> vaadinType) {
		super();
		this.name = name;
		this.caption = caption;
		this.clazz = clazz;
		this.vaadinType = vaadinType;
	}

	public FieldConfig width(int width) {
		this.width = width;
		return this;
	}

	public FieldConfig sortable(boolean sortable) {
		this.sortable = sortable;
		return this;
	}

	public Integer getWidth() {
		return width;
	}

	public Class getVaadinType() {
		return vaadinType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public Class getClazz() {
		return clazz;
	}

	public Field buildAndBind(BeanFieldGroup binder) {
		// Returns null when no field class was given, so nothing is bound.
		if (getVaadinType() == null) {
			return null;
		}
		Field field = binder.buildAndBind(getCaption(), getName(), getVaadinType());
		// isAssignableFrom also matches subclasses such as TextField, so every text field shows
		// null as an empty box and clearing the box sets null.
		if (AbstractTextField.class.isAssignableFrom(getVaadinType())) {
			AbstractTextField textField = (AbstractTextField) field;
			textField.setNullRepresentation("");
			textField.setNullSettingAllowed(true);
		}
		if (getWidth() != null) {
			field.setWidth(getWidth(), Sizeable.Unit.PIXELS);
		}
		return field;
	}

	public boolean isSortable() {
		return sortable;
	}
}
