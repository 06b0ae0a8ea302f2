/*
 * Builds, for one category, a vertical list of check boxes, one per search element, and keeps them
 * in step with the category check box it is given. The parameter matrix cell value element also
 * gets an extra config component, which stays hidden while its check box is unchecked. The panel
 * drives the group through setAllElementsValue, setElementValue and the config getters and
 * setters. The element listener and the panel's category listener work as a pair, using the
 * category check box's data as a one-shot flag.
 */
package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.CustomComponent;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;

class GlobalSearchElementCheckBoxGroup extends CustomComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSearchElementCheckBoxGroup.class);

    /**
     * A HashMap, so getCheckedElements and setAllElementsValue visit elements in no set order.
     */
    private Map<GlobalSearchElement, CheckBox> elementToCheckBoxMapping = new HashMap<>();
    /**
     * Holds entries only for elements that have extra config. Every lookup checks containsKey
     * first.
     */
    private Map<GlobalSearchElement, AdditionalConfigComponent> elementToAdditionalConfigComponentMapping = new HashMap<>();

    GlobalSearchElementCheckBoxGroup(CheckBox categoryCheckBox, GlobalSearchCategory category) {
        VerticalLayout layout = createGroupLayout();
        for (var searchElement : category.getSearchElements()) {
            createSearchElementComponent(layout, categoryCheckBox, searchElement);
        }
        setCompositionRoot(layout);
    }

    private VerticalLayout createGroupLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setStyleName("global-search-element-checkbox-group");
        return layout;
    }

    private void createSearchElementComponent(VerticalLayout layout, CheckBox categoryCheckBox, GlobalSearchElement searchElement) {
        CheckBox elementCheckBox = createElementCheckBox(searchElement);
        elementCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // The element comes from the check box data set in createElementCheckBox, which
                // holds the same value as searchElement.
                var element = (GlobalSearchElement) elementCheckBox.getData();
                LOGGER.debug("changing {} checkbox to {}", element, elementCheckBox.getValue());
                setAdditionalConfigVisibility(element, elementCheckBox.getValue());
                // The data flag must be set before the value. The category's listener sees
                // non-null data, clears it and skips setAllElementsValue. Example: the category is
                // unchecked and the user checks element A. The category becomes checked, but
                // element B stays unchecked instead of being checked too.
                if (isElementCheckedWithoutCheckedCategory(elementCheckBox.getValue(), categoryCheckBox.getValue())) {
                    categoryCheckBox.setData(true);
                    categoryCheckBox.setValue(true);
                } else if (areAllElementsCheckedOff()) {
                    categoryCheckBox.setValue(false);
                }
            }
        });
        layout.addComponent(elementCheckBox);
        elementToCheckBoxMapping.put(searchElement, elementCheckBox);
        createAdditionalConfigForElement(layout, searchElement);
    }

    private CheckBox createElementCheckBox(GlobalSearchElement searchElement) {
        CheckBox cb = new CheckBox(Messages.message("global.search.element." + searchElement.toString().toLowerCase()));
        // The listener above reads the element back from this data.
        cb.setData(searchElement);
        return cb;
    }

    private boolean isElementCheckedWithoutCheckedCategory(boolean elementValue, boolean categoryValue) {
        return elementValue && !categoryValue;
    }

    private void setAdditionalConfigVisibility(GlobalSearchElement element, boolean visible) {
        if (elementToAdditionalConfigComponentMapping.containsKey(element)) {
            elementToAdditionalConfigComponentMapping.get(element).setVisible(visible);
        }
    }

    /**
     * Returns true for an empty group, as no check box is checked.
     */
    private boolean areAllElementsCheckedOff() {
        for (CheckBox checkBox : elementToCheckBoxMapping.values()) {
            if (checkBox.getValue()) {
                return false;
            }
        }
        return true;
    }

    private void createAdditionalConfigForElement(VerticalLayout layout, GlobalSearchElement searchElement) {
        if (GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE == searchElement) {
            AdditionalConfigComponent matrixCellValueConfigComponent = new ParameterMatrixAdditionalConfigComponent();
            // Hidden until its element is checked; setAdditionalConfigVisibility then follows the
            // element's value.
            matrixCellValueConfigComponent.setVisible(false);
            layout.addComponent(matrixCellValueConfigComponent);
            elementToAdditionalConfigComponentMapping.put(searchElement, matrixCellValueConfigComponent);
        }
    }

    /**
     * Each setValue fires that element's listener. Config is reset only when unchecking, so
     * checking again keeps the values entered earlier.
     */
    void setAllElementsValue(boolean value) {
        LOGGER.debug("setting elements:{} to:{}", elementToCheckBoxMapping.values(), value);
        for (Map.Entry<GlobalSearchElement, CheckBox> entry : elementToCheckBoxMapping.entrySet()) {
            entry.getValue().setValue(value);
            if (!value) {
                resetAdditionalConfigFieldsIfExists(entry.getKey());
            }
        }
    }

    /**
     * Unchecking also resets the element's extra config. An element outside this category's group
     * throws instead of being ignored.
     */
    void setElementValue(GlobalSearchElement element, boolean value) {
        if (elementToCheckBoxMapping.containsKey(element)) {
            elementToCheckBoxMapping.get(element).setValue(value);
            if (!value) {
                resetAdditionalConfigFieldsIfExists(element);
            }
        } else {
            throw new IllegalArgumentException("no given element:" + element + " in this group");
        }
    }

    private void resetAdditionalConfigFieldsIfExists(GlobalSearchElement element) {
        if (elementToAdditionalConfigComponentMapping.containsKey(element)) {
            elementToAdditionalConfigComponentMapping.get(element).resetComponents();
        }
    }

    Collection<GlobalSearchElement> getCheckedElements() {
        Collection<GlobalSearchElement> checkedElements = new ArrayList<>();
        for (Map.Entry<GlobalSearchElement, CheckBox> entry : elementToCheckBoxMapping.entrySet()) {
            if (entry.getValue().getValue()) {
                checkedElements.add(entry.getKey());
            }
        }
        return checkedElements;
    }

    /**
     * Gives an empty map for elements without extra config. The panel's
     * getCheckedElementsAdditionalConfig leaves such elements out of its result.
     */
    Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues(GlobalSearchElement element) {
        return elementToAdditionalConfigComponentMapping.containsKey(element) ?
                elementToAdditionalConfigComponentMapping.get(element).getAdditionalConfigValues() :
                Collections.emptyMap();
    }

    /**
     * Unlike getAdditionalConfigValues, this throws when the element has no config component.
     */
    void setAdditionalConfigValues(GlobalSearchElement element, Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValueMapping) {
        if (elementToAdditionalConfigComponentMapping.containsKey(element)) {
            elementToAdditionalConfigComponentMapping.get(element).setAdditionalConfigValues(additionalConfigValueMapping);
        } else {
            throw new IllegalArgumentException("there is no additional config component for element "+element);
        }

    }
}
