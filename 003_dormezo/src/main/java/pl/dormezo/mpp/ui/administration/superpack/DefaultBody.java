/*
 * Builds the edit form for one pack step by reflecting over the declared fields of the step object
 * and creating one row per field, with a name label, an input chosen by field type and a help
 * button. Each input starts from the field's current value and writes changes straight back into
 * the step through a listener, so the step object is the form's shared state. Steps whose name
 * starts with the Multi prefix keep their files and versions text fields so the owner can update
 * them later. Import steps also get a separator and a filter panel below the fields.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.google.common.collect.Sets;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.datefield.DateResolution;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.util.ui.button.ContextHelpButton;
import pl.dormezo.mpp.utils.xml.XMLUtils;

public class DefaultBody extends VerticalLayout {

	/**
	 * Step names starting with this prefix get the files and versions handling in setReadOnly and
	 * setFieldsForListeners.
	 */
	private static final String MULTI_PREFIX = "Multi";
	/**
	 * Declared field names that never get a form row.
	 */
	static final Set<String> FIELD_TO_OMMIT =  Sets.newHashSet("serialVersionUID", "value", "filter");
	/**
	 * Only these field names get a help key qualified by the step name; every other name uses one
	 * key shared by all steps, as getKey shows.
	 */
	private static final Set<String> UNIQUE_FIELD_NAMES =  Sets.newHashSet("code", "description", "file", "region", "version", "regionFrom");
	/**
	 * In Multi steps, text fields with these names are shown disabled.
	 */
	private static final Set<String> READONLY_FIELD_NAMES =  Sets.newHashSet("files", "versions");

	private static final long serialVersionUID = -4778102863018791918L;

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBody.class);
	private SimpleDateFormat formatter;
	/**
	 * Set only for Multi steps that declare files or versions fields; otherwise null.
	 */
	private TextField files;
	private TextField versions;



    DefaultBody(GuiPackStepBean stepBean, FilterDataProvider dataProvider, List<String> allProfiles, RegionService regionService) {
        this.setSizeFull();
		this.setSpacing(true);
		this.setMargin(true);
		// The formatter must exist before addFields, because createTextField uses it to name
		// default zip files.
		formatter = new SimpleDateFormat("_yyMMdd_HHmmss");

		addFields(stepBean);

        // Runs after addFields, so the filter appears below the field rows.
        addFilter(stepBean, dataProvider, allProfiles, regionService);
	}

	/**
	 * Precondition: only valid for a Multi step with a files field, because otherwise files is
	 * null.
	 */
	void setFilesValue(String value) {
		files.setValue(value);
	}

	void setVersionsValue(String value) {
		versions.setValue(value);
	}

	private void addFilter(GuiPackStepBean stepBean, FilterDataProvider dataProvider, List<String> allProfiles, RegionService regionService) {
		// Only import steps get a filter; other steps end with their field rows.
		if(!stepBean.isImport()) return;

		Label filterSeparationLabel = createSeparator();
		addComponent(filterSeparationLabel);

		addComponents(FilterFactory.createFilter(stepBean, dataProvider, allProfiles, regionService));
	}

	private Label createSeparator() {
		Label filterSeparationLabel = new Label("<hr />", ContentMode.HTML);
		filterSeparationLabel.setWidth(100, Unit.PERCENTAGE);
		return filterSeparationLabel;
	}

	private void addFields(GuiPackStepBean stepBean) {
		// getDeclaredFields covers only fields declared on the step's own class, not inherited
		// ones, and reflection gives no guaranteed order, so rows follow whatever order it
		// returns.
		Field[] fields = stepBean.getStep().getClass().getDeclaredFields();

        for (Field field : fields) {
            if (!FIELD_TO_OMMIT.contains(field.getName())) {
                HorizontalLayout layout = new HorizontalLayout();

                // Required fields are labelled with a trailing asterisk, see requiredSign.
                Label label = new Label(field.getName()+requiredSign(field));

                label.setWidth(176, Unit.PIXELS);
                layout.addComponent(label);
                // If initField fails, the row keeps only its label and no listener is attached.
                initField(stepBean, field).ifPresent(inputField -> {
					inputField.addValueChangeListener(new FieldValueChangeListener<>(field, stepBean, inputField));
					Component inputComponent = (Component) inputField;
					String helpMsg = Messages.superpackMessage(getKey(stepBean.getName(), field.getName()));
					// When no help message exists for the key, a fixed placeholder text is shown
					// instead.
					ContextHelpButton contextHelpButton = new ContextHelpButton(inputComponent, StringUtils.isNotBlank(helpMsg) ? helpMsg : "w opracowaniu...");

					layout.addComponent(inputComponent);
					layout.addComponent(contextHelpButton);
					layout.setComponentAlignment(contextHelpButton, Alignment.MIDDLE_CENTER);
                });

                addComponent(layout);
            }
        }
	}

	/**
	 * Example: step LoadRegion with field code gives LoadRegion.code, while field files gives just
	 * files.
	 */
	public static String getKey(String stepName, String fieldName) {
		StringBuilder key = new StringBuilder();
		if (UNIQUE_FIELD_NAMES.contains(fieldName)){
			key.append(stepName).append('.');
		}
		key.append(fieldName);
		return key.toString();
	}

	private Optional<HasValue<?>> initField(GuiPackStepBean stepBean, Field field) {
		try {
			field.setAccessible(true);
			// Matching is by substring of the fully qualified type name and the first match wins,
			// so ErrorType is tested before PropertyType, Boolean and the calendar. Anything
			// unmatched becomes a text field.
			if (field.getType().getName().contains("ErrorType")) {
				return Optional.of(createComboError(stepBean, field));
			}else if (field.getType().getName().contains("PropertyType")) {
				return Optional.of(createComboType(stepBean, field));
			} else if (field.getType().getName().contains("Boolean")) {
				return Optional.of(createComboBoolean(stepBean, field));
			} else if (field.getType().getName().contains("XMLGregorianCalendar")) {
				return Optional.of(createCalendarField(stepBean, field));
			} else {
				return Optional.of(createTextField(stepBean, field));
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			LOGGER.error("",e);
		}
		return Optional.empty();
	}

	private HasValue<String> createTextField(GuiPackStepBean stepBean, Field field) throws IllegalAccessException {
		TextField textField = new TextField();

        textField.setWidth(200, Unit.PIXELS);
		// A non-null field value is read and shown as a String.
		if (field.get(stepBean.getStep()) != null) {
			textField.setValue((String) field.get(stepBean.getStep()));
		} else if (StringUtils.equals("file", field.getName())) {
			// Example: step LoadRegion gives region, then the formatted timestamp, then .zip.
			textField.setValue(getName(stepBean.getName()) + formatter.format(new Date()) + ".zip");
			// Written back directly because the value listener is added only after initField
			// returns, so this setValue does not reach the step.
			field.set(stepBean.getStep(), textField.getValue());
		}
		setReadOnly(textField, stepBean, field.getName());
		setFieldsForListeners(textField, stepBean, field.getName());
		return textField;
	}

	private void setFieldsForListeners(TextField textField, GuiPackStepBean stepBean, String name) {
		if (stepBean.getName().startsWith(MULTI_PREFIX) && "files".equals(name)){
			files = textField;
		}
		if (stepBean.getName().startsWith(MULTI_PREFIX) && "versions".equals(name)){
			versions = textField;
		}
	}

	private void setReadOnly(TextField textField, GuiPackStepBean stepBean, String name) {
		if (stepBean.getName().startsWith(MULTI_PREFIX)){
			textField.setEnabled(!READONLY_FIELD_NAMES.contains(name));
		}
	}

	/**
	 * Example: LoadRegion becomes region and DeleteRegion becomes region; other names are returned
	 * unchanged, case included.
	 */
	private String getName(String name) {
		if (name.startsWith("Load")){
			return name.substring(4).toLowerCase();
		}
		if (name.startsWith("Delete")){
			return name.substring(6).toLowerCase();
		}
		return name;
	}

	private HasValue<?> createCalendarField(GuiPackStepBean stepBean, Field field) throws IllegalAccessException {
		DateField dateField = new DateField();
		dateField.setWidth(200, Unit.PIXELS);
		dateField.setDateFormat("yyyy-MM-dd HH:mm:ss");
		dateField.setResolution(DateResolution.DAY);
		if (field.get(stepBean.getStep())!=null){
			// Only the date part is kept, matching the DAY resolution, and the time of day in the
			// stored calendar is dropped.
			dateField.setValue(((XMLGregorianCalendar) field.get(stepBean.getStep())).toGregorianCalendar().toZonedDateTime().toLocalDate());
		}
		return dateField;
	}

	private HasValue<Boolean> createComboBoolean(GuiPackStepBean stepBean, Field field) throws IllegalAccessException {
		ComboBox<Boolean> typeField = new ComboBox<>();
        typeField.setWidth(200, Unit.PIXELS);
        // An empty selection lets the user set the Boolean field back to null.
        typeField.setEmptySelectionAllowed(true);
        typeField.setItems(Boolean.TRUE, Boolean.FALSE);
        if (field.get(stepBean.getStep())!=null){
            typeField.setValue((Boolean) field.get(stepBean.getStep()));
        }
		return typeField;
	}

    private HasValue<PropertyType> createComboType(GuiPackStepBean stepBean, Field field) throws IllegalAccessException {
        ComboBox<PropertyType> typeField = new ComboBox<>();
        typeField.setWidth(200, Unit.PIXELS);
        // Unlike the error and Boolean combos, a property type cannot be cleared once chosen.
        typeField.setEmptySelectionAllowed(false);
        typeField.setItems(PropertyType.values());
        // The intersection cast makes the lambda serializable, so the caption generator can be
        // serialized with the component.
        typeField.setItemCaptionGenerator((ItemCaptionGenerator & Serializable) item -> ((PropertyType) item).value());
        if (field.get(stepBean.getStep())!=null){
            typeField.setValue((PropertyType) field.get(stepBean.getStep()));
        }
        return typeField;
    }

    private HasValue<ErrorType> createComboError(GuiPackStepBean stepBean, Field field) throws IllegalAccessException {
        ComboBox<ErrorType> typeField = new ComboBox<>();
        typeField.setWidth(200, Unit.PIXELS);
        typeField.setEmptySelectionAllowed(true);
        typeField.setItems(ErrorType.values());
        typeField.setItemCaptionGenerator((ItemCaptionGenerator & Serializable) item -> ((ErrorType) item).value());
        if (field.get(stepBean.getStep())!=null){
            typeField.setValue((ErrorType) field.get(stepBean.getStep()));
        }
        return typeField;
    }

    private String requiredSign(Field field) {
		return isRequired(field) ? " *" : "";
	}

	// a field counts as required when one of its annotations renders with required=true
	static boolean isRequired(Field field){
		for (Annotation a: field.getAnnotations()) {
			// Matches on the annotation's toString text, so any annotation whose text contains
			// required=true counts, whatever its type.
			if ( a.toString().contains("required=true")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Pushes every value change of one input back into the matching field of the step object.
	 */
	private final class FieldValueChangeListener<T> implements HasValue.ValueChangeListener<T>{
		/**
		 * Field is not serializable, so field and stepBean are left out when the listener is
		 * serialized.
		 */
		private final transient Field field;
		private final transient GuiPackStepBean stepBean;
		private final HasValue<?> textField;
		private static final long serialVersionUID = 4651022294507874948L;

		private FieldValueChangeListener(Field field, GuiPackStepBean stepBean, HasValue<?> textField) {
			this.field = field;
			this.stepBean = stepBean;
			this.textField = textField;
		}

		@Override
		public void valueChange(HasValue.ValueChangeEvent event) {
			try {
				field.setAccessible(true);
				if (field.getType().getName().contains("XMLGregorianCalendar")) {
					// Date fields hold a LocalDate, so it is converted back to an
					// XMLGregorianCalendar before storing; every other input's value is stored as
					// is.
					field.set(stepBean.getStep(), XMLUtils.getXMLCalendar(((DateField) textField).getValue()));
				} else {
					field.set(stepBean.getStep(), textField.getValue());
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// On a reflection failure the error is only logged and the step keeps its previous
				// value, while the input still shows the new one.
				LOGGER.error("",e);
			}
		}
	}
}
