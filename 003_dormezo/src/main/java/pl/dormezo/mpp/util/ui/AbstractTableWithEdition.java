/*
 * Supplies row-level edit, save, cancel and remove handling for a Vaadin Table backed by a
 * BeanContainer. generateCell renders each row's action buttons and createField supplies that
 * row's editors; both switch on whether the row's bean matches currentlyEdited under isEquals.
 * Subclasses decide equality, write access, which properties get text editors and what each action
 * does. A row only switches to save/cancel buttons and editors once setCurrentlyEdited holds a
 * bean that isEquals matches. isValid runs a Spring Validator, joins the messages into problems
 * and marks the editors registered in editionFields.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;

public abstract class AbstractTableWithEdition<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTableWithEdition.class);
	
	/**
	 * Null means no row is in edit mode; while it is non-null, no other row gets edit or remove
	 * buttons, because generateCell's second branch requires null.
	 */
	protected T currentlyEdited;
	protected T previousData;
	/**
	 * Newline-joined validation messages, built by append; stays null until the first append, and
	 * isValid resets it to null before collecting a failing run.
	 */
	protected StringBuilder problems;	
	/**
	 * Editors keyed by property id, filled by createField for text properties and by
	 * checkBoxWithIndicator; showError looks them up by FieldError field name, so keys must equal
	 * the validated bean's property names. Re-editing overwrites entries per key, and none are
	 * removed here.
	 */
	protected Map<String, Field<?>> editionFields = new HashMap<>();
	
	/**
	 * Used only to match a row's bean against currentlyEdited.
	 */
	protected abstract boolean isEquals(T d1, T d2);	
	protected abstract boolean isWriteAccess(T data);
	protected abstract String getRemoveDialogMessage(T data);	
	protected abstract void editAction(T data);	
	protected abstract void removeAction(T data);	
	protected abstract void saveAction(T data);	
	protected abstract void cancelAction(T data);
	/**
	 * The null check means isEquals is never called with a null second argument.
	 */
	private boolean isCurrentlyEditedAttribute(T data){
		return currentlyEdited != null && isEquals(data, currentlyEdited);
	}
	
	/**
	 * Picks one of three cell contents. For example, with currentlyEdited set to row A, row A gets
	 * save/cancel, and a writable row B gets only an empty 26px layout. The cast assumes the
	 * table's data source is a BeanContainer, and anything else throws ClassCastException.
	 */
	public Object generateCell(Table source, Object itemId, Object columnId) {
		T data = ((BeanContainer<Integer, T>) source.getContainerDataSource()).getItem(itemId).getBean();
		HorizontalLayout container = new HorizontalLayout();
			if (isCurrentlyEditedAttribute(data)) {
				saveCancelButtons(data, container);			
			} else if (currentlyEdited == null && isWriteAccess(data)) {					
				editRemoveButtons(data, container);
			}	else  {
				container.setHeight(26.0F, Sizeable.Unit.PIXELS);
			}      		       
		return container;
	}

	/**
	 * Each listener captures the bean as it was when the cell was rendered. The edit button is
	 * added only when isEditionEnable allows it, while the remove button is always added.
	 */
	protected void editRemoveButtons(T data, HorizontalLayout container) {
		Button editAttributeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.PENCIL);
		editAttributeButton.setDescription(Messages.message("common.edit"));
		editAttributeButton.addClickListener((Button.ClickListener & java.io.Serializable) event -> {
			LOGGER.debug("btn edit pressed");
			editAction(data);
		});
			if(isEditionEnable(data)) {
				container.addComponent(editAttributeButton);
			}
		
		Button removeAttributeButton = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
		removeAttributeButton.setDescription(Messages.message("common.remove"));
		removeAttributeButton.addClickListener((Button.ClickListener & java.io.Serializable) event -> {
			LOGGER.debug("btn remove attribute pressed");
			// isValidToRemove chooses between the confirm dialog and an info dialog showing
			// getNotAllowedRemoveMessage, which is empty by default.
			if(isValidToRemove(data)) {
				removeDialog(data);
			} else {
				removeActionNotAllowedDialog(data);
			}
		});
		container.addComponent(removeAttributeButton);
	}
	
	protected boolean isEditionEnable(T data) {
        return true;
    }
	
	protected void removeActionNotAllowedDialog(T data) {
		InfoDialogBox.openInfo(Messages.message("common.deleteNotAllowed"), getNotAllowedRemoveMessage(data), null);
	}
	
	protected String getNotAllowedRemoveMessage(T data) {
		return "";
	}
	
	protected boolean isValidToRemove(T data) {
		return true;
	}
	
	/**
	 * removeAction runs only on a positive result; declining the dialog changes nothing.
	 */
	private void removeDialog(T data) {
		DialogBox.openConfirm(Messages.message("common.confirmDelete"), getRemoveDialogMessage(data), (DialogBox.MessageBoxResultHandler) result -> {
			if (result) {
				LOGGER.debug("remove action confirmed");
				removeAction(data);						
			}
		});
	}
	
	private void saveCancelButtons(T data, HorizontalLayout container) {
		Button save = RedesignedComponentsFactory.inTableBtn(FontAwesome.SAVE);
		save.setDescription(Messages.message("common.save"));		
		save.addClickListener((Button.ClickListener & java.io.Serializable) event -> {
			LOGGER.debug("btn save pressed");
			saveAction(data);
		});
		container.addComponent(save);		
		Button cancel = RedesignedComponentsFactory.inTableBtn(VaadinIcons.ROTATE_LEFT);
		cancel.setDescription(Messages.message("common.cancel"));
		cancel.addClickListener((Button.ClickListener & java.io.Serializable) event -> {
			LOGGER.debug("btn cancel pressed");
			cancelAction(data);
		});		
		container.addComponent(cancel);
	}
	
	public void setCurrentlyEdited(T currentlyEdited) {
        this.currentlyEdited = currentlyEdited;
    }
	
	public T getCurrentlyEdited() {
		return currentlyEdited;
	}
	
	/**
	 * For the edited row, properties accepted by isTextFieldProperty get a FieldWithIndicator and
	 * the rest come from additionalFields, which may return null. Any field returned is stretched
	 * to full width. Every other row gets getFieldInReadMode, which is null by default.
	 */
	public Field<?> createField(Container container, Object itemId,	Object propertyId, Component uiContext) {
		T tableData = ((BeanContainer<Integer, T>) container).getItem(itemId).getBean();
		Field<?> field  = null;
		if(isCurrentlyEditedAttribute(tableData)) {
			if(isTextFieldProperty(propertyId, tableData)) {
				FieldWithIndicator myField = new FieldWithIndicator();
				field = myField;
				// Registered so showError can mark it later; the cast requires property ids to be
				// Strings.
				editionFields.put((String)propertyId, field);
			}
			else {
				field = additionalFields(propertyId);
			}			
			if(field!=null){
				field.setWidth(100, Sizeable.Unit.PERCENTAGE);
			}
			return field;
		}
		return getFieldInReadMode(propertyId, tableData);
	}
	
	protected Field<?> getFieldInReadMode(Object propertyId, T data) {
		return null;
	}
	
	protected abstract boolean isTextFieldProperty(Object propertyId, T data);

	
	
	protected abstract Field<?> additionalFields(Object propertyId);

	
	/**
	 * The first message starts the buffer and later ones are prefixed with a newline, so
	 * append("a") then append("b") gives "a\nb".
	 */
	protected void append(String s) {
		if (problems == null) {
			problems = new StringBuilder(s);
		} else {
			problems.append("\n");
			problems.append(s);
		}
	}
	
	/**
	 * BindException serves as the Errors holder, with the object name "data". Only field errors
	 * are reported, so a run with nothing but global errors returns false while problems stays
	 * null. A valid run returns true and leaves problems untouched.
	 */
	protected boolean isValid(T data, Validator validator) {
		BindException errors = new BindException(data, "data");
		validator.validate(data, errors);
		if (errors.hasErrors()) {
			problems = null;
			for (FieldError error : errors.getFieldErrors()) {
				append(getMessage(error));
				showError(error);
			}
			return false;
		}
		return true;
	}

	/**
	 * Falls back to the error code when the validator gave no default message.
	 */
	private String getMessage(FieldError error) {
		String message = error.getDefaultMessage();
		if(message==null) {
			message = error.getCode();
		}
		return message;
	}

	/**
	 * Only FieldWithIndicator and ComboWithIndicator receive the message; any other field type,
	 * including CheckboxWithIndicator, gets no marker. Hiding the built-in validation indicator
	 * leaves the UserError as the only visible marker.
	 */
	private void showError(FieldError error) {
		Field<?> field = editionFields.get(error.getField());
		if(field instanceof AbstractTableWithEdition.FieldWithIndicator) {
			((FieldWithIndicator) field).setValidationVisible(false);
			((FieldWithIndicator) field).setComponentError(new UserError(getMessage(error)));
		}
		if(field instanceof AbstractTableWithEdition.ComboWithIndicator) {
			((ComboWithIndicator)field).setValidationVisible(false);
			((ComboWithIndicator)field).setComponentError(new UserError(getMessage(error)));
		}
	}
	
	protected CheckBox checkBoxField() {
		CheckBox field = new CheckBox();
		field.setImmediate(true);
		return field;
	}
	
	/**
	 * Registered under the given property so a validation error on that property can find it.
	 */
	protected CheckboxWithIndicator checkBoxWithIndicator(String property) {
		CheckboxWithIndicator field = new CheckboxWithIndicator();
		editionFields.put(property, field);
		return field;
	}
	
	/**
	 * Allows an empty selection, and immediate mode sends each change to the server at once.
	 */
	protected ComboBox comboBox() {
		ComboBox comboField = new ComboBox();
		comboField.setNullSelectionAllowed(true);
		comboField.setImmediate(true);
		return comboField;
	}
	
	
	
	/**
	 * Field used to be validable by validation framework. 
	 *
	 */
	public class FieldWithIndicator extends CustomField<String>{

		private static final long serialVersionUID = -7769352662975988542L;
		
		
		/**
		 * Created lazily in initTextField because setPropertyDataSource may run before
		 * initContent; the null check keeps a single instance for both paths.
		 */
		private TextField textField;

		@Override
		protected Component initContent() {
			HorizontalLayout fieldLayout = new HorizontalLayout();
			fieldLayout.setSizeFull();			
			initTextField();
			fieldLayout.addComponent(textField);
			return fieldLayout;
		}
		
		private void initTextField() {
			if(textField==null) {
				textField = new TextField();
				// Null values show as an empty box, and clearing the box does not write null back.
				textField.setNullRepresentation("");
				textField.setNullSettingAllowed(false);
				textField.setImmediate(true);
				textField.setWidth(100, Unit.PERCENTAGE);
				// Drops the error marker as soon as the user changes the value.
				textField.addValueChangeListener((ValueChangeListener & java.io.Serializable) event -> {
					textField.setComponentError(null);
				});
			}
		}

		@Override
		public Class<? extends String> getType() {
			return String.class;
		}
		
		@Override
		public void setComponentError(ErrorMessage componentError) {
			textField.setComponentError(componentError);
		};
		
		@Override
		public void setPropertyDataSource(@SuppressWarnings("rawtypes") Property newDataSource) {
			initTextField();
			textField.setPropertyDataSource(newDataSource);		
		}

	}
	
	
	
	public class ComboWithIndicator extends CustomField<String>{

		private static final long serialVersionUID = 6744653732576563476L;
		
		
		private ComboBox field;

		/**
		 * Created eagerly so callers can fill getField() with items before the field is bound or
		 * drawn.
		 */
		public ComboWithIndicator() {
			initComboField();
		}
		
		@Override
		protected Component initContent() {
			HorizontalLayout fieldLayout = new HorizontalLayout();
			fieldLayout.setSizeFull();			
			initComboField();
			fieldLayout.addComponent(field);
			return fieldLayout;
		}
		
		private void initComboField() {
			if(field==null) {
				field = new ComboBox();
				field.setImmediate(true);
				field.setWidth(100, Unit.PERCENTAGE);
				field.addValueChangeListener((ValueChangeListener & java.io.Serializable) event -> {
					field.setComponentError(null);
				});
			}
		}

		@Override
		public Class<? extends String> getType() {
			return String.class;
		}
		
		@Override
		public void setComponentError(ErrorMessage componentError) {
			field.setComponentError(componentError);
		};
		
		@Override
		public void setPropertyDataSource(@SuppressWarnings("rawtypes") Property newDataSource) {
			initComboField();
			// Keeps a value chosen before binding: if the combo already held X and the new
			// property holds Y, X is written back after binding, so X wins.
			Object value = field.getValue();
			field.setPropertyDataSource(newDataSource);	
			if(value!=null) {
				field.setValue(value);
			}
		}

		public ComboBox getField() {
			return field;
		}

	}
	
	
	public class CheckboxWithIndicator extends CustomField<Boolean>{

		private static final long serialVersionUID = 6744653732576563476L;
		
		
		private CheckBox field;

		/**
		 * Created eagerly, so getField() is usable before binding.
		 */
		public CheckboxWithIndicator() {
			initField();
		}
		
		@Override
		protected Component initContent() {
			HorizontalLayout fieldLayout = new HorizontalLayout();
			fieldLayout.setSizeFull();			
			initField();
			fieldLayout.addComponent(field);
			return fieldLayout;
		}
		
		private void initField() {
			if(field==null) {
				field = new CheckBox();
				field.setImmediate(true);				
				field.addValueChangeListener((ValueChangeListener & java.io.Serializable) event -> {
					field.setComponentError(null);
				});
			}
		}

		@Override
		public Class<? extends Boolean> getType() {
			return Boolean.class;
		}
		
		@Override
		public void setComponentError(ErrorMessage componentError) {
			field.setComponentError(componentError);
		};
		
		@Override
		public void setPropertyDataSource(@SuppressWarnings("rawtypes") Property newDataSource) {
			initField();
			field.setPropertyDataSource(newDataSource);	
		}

		public CheckBox getField() {
			return field;
		}

	}
	
	/**
	 * Read-only display: the bound String is HTML-escaped, then joined by a space to the icon's
	 * HTML, and the Label renders it in HTML mode.
	 */
	public class LabelWithIcon extends CustomField<String>{

		private static final long serialVersionUID = -7198758405706507315L;
		
		private FontAwesome icon;
		
		private Label field;

		public LabelWithIcon(FontAwesome icon) {
			this.icon = icon;
		}
		
		@Override
		protected Component initContent() {
			HorizontalLayout fieldLayout = new HorizontalLayout();
			fieldLayout.setSizeFull();			
			initField();
			fieldLayout.addComponent(field);
			return fieldLayout;
		}
		
		private void initField() {
			if(field==null) {
				field = new Label();
				field.setContentMode(ContentMode.HTML);
				field.setWidth(100, Unit.PERCENTAGE);
			}
		}

		@Override
		public Class<? extends String> getType() {
			return String.class;
		}
		
		@Override
		public void setPropertyDataSource(@SuppressWarnings("rawtypes") Property newDataSource) {
			initField();
			// Copies the value once at bind time; later changes to the property are not shown. A
			// value that is not a String throws ClassCastException.
			field.setValue(StringEscapeUtils.escapeHtml4((String)newDataSource.getValue()) + " " + icon.getHtml());
		}


	}
	
	
	
	public abstract void cancelEdit();

}
