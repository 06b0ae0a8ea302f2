/*
 * Edits which suggested-values provider an attribute uses, along with that provider's settings.
 * initialize loads the attribute's SuggestedValueConfigurationDto from the presenter, fills the
 * combo with the presenter's provider names and selects the stored one. Each selection swaps the
 * matching ValueProviderSettingsEditor into the bottom grid row, together with a localized
 * description. accept lets the active editor write its settings into the model, sets the chosen
 * provider name and hands the model back to the presenter.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Label;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.sandbox.form.SuggestedValuesProvider;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

public class SandboxAttributePropertiesWindow extends DialogBox.AcceptCancelDialogBox {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(SandboxAttributePropertiesWindow.class);

    private ComboBox valueProviderType;
    private transient SandboxTypesDefinitionPresenter presenter;
    private Label valueProviderTypeDescription;
    private GridLayout container;
    private SuggestedValueConfigurationDto model;
    private ValueProviderSettingsEditor settingsEditor;
    private transient Map<String, ValueProviderSettingsEditor> providerNamesToEditors;

    //~ CONSTRUCTORS //////////////////////////////////////////////////////////////////////////////////////////////////

    public SandboxAttributePropertiesWindow(Integer attributeId, SandboxTypesDefinitionPresenter presenter) {
        // initialize uses the presenter, so it runs only after this assignment. It also uses
        // valueProviderType and container, so initBodyComponent must already have run.
        this.presenter = presenter;
        initialize(attributeId);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setCaption(Messages.message("sandbox.model.attributeSettings"));
    }

    @Override
    protected Component initBodyComponent() {
        // Row 0 holds the provider label and combo, and row 1 the description. Row 2 takes all
        // spare height and is the slot for the active settings editor, spanning both columns.
        container = new GridLayout(2, 3);
        container.setColumnExpandRatio(1, 0.75f);
        container.setColumnExpandRatio(0, 0.25f);
        container.setRowExpandRatio(2, 1f);
        container.setSizeFull();
        container.setSpacing(true);
        int row = 0;
        container.addComponent(new Label(Messages.message("sandbox.model.attributeSettings.valueProviderType")), 0,
                row);
        container.addComponent(valueProviderType = new ComboBox(), 1, row);
        // A null data source makes the Vaadin select create a fresh IndexedContainer, which
        // fillValueProviderTypeFieldContainer later casts to and fills.
        valueProviderType.setContainerDataSource(null);
        valueProviderType.setWidth("100%");
        valueProviderType.setNewItemsAllowed(false);
        valueProviderType.setImmediate(true);
        valueProviderType.setNullSelectionAllowed(true);
        valueProviderType.setFilteringMode(FilteringMode.CONTAINS);
        // Item ids are raw provider names while this property holds the localized caption, so
        // getValue returns the name, not the label.
        valueProviderType.addContainerProperty("name", String.class, null);
        valueProviderType.setItemCaptionPropertyId("name");
        valueProviderType.addValueChangeListener(new Property.ValueChangeListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                String name = (String) event.getProperty().getValue();
                // Clearing the selection removes the editor and shows the choose-a-provider prompt
                // in place of a description.
                if (StringUtils.isBlank(name)) {
                    setValueProviderSettingsEditorAndDescription(null, null);
                } else {
                    changeValueProviderSettingsEditor(name);
                }
            }
        });

        row++;
        valueProviderTypeDescription = new Label("", ContentMode.HTML);
        container.addComponent(valueProviderTypeDescription, 1, row, 1, row);

        return container;
    }

    private void initValueEditors() {
        providerNamesToEditors = new HashMap<>();
        // Keys are the bean names the presenter maps each editor's provider class to, and only
        // these two providers get an editor.
        Map<Class<? extends SuggestedValuesProvider>, String> providerClassesToBeanNames = presenter.getProviderClassesToBeanNamesMap();
        final ValueProviderSettingsEditor.EnumValueProviderSettingsEditor enumEditor = new ValueProviderSettingsEditor.EnumValueProviderSettingsEditor();
        providerNamesToEditors.put(providerClassesToBeanNames.get(ValueProviderSettingsEditor.EnumValueProviderSettingsEditor.VALUE_PROVIDER_CLASS), enumEditor);
        final ValueProviderSettingsEditor.MpValueProviderSettingsEditor mpEditor = new ValueProviderSettingsEditor.MpValueProviderSettingsEditor(presenter);
        providerNamesToEditors.put(providerClassesToBeanNames.get(ValueProviderSettingsEditor.MpValueProviderSettingsEditor.VALUE_PROVIDER_CLASS), mpEditor);
    }

    private void initialize(Integer attributeId) {
        log.info("Starting editing sandbox attribute with id: {}", attributeId);
        // Editors are built first because the check below needs the map. It rejects a stored
        // provider name that has no editor with an IllegalStateException.
        initValueEditors();
        model = presenter.getAttributeSuggestedValuesConfiguration(attributeId);
        fillValueProviderTypeFieldContainer(presenter.getAvailableValueProviderTypes());

        String valueProviderName = model.getValueProviderName();
        if (!StringUtils.isEmpty(valueProviderName) && !providerNamesToEditors.containsKey(valueProviderName)) {
            String msg = String.format("Unrecognized value provider name: %s", valueProviderName);
            log.error(msg);
            throw new IllegalStateException(msg);
        }

        if (StringUtils.isEmpty(valueProviderName)) {
            setValueProviderSettingsEditorAndDescription(null, null);
        } else {
            // Setting the value fires the combo's change listener, which initializes the editor
            // from the model and places it. The items were filled first so the stored name can
            // match an item id.
            valueProviderType.setValue(valueProviderName);
        }
    }

    @Override
    public void accept() {
        if (settingsEditor
                != null) { //save editor's model data into presented model
            // Runs before the name is written so the model carries the active editor's settings.
            // With no provider chosen this is skipped, and the name written below may be null.
            settingsEditor.updateModelValueProviderSettings();
        }
        this.model.setValueProviderName((String) valueProviderType.getValue());
        presenter.configureAttributeSuggestedValues(model);
        close();
    }

    private void changeSelectedValueProviderTypeDescription(String text) {
        // The text is HTML-escaped because the label renders HTML, so only the wrapping span and
        // italics act as markup.
        this.valueProviderTypeDescription.setValue("<span style=\"font-size:11px;\"><i>" +
                StringEscapeUtils.escapeHtml4(text) + "</i></span>");
    }

    private void changeValueProviderSettingsEditor(String providerName) {
        settingsEditor = providerNamesToEditors.get(providerName);
        // One editor instance per provider is reused on every selection, so init reloads it from
        // the model each time. For provider name abc the description key is
        // suggestedValuesProvider.abc.description.
        settingsEditor.init(providerName, model);
        setValueProviderSettingsEditorAndDescription(Messages.message(
                "suggestedValuesProvider." + providerName + ".description"), settingsEditor);
    }

    private void setValueProviderSettingsEditorAndDescription(String desc, ValueProviderSettingsEditor editor) {
        changeSelectedValueProviderTypeDescription(
                StringUtils.isEmpty(desc) ? Messages.message("sandbox.model.attributeSettings" +
                        ".chooseValueProvider") : desc);
        // The row 2 slot is emptied first so that at most one editor is shown after switching or
        // clearing.
        container.removeComponent(0, 2);
        if (editor != null) {
            container.addComponent(editor, 0, 2, 1, 2);
        }
    }

    private void fillValueProviderTypeFieldContainer(List<String> names) {
        // This local container shadows the grid field. It is the IndexedContainer created by
        // setContainerDataSource(null).
        IndexedContainer container = (IndexedContainer) valueProviderType.getContainerDataSource();
        for (String name : names) {
            Item item = container.addItem(name);
            item.getItemProperty("name").setValue(Messages.message("suggestedValuesProvider." + name + ".label"));
        }
    }
}
