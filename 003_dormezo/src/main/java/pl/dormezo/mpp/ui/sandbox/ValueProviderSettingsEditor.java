/*
 * Builds the editors for a suggested-value configuration: one edits a free list of enum values in
 * a table, the other picks a parameter and one of its input levels from two combo boxes. Both
 * follow the same contract: init stores the given configuration and loads its provider settings
 * into the widgets, and updateModelValueProviderSettings later writes the widget state back into
 * that same object. Because the model is kept only by init, init must run before any update call.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.FormLayout;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.sandbox.form.EnumSuggestedValuesProvider;
import pl.dormezo.mpp.mp.sandbox.form.MpEnumSuggestedValuesProvider;
import pl.dormezo.mpp.mp.sandbox.form.SuggestedValuesProvider;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.form.TableFieldFactory;
import pl.dormezo.mpp.util.ui.TableUtil;

/**
 * Shared contract for settings editors; each implementation keeps the configuration passed to init
 * and mutates it on update.
 */
public interface ValueProviderSettingsEditor extends Component {

	void init(String valueProviderKey, SuggestedValueConfigurationDto valueConfig);

	void updateModelValueProviderSettings();

	class EnumValueProviderSettingsEditor extends CustomComponent
			implements ValueProviderSettingsEditor {
		private static final long serialVersionUID = -1602588277700914879L;
		/**
		 * Links this editor to the provider class whose settings it edits.
		 */
		public static final Class<? extends SuggestedValuesProvider> VALUE_PROVIDER_CLASS = EnumSuggestedValuesProvider.class;
		private SuggestedValueConfigurationDto model;
		private final transient EnumSuggestedValuesProvider enumSuggestedValuesProvider = new EnumSuggestedValuesProvider();
		private Table valueListTable;

		public EnumValueProviderSettingsEditor() {
			setSizeFull();
			initComponents();
		}

		private void initComponents() {
			VerticalLayout mainLayout = new VerticalLayout();
			mainLayout.setSizeFull();
			// The add button inserts an empty row that the user then fills in through the editable
			// table.
			mainLayout.addComponent(UIToolKit.newButton().withIconOnly(UITheme.ICON_ADD)
						.withCaption(Messages.message("common.add"))
						.withClickListener(new Button.ClickListener() {
							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								valueListTable.addItem();
							}
						}).build());
			valueListTable = new Table();
			valueListTable.setEditable(true);
			// The empty-string default makes rows added by the button start as "" rather than
			// null.
			valueListTable.addContainerProperty("value", String.class, "",
						Messages.message("common.column.value"), null, Table.Align.LEFT);
			valueListTable.setColumnExpandRatio("value", 1f);
			valueListTable.addGeneratedColumn("actions", new TableUtil.RemoveButtonColumnGenerator(valueListTable));
			valueListTable.setColumnHeader("actions", Messages.message("common.remove"));
			valueListTable.setColumnWidth("actions", 45);
			valueListTable.setPageLength(6);
			// The table sets no data map, so the shared factory treats every column as editable
			// and gives the value column its text-field settings.
			valueListTable.setTableFieldFactory(TableFieldFactory.get());
			valueListTable.setSizeFull();
			mainLayout.addComponent(valueListTable);
			mainLayout.setExpandRatio(valueListTable, 1f);
			setCompositionRoot(mainLayout);
		}

		@Override
		public void init(String valueProviderKey, SuggestedValueConfigurationDto model) {
			this.model = model;
			// Clearing first keeps a second init with another configuration from appending to the
			// rows of the previous one.
			valueListTable.getContainerDataSource().removeAllItems();
			Collection<String> startingValueList = enumSuggestedValuesProvider.getSuggestedValues(model.getValueProviderSettings());
			for (String nextValue : startingValueList) {
				// addItem returns the generated row id, which is needed to fetch the item and set
				// its value.
				Item newItem = valueListTable.getItem(valueListTable.addItem());
				newItem.getItemProperty("value").setValue(nextValue);
			}
		}

		@Override
		public void updateModelValueProviderSettings() {
			List<String> newValues = getNewEnumValuesList();
			model.setValueProviderSettings(newValues);
		}

