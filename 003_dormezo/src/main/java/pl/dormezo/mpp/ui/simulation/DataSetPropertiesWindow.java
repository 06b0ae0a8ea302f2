/*
 * Dialog for editing one data set definition: its series name, the element it follows, and a list
 * of overwritten parameter values. The constructor copies the model into fields that
 * initBodyComponent has already created. Each override becomes a ParameterFormProperty bean in a
 * container, and a table shows that container through the inner field factory. Accept writes the
 * name, element and overrides back into the same model object, closes the dialog and asks the
 * presenter to refresh data set configurations. Cancel leaves the model untouched, because edits
 * only reach the beans until updateModel runs.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.util.Map;

import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.form.FormPropertyProvider;
import pl.dormezo.mpp.ui.sandbox.form.TableFieldFactory;
import pl.dormezo.mpp.ui.test.MpElementDecorator;

public class DataSetPropertiesWindow extends DialogBox.AcceptCancelDialogBox {
    private static final long serialVersionUID = 1L;

    private TextField dataSetNameField;
    private ComboBox elementField;
    private GridLayout container;

    private Table overwrittenParametersTable;
    private BeanItemContainer<ParameterFormProperty> overwrittenParametersContainer;

    private transient SimulationPresenter presenter;
    /**
     * Edited in place by updateModel; no copy is made.
     */
    private transient DataSetDefinition model;

    DataSetPropertiesWindow(DataSetDefinition model, SimulationPresenter presenter) {
        super();
        this.presenter = presenter;
        initialize(model);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth("540px");
        setHeight("480px");
        setCaption(Messages.message("simulation.dataSeriesPopup.title"));
    }

    @Override
    protected Component initBodyComponent() {
        // Two columns by four rows. The label column takes a quarter of the extra width and the
        // field column three quarters. Row 3, which spans both columns with the overrides block,
        // takes all the extra height.
        container = new GridLayout(2, 4);
        container.setColumnExpandRatio(1, 0.75f);
        container.setColumnExpandRatio(0, 0.25f);
        container.setRowExpandRatio(3, 1);
        container.setSizeFull();
        container.setSpacing(true);

        int row = 0;

        container.addComponent(new Label(Messages.message("simulation.dataSeriesPopup.seriesName")), 0, row);
        container.addComponent(dataSetNameField = new TextField(), 1, row);
        dataSetNameField.setWidth("100%");

        row++;

        container.addComponent(new Label(Messages.message("simulation.dataSeriesPopup.element")), 0, row);
        container.addComponent(elementField = new ComboBox(), 1, row);
        elementField.setContainerDataSource(null);
        elementField.setWidth("100%");
        elementField.setNewItemsAllowed(false);
        elementField.setImmediate(true);
        elementField.setNullSelectionAllowed(false);
        elementField.setFilteringMode(FilteringMode.CONTAINS);
        elementField.addContainerProperty("name", String.class, null);
        // Item captions come from the "name" property, which the decorator bean container set in
        // initElementFieldContainer is also read through.
        elementField.setItemCaptionPropertyId("name");


        VerticalLayout vContainer = new VerticalLayout();
        vContainer.setSizeFull();
        vContainer.setSpacing(true);

        vContainer.addComponent(new Label(Messages.message("simulation.dataSeriesPopup.overwrittenParameters")));
        vContainer.addComponent(UIToolKit.newButton()
                .withDefaultWidth()
                .withCaption(Messages.message("common.add"))
                .withIcon(UITheme.ICON_ADD)
                .withFixedWidth()
                .withClickListener((Button.ClickListener & Serializable) event -> {
                    addParameterFromProperty();
                }).build());

        // Beans act as their own item ids here, which is why the factory casts itemId straight to
        // ParameterFormProperty and removes rows by passing the bean.
        overwrittenParametersContainer = new BeanItemContainer<>(ParameterFormProperty.class);

        ParameterTableFieldFactory fieldFactory = new ParameterTableFieldFactory();

        overwrittenParametersTable = UIToolKit.newTable()
                .withContainer(overwrittenParametersContainer, "property", "value")
                .withColumn("property", 200, fieldFactory)
                .withColumn("value", -1, fieldFactory)
                .withColumn("actions", 30, fieldFactory)
                .withEditableColumns("name", "value")
                .build();
        overwrittenParametersTable.setHeight("180px");
        overwrittenParametersTable.addStyleName("edit-mode");

        vContainer.addComponent(overwrittenParametersTable);
        vContainer.setExpandRatio(overwrittenParametersTable, 1.0f);

        container.addComponent(vContainer, 0, 3, 1, 3);
        return container;
    }

    private void addParameterFromProperty() {
        // A new row starts with an empty FormProperty, so its parameter combo shows no choice
        // until the user picks one.
        ParameterFormProperty p = new ParameterFormProperty();
        p.setProperty(new FormProperty());
        overwrittenParametersContainer.addBean(p);
    }

    private void initialize(DataSetDefinition model) {
        this.model = model;
        // Assumes initBodyComponent has already run; otherwise these fields would still be null.
        dataSetNameField.setValue(model.getDataSetName());

        initElementFieldContainer();
        // The combo value is an item id, so this computed id has to equal the "code" of one of the
        // loaded decorators for an element to appear selected.
        elementField.setValue(TestElement.testElementId(model.getType(), model.getName()));

        for (Map.Entry<String, Object> entry : model.getOverwrittenParameters().entrySet()) {
            ParameterFormProperty pfp = new ParameterFormProperty();
            // Values are shown as text. For example, an Integer 5 becomes "5", and updateModel
            // later writes back the String "5".
            pfp.setValue(String.valueOf(entry.getValue()));
            pfp.setProperty(presenter.getParameter(entry.getKey()));
            overwrittenParametersContainer.addBean(pfp);
        }
    }


    private void initElementFieldContainer() {
        // The "code" property becomes each item's id, so elementField.getValue() yields a code.
        BeanContainer<String, MpElementDecorator<?>> container = new BeanContainer<>(MpElementDecorator.class);
        container.setBeanIdProperty("code");
        elementField.setContainerDataSource(container);
        container.addAll(presenter.getAvailableElements());
    }

    private void updateModel() {
        model.setDataSetName(dataSetNameField.getValue());

        // Looks up the decorator for the selected code; the result is null when nothing matches,
        // and then the model's name and type stay as they were.
        @SuppressWarnings("unchecked")
        BeanItem<MpElementDecorator<?>> item = ((BeanContainer<String, MpElementDecorator<?>>) elementField
                .getContainerDataSource())
                .getItem(elementField.getValue());
        if (item != null) {
            MpElementDecorator<?> element = item.getBean();
            model.setName(element.getName());
            // The type is decided by the decorator's class: a function decorator maps to the
            // function type, and every other decorator maps to the parameter type.
            model.setType(element instanceof MpElementDecorator.FunctionDecorator ? TestElement.ELEMENT_TYPE_FUNCTION
                    : TestElement.ELEMENT_TYPE_PARAMETER);
        }

        // Clearing first makes rows removed in the table disappear from the model. If two rows
        // name the same parameter, Map.put keeps the value of the later row in container order.
        model.getOverwrittenParameters().clear();
        for (ParameterFormProperty pfp : overwrittenParametersContainer.getItemIds()) {
            model.getOverwrittenParameters().put(pfp.getProperty().getName(), pfp.getValue());
        }
    }


    @Override
    public void accept() {
        // The model is updated before the refresh, so the presenter sees the new values.
        updateModel();
        close();
        presenter.refreshDataSetConfigurations();
    }

    /**
     * Builds the three override columns and tells the inherited field factory which FormProperty
     * each row edits.
     */
    public class ParameterTableFieldFactory extends TableFieldFactory implements FormPropertyProvider,
            Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public FormProperty getFormProperty(Container container, Object itemId, String propertyId) {
            ParameterFormProperty pfp = (ParameterFormProperty) itemId;
            return pfp.getProperty();
        }

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            ParameterFormProperty parameterFormProperty = (ParameterFormProperty) itemId;
            if ("property".equals(columnId)) {
                ParameterComboField pc = new ParameterComboField();
                // Each row gets its own combo filled with every parameter the presenter offers.
                pc.setItems(presenter.getParameters());
                pc.setValue(parameterFormProperty.getProperty());
                pc.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                    parameterFormProperty.setProperty((FormProperty) event.getProperty().getValue());
                    // Regenerates the rendered rows so the value cell is built again for the newly
                    // chosen property.
                    source.refreshRowCache();
                });
                return pc;

            } else if ("value".equals(columnId)) {
                @SuppressWarnings("unchecked")
                Field<Object> field = (com.vaadin.v7.ui.Field<Object>) super
                        .createField(source.getContainerDataSource(), itemId, columnId, source);
                field.setValue(parameterFormProperty.getValue());
                field.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> parameterFormProperty.setValue((String) event.getProperty()
                        .getValue()));
                return field;
            } else if ("actions".equals(columnId)) {
                HorizontalLayout container = new HorizontalLayout();
                container.addComponent(UIToolKit.newNativeButton()
                        .withIconOnly(UITheme.ICON_DELETE)
                        .withToolTip(Messages.message("common.remove"))
                        .withClickListener((Button.ClickListener & Serializable) event -> {
                            // Only removes the bean from the container; the model changes only
                            // when accept rebuilds the overrides.
                            overwrittenParametersContainer.removeItem(parameterFormProperty);
                        })
                        .build());
                return container;
            }
            return null;
        }
    }

}
