/*
 * Provides the extra settings for parameter matrix searches: a text field for a parameter code and
 * a radio group choosing a ParameterMatrixSearchMode, stacked vertically. Both widgets are created
 * once in the constructor and kept in fields, so resetting, reading and writing all act on the
 * same widgets. Values pass out and in as a map keyed by AdditionalConfigKey, where PARAMETER_CODE
 * holds the text and PARAMETER_MATRIX_SEARCH_MODE holds the selected enum constant.
 */
package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.Layout;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.ui.OptionGroup;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.HashMap;
import java.util.Map;

import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration.AdditionalConfigKey;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;
import pl.dormezo.mpp.ui.Messages;

class ParameterMatrixAdditionalConfigComponent extends AdditionalConfigComponent {
	private TextField parameterCodeTextField;
	private OptionGroup searchModeOptionGroup;

	ParameterMatrixAdditionalConfigComponent() {
		setSizeFull();
		setCompositionRoot(createParameterMatrixCellValueExtraConfiguration());
	}


	/**
	 * The two fields are assigned here, during construction, so they are set before
	 * resetComponents or the map methods run.
	 */
	private Layout createParameterMatrixCellValueExtraConfiguration() {
		VerticalLayout layout = createRootLayout();
		parameterCodeTextField = createParameterCodeTextField();
		layout.addComponent(parameterCodeTextField);
		searchModeOptionGroup = createSearchModeRadioButtonGroup();
		layout.addComponent(searchModeOptionGroup);
		return layout;
	}


	private VerticalLayout createRootLayout() {
		VerticalLayout layout = new VerticalLayout();
		layout.setSizeFull();
		layout.setSpacing(true);
		return layout;
	}


	private TextField createParameterCodeTextField() {
		TextField parameterCodeTextField = new TextField();
		parameterCodeTextField.setInputPrompt(Messages.message("global.search.element.additional.config.parameter.matrix.parameter.code"));
		parameterCodeTextField.setDescription(Messages.message("global.search.element.additional.config.parameter.matrix.parameter.code.description"));
		return parameterCodeTextField;
	}

	private OptionGroup createSearchModeRadioButtonGroup() {
		OptionGroup optionGroup = new OptionGroup(Messages.message("global.search.element.additional.config.parameter.matrix.search.mode"));
		// The searchMode property stores the constant and the caption property supplies the
		// displayed text.
		optionGroup.addContainerProperty("searchMode", ParameterMatrixSearchMode.class, null);
		optionGroup.addContainerProperty("caption", String.class, null);
		optionGroup.setItemCaptionPropertyId("caption");
		for (ParameterMatrixSearchMode searchMode : ParameterMatrixSearchMode.values()) {
			// Each item id is the enum constant itself, so the group's value is a
			// ParameterMatrixSearchMode.
			Item item = optionGroup.addItem(searchMode);
			item.getItemProperty("searchMode").setValue(searchMode);
			// The caption key ends with the lowercased mode text, so a mode printing as ABC reads
			// ...parameter.matrix.search.mode.abc.
			item.getItemProperty("caption").setValue(
					Messages.message("global.search.element.additional.config.parameter.matrix.search.mode." + searchMode.toString().toLowerCase()));
		}
		// CURRENT_VIEW is the default, and resetComponents restores the same value.
		optionGroup.select(ParameterMatrixSearchMode.CURRENT_VIEW);
		return optionGroup;
	}

	@Override
	void resetComponents() {
		parameterCodeTextField.clear();
		// Resetting empties the code and returns the mode to the same default as a new component.
		searchModeOptionGroup.setValue(ParameterMatrixSearchMode.CURRENT_VIEW);
	}

	@Override
	Map<AdditionalConfigKey, Object> getAdditionalConfigValues() {
		Map<AdditionalConfigKey, Object> configValues = new HashMap<>();
		// The map carries the text field's value as given, and the group's selected item id or
		// null when nothing is selected.
		configValues.put(AdditionalConfigKey.PARAMETER_CODE, parameterCodeTextField.getValue());
		configValues.put(AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE, searchModeOptionGroup.getValue());
		return configValues;
	}

	@Override
	void setAdditionalConfigValues(Map<AdditionalConfigKey, Object> configKeyToConfigMapping) {
		// A missing key leaves that widget unchanged. A PARAMETER_CODE value that is not a String
		// fails the cast with ClassCastException.
		if (configKeyToConfigMapping.containsKey(AdditionalConfigKey.PARAMETER_CODE)) {
			parameterCodeTextField.setValue((String) configKeyToConfigMapping.get(AdditionalConfigKey.PARAMETER_CODE));
		}
		if (configKeyToConfigMapping.containsKey(AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE)) {
			// The value should be a ParameterMatrixSearchMode constant, since the constants are
			// the group's item ids.
			searchModeOptionGroup.setValue(configKeyToConfigMapping.get(AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE));
		}
	}
}