		/**
		 * Reads the value column in the container's row order, so the saved list keeps the table's
		 * order; duplicates and empty entries are kept as entered, and a cleared cell can come
		 * back as null because the field factory allows null setting on text fields.
		 */
		public List<String> getNewEnumValuesList() {
			Collection<?> itemIds = valueListTable.getContainerDataSource().getItemIds();
			List<String> newValues = new ArrayList<>(itemIds.size());
			for (Object nextId : itemIds) {
				String nextValue = (String) valueListTable.getItem(nextId).getItemProperty("value").getValue();
				newValues.add(nextValue);
			}
			return newValues;
		}
	}

	class MpValueProviderSettingsEditor extends CustomComponent
			implements ValueProviderSettingsEditor {
		private static final long serialVersionUID = -6411260556206133112L;
		public static final Class<? extends SuggestedValuesProvider> VALUE_PROVIDER_CLASS = MpEnumSuggestedValuesProvider.class;
		/**
		 * Supplies the parameter list, read once when the combo box is built.
		 */
		private final transient SandboxTypesDefinitionPresenter presenter;
		private ComboBox parameterNameField;
		private ComboBox levelCodeField;
		private SuggestedValueConfigurationDto model;

		/**
		 * The presenter must be set before initComponents, which immediately asks it for all
		 * parameters.
		 */
		public MpValueProviderSettingsEditor(SandboxTypesDefinitionPresenter presenter) {
			this.presenter = presenter;
			initComponents();
		}

		private void initComponents() {
			FormLayout mainLayout = new FormLayout();
			mainLayout.setSizeFull();
			// The parameter listener refers to levelCodeField, which is created just below; this
			// is fine because the listener runs only on later value changes.
			initParameterNameField();
			mainLayout.addComponent(parameterNameField);
			levelCodeField = new ComboBox(Messages.message("parametrization.parameters.levels.code"));
			levelCodeField.setNullSelectionAllowed(false);
			levelCodeField.setSizeFull();
			levelCodeField.setFilteringMode(FilteringMode.CONTAINS);
			mainLayout.addComponent(levelCodeField);
			setCompositionRoot(mainLayout);
		}

		private void initParameterNameField() {
			BeanContainer<String, ParameterDto> parameterContainer = new BeanContainer<>(ParameterDto.class);
			// Item ids are parameter names, so the combo's value is a name string; that string is
			// what goes under "param.code".
			parameterContainer.setBeanIdProperty("name");
			parameterContainer.addAll(presenter.getAllParameters());
			parameterNameField = new ComboBox(
						Messages.message("parametrization.parameters.properties.parameterName"),
						parameterContainer);
			parameterNameField.addValueChangeListener(new Property.ValueChangeListener() {
				private static final long serialVersionUID = -3871949636775043991L;

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// Every parameter change rebuilds the level choices from the selected
					// parameter's input levels; a null selection leaves the level box empty.
					String parameterCode = (String) event.getProperty().getValue();
					if (parameterCode == null) {
						levelCodeField.removeAllItems();
					} else {
						BeanItem<ParameterDto> item = (BeanItem<ParameterDto>) parameterNameField.getItem(parameterCode);
						populateLevelCodeField(item.getBean());
					}
				}
			});
			parameterNameField.setNullSelectionAllowed(false);
			// Immediate mode sends the selection to the server at once, so the level list
			// refreshes while the form is still open.
			parameterNameField.setImmediate(true);
			parameterNameField.setSizeFull();
			parameterNameField.setFilteringMode(FilteringMode.CONTAINS);
		}

		/**
		 * Keeps the previous level when the new parameter also has it, otherwise picks the first
		 * level, otherwise null. Example: "L2" selected, new levels [L1, L2] keeps L2; levels [L3]
		 * gives L3; no levels gives null.
		 */
		private void populateLevelCodeField(ParameterDto selectedParameter) {
			String previouslySelectedId = (String) levelCodeField.getValue();
			List<InputLevelDto> inputLevels = selectedParameter.getInputLevels();
			BeanContainer<String, InputLevelDto> levelsContainer = new BeanContainer<>(InputLevelDto.class);
			levelsContainer.setBeanIdProperty("code");
			levelsContainer.addAll(inputLevels);
			// Replacing the container drops the options of the previously selected parameter.
			levelCodeField.setContainerDataSource(levelsContainer);
			if (previouslySelectedId != null && levelsContainer.containsId(previouslySelectedId)) {
				levelCodeField.setValue(previouslySelectedId);
			} else if (!inputLevels.isEmpty()) {
				levelCodeField.setValue(inputLevels.get(0).getCode());
			} else {
				levelCodeField.setValue(null);
			}
		}

		@Override
		public void init(String valueProviderKey, SuggestedValueConfigurationDto model) {
			this.model = model;
			Map<String, String> valueMap = model.getValueProviderSettings();
			if (valueMap == null) {
				parameterNameField.setValue(null);
				levelCodeField.setValue(null);
			} else {
				// The parameter is set first because its listener rebuilds the level list and
				// picks a default level; the stored level set on the next line then overrides that
				// default. In the reverse order the listener would replace the stored level.
				parameterNameField.setValue(valueMap.get("param.code"));
				levelCodeField.setValue(valueMap.get("param.level"));
			}
		}

		@Override
		public void updateModelValueProviderSettings() {
			// Both keys are written one at a time and may be null when nothing is selected.
			model.setValueProviderSettingsProperty("param.code", (String) parameterNameField.getValue());
			model.setValueProviderSettingsProperty("param.level", (String) levelCodeField.getValue());
		}
	}
}
