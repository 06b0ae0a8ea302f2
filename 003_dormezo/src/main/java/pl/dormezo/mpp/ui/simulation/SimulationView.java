/*
 * Builds a Vaadin screen that plots simulation results. The top of a vertical split holds a chart;
 * the bottom holds the data-series table, the required-parameter table and the x-axis sampling
 * settings. Button clicks and field changes go to SimulationPresenter, and its package-private and
 * public callbacks here keep the containers and the x-axis combo in step. Drawing counts the
 * samples, may ask for confirmation, stores the presenter's results in the sets field, rebuilds
 * the chart and feeds it thinned series from createSeries. Saving validates the form in a fixed
 * order before handing a SamplesDefinition and the name to the presenter. The x-axis settings
 * component is swapped between a list variant and a range variant whenever the sample type or the
 * x parameter changes.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.hyperon.runtime.helper.TypeConverter;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.mp.simulation.samples.SamplesFactory;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.ui.BaseView;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.form.FormPropertyProvider;
import pl.dormezo.mpp.ui.sandbox.form.TableFieldFactory;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChart;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartData;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartDataSet;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.test.UIHelper;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Simulation view.
 */
class SimulationView extends BaseView<SimulationPresenter> {

    private static final String FORM_FIELD_WIDTH = "300px";

    private static final String PROPERTY_CODE = "code";

    private static final String PROPERTY_ACTIONS = "actions";

    private static final String PROPERTY_VALUE = "value";

    private static final String MPP_CHART = "mppChart";

    /**
     * MPP_CHART_PARENT is both the id set on the split panel's first component and the parent id
     * given to every MppChart, which ties each new chart to that container.
     */
    private static final String MPP_CHART_PARENT = "mpp-chart-parent";

    private static final String DATA_SET_NAME = "dataSetName";

    /**
     * Column ids for the two tables. PROPERTY_PROPERTY_NAME is a nested path into the property
     * bean of ParameterFormProperty, and it only resolves because it is registered with
     * addNestedContainerProperty.
     */
    private static final String PROPERTY_PROPERTY_NAME = "property.name";

    private static final long serialVersionUID = 8743974105977477012L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SimulationView.class);

    /**
     * A sample count above these limits triggers a confirmation before calculating. Date x-axes
     * use the lower limit of 150 and all other types use 1000, as toManySamples decides.
     */
    private static final int MAX_SET_SIZE_WITHOUT_WARNING = 1000;

    private static final int MAX_SET_SIZE_FOR_DATES = 150;

    private Label titleLabel;

    private Table dataSeriesTable;

    private Table parametersTable;

    private BeanItemContainer<DataSetDefinition> dataSeriesContainer;

    private BeanItemContainer<ParameterFormProperty> parametersContainer;

    private MppChart chart;

    private ParameterComboField xPropertyNameField;

    private Label parameterStatusLabel;

    private ComboBox xSamplesTypeField;

    private BeanItemContainer<MpElementDecorator<?>> availableElements;

    private VerticalLayout chartLayout;

    private VerticalLayout samplesConfig;

    private SamplesField samplesSettings;

    /**
     * Holds the results of the last calculation. prepareAndDisplayChart sets it and createSeries
     * reads it. It is transient, so it is not written out when the view is serialized.
     */
    private transient List<DataSetResult> sets;

    private Label selectedCharType;

    private TextField nameField;

    /**
     * Shared converter that toNumberString uses to turn results other than ParamValue into
     * BigDecimal.
     */
    private static final TypeConverter typeConverter = new TypeConverter();

    /**
     * Standard view constructor.
     *
     * @param presenter view logic builder
     */
    SimulationView(SimulationPresenter presenter) {
        super(presenter);
    }

    @Override
    protected void initComponents() {
        // The title bar is added to mainLayout before the body, so it sits above the split panel.
        initTitleAndToolbarSection();

        initBody();
    }

    /**
     * Body layout creation method.
     */
    protected void initBody() {
        VerticalSplitPanel bodyLayout = new VerticalSplitPanel();
        bodyLayout.setSizeFull();
        bodyLayout.setSplitPosition(70, Sizeable.Unit.PERCENTAGE);
        // The listener reads the chart field when the event fires, so it resizes whichever chart
        // initChart created last. The intersection cast makes the lambda Serializable, so it can
        // be serialized along with the panel.
        bodyLayout.addSplitPositionChangeListener((AbstractSplitPanel.SplitPositionChangeListener & Serializable) event -> chart.resizeChart());

        chartLayout = new VerticalLayout();
        chartLayout.setSizeFull();
        initChart(chartLayout);
        bodyLayout.addComponent(chartLayout);
        // The id is set after adding so that getFirstComponent returns chartLayout. Each MppChart
        // refers to this id as its parent.
        bodyLayout.getFirstComponent().setId(MPP_CHART_PARENT);

        HorizontalLayout layout = initSettingsLayout();
        bodyLayout.addComponent(layout);

        mainLayout.addComponent(bodyLayout);
        // An expand ratio of 1 lets the split panel take all the height left below the title bar.
        mainLayout.setExpandRatio(bodyLayout, 1.0f);
    }

    private HorizontalLayout initSettingsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setMargin(new MarginInfo(true, false, true, false));
        layout.setSpacing(true);
        layout.setSizeFull();

        VerticalLayout dataSeriesLayout = initDataSeriesLayout();
        layout.addComponent(dataSeriesLayout);
        // Ratios of 0.35, 0.35 and 0.3 share the width between the series column, the parameters
        // column and the x-axis column.
        layout.setExpandRatio(dataSeriesLayout, 0.35f);

        VerticalLayout vLayout = initParametersLayout();
        layout.addComponent(vLayout);
        layout.setExpandRatio(vLayout, 0.35f);

        // initXAxis creates samplesConfig, so it must run before samplesConfig is added on the
        // next line.
        initXAxis();
        layout.addComponent(samplesConfig);
        layout.setExpandRatio(samplesConfig, 0.3f);

        return layout;
    }

    /**
     * Builds the x-axis column from a parameter combo, a samples type combo and a settings
     * component; the settings component expands to fill the remaining height.
     */
    private void initXAxis() {
        samplesConfig = new VerticalLayout();
        samplesConfig.setSizeFull();
        samplesConfig.setSpacing(true);

        samplesConfig.addComponent(UIToolKit.createSectionLabel(Messages.message("simulation.xaxis.titleXAxisTags")));

        xPropertyNameField = new ParameterComboField();
        samplesConfig.addComponent(xPropertyNameField);
        // Changing the x parameter rebuilds the settings field for the current sample type,
        // because RangeSamplesField shows a step unit only for date parameters. The listener reads
        // xSamplesTypeField when it fires; that field is assigned a few lines below, before any
        // user change can happen.
        xPropertyNameField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> reloadSamplesSettings(xSamplesTypeField.getValue()));
        xPropertyNameField.setCaption(Messages.message("simulation.xaxis.form.parameter"));

        xSamplesTypeField = preparePropertySamplesField();
        samplesConfig.addComponent(xSamplesTypeField);
        xSamplesTypeField.setCaption(Messages.message("simulation.xaxis.form.samplesType"));

        // List input is the starting component, which matches the LIST_BASED default of the type
        // combo.
        samplesSettings = new ListSamplesField();
        samplesConfig.addComponent(samplesSettings);
        samplesConfig.setExpandRatio(samplesSettings, 1.0f);
    }

    private VerticalLayout initParametersLayout() {
        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.setSpacing(true);
        vLayout.addComponent(UIToolKit.createSectionLabel(Messages.message("simulation.dataSeries.parameters")));
        vLayout.addComponent(initParametersButtons());

        initParametersTable();
        vLayout.addComponent(parametersTable);
        vLayout.setExpandRatio(parametersTable, 1.0f);

        return vLayout;
    }

    private void initParametersTable() {
        parametersContainer = new BeanItemContainer<>(ParameterFormProperty.class);
        // Registering the nested property exposes the name of each row's FormProperty as a
        // container column.
        parametersContainer.addNestedContainerProperty(PROPERTY_PROPERTY_NAME);

        // ParamColumnGenerator renders the name column. The value column, with width -1, is left
        // to the table's editable field.
        parametersTable = UIToolKit.wrapTable(new ParameterTable()).withContainer(parametersContainer,
                PROPERTY_PROPERTY_NAME, PROPERTY_VALUE)
                .withSetColumnHeader(false)
                .withColumn(PROPERTY_VALUE, -1, null)
                .withColumn(PROPERTY_PROPERTY_NAME, 200, new ParamColumnGenerator())
                .build();
        parametersTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        parametersTable.setEditable(true);
        parametersTable.addStyleName("edit-mode");
        // Editable mode with TableFieldFactory produces input fields for the value cells.
        // ParameterTable supplies the FormProperty for each row through getFormProperty.
        parametersTable.setTableFieldFactory(TableFieldFactory.get());
    }

    private HorizontalLayout initParametersButtons() {
        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setSpacing(true);

        hLayout.addComponent(UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.check"))
                .withToolTip(Messages.message("simulation.check.tooltip"))
                .withIcon(VaadinIcons.CHECK_SQUARE_O)
                .withFixedWidth()
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // discoverRequiredParameters catches errors from the presenter's check and
                        // shows them itself.
                        SimulationView.this.discoverRequiredParameters();
                    }
                }).build());

        // HTML mode is needed because parametersCheckStatusChanged puts markup from
        // UIHelper.createDescription into this label.
        parameterStatusLabel = new Label("", ContentMode.HTML);
        hLayout.addComponent(parameterStatusLabel);
        hLayout.setExpandRatio(parameterStatusLabel, 1f);

        return hLayout;
    }

    private VerticalLayout initDataSeriesLayout() {
        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.setSpacing(true);
        vLayout.addComponent(UIToolKit.createSectionLabel(Messages.message("simulation.dataSeries.title")));
        vLayout.addComponent(initSeriesButtons());

        initDataSeriesTable();
        vLayout.addComponent(dataSeriesTable);
        vLayout.setExpandRatio(dataSeriesTable, 1.0f);

        return vLayout;
    }

    private void initDataSeriesTable() {
        availableElements = new BeanItemContainer<>(MpElementDecorator.class);
        // availableElements holds the elements offered to series rows, and resetView refills it
        // from the presenter.
        dataSeriesContainer = new BeanItemContainer<>(DataSetDefinition.class);
        Table.ColumnGenerator columnGenerator = new DataSeriesColumnGenerator();

        // Only dataSetName is a plain editable column. One shared DataSeriesColumnGenerator
        // generates the name and actions cells for every row.
        dataSeriesTable = UIToolKit.newTable().withContainer(dataSeriesContainer, DATA_SET_NAME)
                .withSetColumnHeader(false)
                .withColumn(DATA_SET_NAME, 150, null)
                .withColumn("name", -1, columnGenerator)
                .withColumn(PROPERTY_ACTIONS, 70, columnGenerator)
                .build();

        dataSeriesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        // INDEX row headers number the series rows.
        dataSeriesTable.setRowHeaderMode(Table.RowHeaderMode.INDEX);
        dataSeriesTable.setEditable(true);
        dataSeriesTable.addStyleName("edit-mode");
        dataSeriesTable.setTableFieldFactory(TableFieldFactory.get());
    }

    @SuppressWarnings({"unchecked"})
    private HorizontalLayout initSeriesButtons() {
        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setSpacing(true);

        hLayout.addComponent(UIToolKit.newButton().withCaption(Messages.message("common.add"))
                .withToolTip(Messages.message("simulation.dataSeries.add.tooltip"))
                .withIcon(VaadinIcons.PLUS)
                .withFixedWidth()
                .withClickListener((Button.ClickListener & Serializable) event -> presenter
                        .createAndAddDataSetConiguration()).build());

        hLayout.addComponent(UIToolKit.newButton().withDefaultWidth()
                .withCaption(Messages.message("common.show"))
                .withToolTip(Messages.message("simulation.dataSeries.shows.tooltip"))
                .withIcon(VaadinIcons.LINE_CHART)
                .withFixedWidth()
                .withClickListener((Button.ClickListener & Serializable) event -> calculateAndDisplaySimulation())
                .build());

        // The label shows the chart type chosen when the view is built, and refreshChartType
        // replaces its text later.
        SimulationChartType selectedChart = presenter.getSelectedChart();
        selectedCharType = new Label(
                Messages.message("simulation.dataSeries.currentChartType", Messages.enumMessage(selectedChart)));
        hLayout.addComponent(selectedCharType);

        return hLayout;
    }

    /**
     * Builds a combo whose item ids are the Samples.Type values and whose captions come from the
     * value property, so getValue returns the enum itself for the casts elsewhere. The default is
     * set before the listener is attached, so building the field does not call
     * reloadSamplesSettings.
     */
    private ComboBox preparePropertySamplesField() {
        ComboBox field = new ComboBox();
        field.setFilteringMode(FilteringMode.CONTAINS);
        field.setNewItemsAllowed(false);
        field.setNullSelectionAllowed(false);
        field.addContainerProperty(PROPERTY_VALUE, String.class, null);
        Item i = field.addItem(Samples.Type.LIST_BASED);
        i.getItemProperty(PROPERTY_VALUE).setValue(Messages.message("simulation.xaxis.form.samplesType.list"));
        i = field.addItem(Samples.Type.RANGE_BASED);
        i.getItemProperty(PROPERTY_VALUE).setValue(Messages.message("simulation.xaxis.form.samplesType.range"));
        field.setItemCaptionPropertyId(PROPERTY_VALUE);
        field.setWidth("98%");
        field.setImmediate(true);
        field.setValue(Samples.Type.LIST_BASED);
        // Switching the type replaces the settings component through reloadSamplesSettings.
        field.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> reloadSamplesSettings(event.getProperty().getValue()));
        return field;
    }

    /**
     * Range input with from, to and step fields, plus a step-unit combo only when the x
     * parameter's type is date. Its values are returned by position for the samples factory and
     * for the saved SamplesDefinition.
     */
    @SuppressWarnings("serial")
    private static class RangeSamplesField extends HorizontalLayout implements SamplesField {

        private static final long serialVersionUID = 1L;

        private TextField from;

        private TextField to;

        private TextField step;

        private ComboBox stepType;

        /**
         * Step unit used for date samples.
         */
        public enum StepType {

            /**
             * Each unit carries a short identifier: getValue emits it and findByIdentifier maps it
             * back to the constant.
             */
            YEAR("r"),

            MONTH("mc"),

            DAY("d"),

            HOUR("g"),

            MINUTE("m");

            private String identifier;

            private StepType(String identyfier) {
                this.identifier = identyfier;
            }

            public String getIdentyfier() {
                return identifier;
            }

            /**
             * A linear search over values(). It returns null for a null identifier or for one that
             * no constant carries.
             */
            public static StepType findByIdentifier(String identyfier) {
                if (identyfier == null) {
                    return null;
                }
                for (StepType type : StepType.values()) {
                    if (type.getIdentyfier().equals(identyfier)) {
                        return type;
                    }
                }
                return null;
            }
        }

        /**
         * The parameter type is read once, at construction. A change of x parameter therefore
         * needs a new instance, and reloadSamplesSettings builds one.
         */
        RangeSamplesField(ParameterComboField xPropertyNameField, SimulationPresenter presenter) {
            setSpacing(true);
            setWidth("100%");
            
            from = new TextField();
            addComponent(from);
            from.setCaption(Messages.message("common.range.from"));

            to = new TextField();
            addComponent(to);
            to.setCaption(Messages.message("common.range.to"));

            step = new TextField();
            addComponent(step);
            step.setCaption(Messages.message("common.range.step"));

            String xPropertyName = xPropertyNameField.getSelectedFormPropertyName();
            // The type from the presenter is matched without regard to case. Any other type,
            // including null, leaves stepType null and the field with three inputs.
            if ("date".equalsIgnoreCase(presenter.getParamType(xPropertyName))) {
                stepType = new ComboBox();
                addComponent(stepType);
                stepType.setCaption(Messages.message("common.range.stepType"));
                step.setWidth(40, Sizeable.Unit.PIXELS);
                stepType.setWidth(80, Sizeable.Unit.PIXELS);
                setExpandRatio(from, 1.0f);
                setExpandRatio(to, 1.0f);
                for (StepType type : StepType.values()) {
                    stepType.addItem(type);
                    stepType.setData(type);
                    stepType.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
                    stepType.setItemCaption(type, Messages.enumMessage(type));
                }
                // DAY is preselected, so a new date range emits a unit without any user input.
                stepType.setValue(StepType.DAY);
                stepType.setNullSelectionAllowed(false);
            }
        }

        /**
         * Returns three strings (from, to, step), or four for date parameters with the unit
         * identifier last. isAllRequiredSamplesFilled rejects empty entries before saving.
         */
        @Override
        public String[] getValue() {
            if (stepType != null) {
                return new String[]{from.getValue(), to.getValue(), step.getValue(), ((StepType) stepType.getValue()).getIdentyfier()};
            } else {
                return new String[]{from.getValue(), to.getValue(), step.getValue()};
            }
        }

        /**
         * Fills the inputs by position: 0 is from, 1 is to, 2 is step and 3 is the unit
         * identifier. Extra entries are ignored, and a shorter list leaves the remaining inputs as
         * they were. For example, ["1","10","2"] sets from to 1, to to 10 and step to 2.
         */
        @Override
        public void setValue(List<String> newValue) {
            int i = 0;
            for (String newParameter : newValue) {
                if (i == 0) {
                    from.setValue(newParameter);
                } else if (i == 1) {
                    to.setValue(newParameter);
                } else if (i == 2) {
                    step.setValue(newParameter);
                } else if (i == 3 && newParameter != null) {
                    stepType.setValue(StepType.findByIdentifier(newParameter));
                }
                i++;
            }
        }
    }

    /**
     * A single text field of comma-separated samples, used for LIST_BASED sampling.
     */
    @SuppressWarnings("serial")
    private static class ListSamplesField extends HorizontalLayout implements SamplesField {

        private static final long serialVersionUID = 1L;

        private TextField list;

        ListSamplesField() {
            setSpacing(true);
            setWidth("98%");
            
            list = new TextField();
            addComponent(list);
            list.setCaption(Messages.message("simulation.xaxis.form.samplesType.listCommaSeparated"));
            list.setWidth("100%");
            setExpandRatio(list, 1.0f);
        }

        /**
         * StringUtils.split drops empty tokens and does not trim. So "1,,2" gives ["1","2"], "1,
         * 2" gives ["1"," 2"], and an empty text gives an empty array.
         */
        @Override
        public String[] getValue() {
            return StringUtils.split(list.getValue(), ',');
        }

        /**
         * Joins the values with plain commas. This reverses getValue as long as no value contains
         * a comma.
         */
        @Override
        public void setValue(List<String> newValue) {
            list.setValue(StringUtils.join(newValue, ","));
        }
    }

    /**
     * Expects the container to hold BeanItem<ParameterFormProperty> items, as parametersContainer
     * does. ParameterTable and ParamColumnGenerator both use it to reach the wrapped FormProperty.
     */
    private static FormProperty getParameterFormProperty(Container container, Object itemId) {
        @SuppressWarnings("unchecked")
        BeanItem<ParameterFormProperty> item = (BeanItem<ParameterFormProperty>) container.getItem(itemId);
        ParameterFormProperty parameter = item.getBean();
        return parameter.getProperty();
    }

    /**
     * Table with requested parameters in simulation.
     */
    public static class ParameterTable extends Table implements FormPropertyProvider {

        private static final long serialVersionUID = 1L;

        /**
         * Returns the row's FormProperty whatever the column id.
         */
        @Override
        public FormProperty getFormProperty(Container container, Object itemId, String propertyId) {
            return getParameterFormProperty(container, itemId);
        }
    }

    /**
     * Adapt field content to {@link ParameterTable}.
     */
    @SuppressWarnings({"serial"})
    public static class ParamColumnGenerator implements Table.ColumnGenerator {

        private static final long serialVersionUID = 1L;

        // Generates only the property.name column. It shows the property's description, or its
        // name when the description is null or empty; for any other column it returns null.
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            if (PROPERTY_PROPERTY_NAME.equals(columnId)) {
                FormProperty formProperty = getParameterFormProperty(source.getContainerDataSource(), itemId);

                String name = formProperty.getDescription();
                if (StringUtils.isEmpty(name)) {
                    name = formProperty.getName();
                }
                return new Label(name);
            }
            return null;
        }
    }

    /**
     * Title label and toolbar panel creation.
     */
    protected void initTitleAndToolbarSection() {
        // The title label expands to fill the bar. The name caption, the name field and the
        // toolbar that follow are right-aligned by the default alignment set after the title.
        HorizontalLayout container = new HorizontalLayout();
        container.setWidth(100, Sizeable.Unit.PERCENTAGE);

        titleLabel = UIToolKit.createTitleLabel(Messages.message("simulation.visualisationTitle"));
        container.addComponent(titleLabel);
        titleLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        container.setComponentAlignment(titleLabel, Alignment.MIDDLE_LEFT);
        container.setExpandRatio(titleLabel, 1.0f);

        container.setDefaultComponentAlignment(Alignment.MIDDLE_RIGHT);

        Label label = new Label(Messages.message("simulation.name"));
        label.setWidth(100, Sizeable.Unit.PIXELS);
        container.addComponent(label);

        nameField = new TextField();
        nameField.setWidth(FORM_FIELD_WIDTH);
        container.addComponent(nameField);

        HorizontalLayout toolbarContainer = new HorizontalLayout();
        toolbarContainer.setDefaultComponentAlignment(Alignment.MIDDLE_RIGHT);
        toolbarContainer.setSpacing(true);
        toolbarContainer.setSizeUndefined();
        initToolbarAsButtons(toolbarContainer);

        container.addComponent(toolbarContainer);

        mainLayout.addComponent(container);
    }

    private void initToolbarAsButtons(AbstractLayout toolbarContainer) {
        // Each toolbar listener is cast to a Serializable intersection type so it can be
        // serialized with its button.
        @SuppressWarnings("unchecked")
        Button.ClickListener selectChartType = (Button.ClickListener & Serializable) event ->
                new ChartTypeSelection(getPresenter()).open();

        toolbarContainer.addComponent(UIToolKit.newButton().withDefaultWidth()
                .withCaption(Messages.message("simulation.chartType")).withToolTip(Messages.message("simulation.tooltips.chartType"))
                .withClickListener(selectChartType)
                .build());

        final Button.ClickListener saveCallback = (Button.ClickListener & Serializable) event -> save();
        toolbarContainer.addComponent(UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.save"))
                .withIcon(FontAwesome.SAVE)
                .withToolTip(Messages.message("simulation.tooltips.save"))
                .withClickListener(saveCallback).build());

        // The cast needs the presenter to implement SimulationSelection; the picker is opened
        // against that interface.
        final Button.ClickListener openCallback = (Button.ClickListener & Serializable) event -> new SimulationPicker.SimulationWindowPicker((SimulationSelection) presenter).open();
        toolbarContainer.addComponent(UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.open"))
                .withIcon(VaadinIcons.FOLDER_OPEN_O)
                .withToolTip(Messages.message("simulation.tooltips.open"))
                .withClickListener(openCallback).build());
    }

    /**
     * Reset view component states.
     */
    void resetView() {
        // Replaces the shared element list wholesale with the presenter's current elements.
        availableElements.removeAllItems();
        availableElements.addAll(getPresenter().getAvailableElements());
    }

    /**
     * Generates the name and actions cells of the series table. It is an inner class because it
     * needs the view's presenter and availableElements.
     */
    @SuppressWarnings({"serial", "unchecked"})
    public class DataSeriesColumnGenerator implements Table.ColumnGenerator {

        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // The bean is the row's DataSetDefinition, and the combo listener writes name and type
            // into it directly.
            DataSetDefinition bean = ((BeanItem<DataSetDefinition>) source.getItem(itemId)).getBean();
            if ("name".equals(columnId)) {
                ComboBox elementField = new ComboBox();
                elementField.setWidth("90%");
                elementField.setItemCaptionPropertyId("name");
                elementField.setFilteringMode(FilteringMode.CONTAINS);
                elementField.setContainerDataSource(availableElements);
                elementField.setImmediate(true);
                elementField.setNullSelectionAllowed(false);

                // A new BeanContainer keyed by each element's code property replaces the data
                // source set just above, so the combo's item ids and values are element codes.
                final BeanContainer<String, MpElementDecorator<?>> container = new BeanContainer<>(MpElementDecorator.class);
                container.setBeanIdProperty("code");
                container.addAll(getPresenter().getAvailableElements());
                elementField.setContainerDataSource(container);
                // Preselects the item whose id equals TestElement.testElementId for the bean's
                // stored type and name.
                elementField.setValue(TestElement.testElementId(bean.getType(), bean.getName()));
                elementField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> comboBoxListener(bean, container, event));
                return elementField;

            } else if (PROPERTY_ACTIONS.equals(columnId)) {
                HorizontalLayout container = new HorizontalLayout();
                // The bean is read from the container data source. Edit opens a properties window
                // on it, and remove asks the presenter to drop that configuration.
                DataSetDefinition config = ((BeanItem<DataSetDefinition>) source.getContainerDataSource().getItem(itemId)).getBean();

                Button edit = RedesignedComponentsFactory.inTableBtn(VaadinIcons.PENCIL);
                edit.setDescription(Messages.message("common.edit"));
                edit.addClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        new DataSetPropertiesWindow(config, getPresenter()).open();
                    }
                });
                container.addComponent(edit);

                Button remove = RedesignedComponentsFactory.inTableBtn(VaadinIcons.CLOSE);
                remove.setDescription(Messages.message("common.remove"));
                remove.addClickListener((Button.ClickListener & Serializable) event ->
                        SimulationView.this.getPresenter().removeDataSetConiguration(config));
                container.addComponent(remove);
                return container;
            }
            return null;
        }

        // Looks up the selected code in the row's own container and copies the element's name into
        // the bean. The type becomes function for FunctionDecorator elements and parameter for all
        // others.
        void comboBoxListener(DataSetDefinition bean, BeanContainer<String, MpElementDecorator<?>> container, Property.ValueChangeEvent event) {
            ComboBox source = (ComboBox) event.getProperty();
            String code = (String) source.getValue();
            MpElementDecorator<?> element = container.getItem(code).getBean();

            bean.setName(element.getName());
            bean.setType(element instanceof MpElementDecorator.FunctionDecorator ?
                    TestElement.ELEMENT_TYPE_FUNCTION : TestElement.ELEMENT_TYPE_PARAMETER);
        }
    }

    /**
     * Drops the previous chart component and creates a new MppChart of the currently selected
     * type. prepareAndDisplayChart calls it before every draw, so a change of chart type takes
     * effect on the next draw.
     */
    private void initChart(VerticalLayout bodyLayout) {
        bodyLayout.removeAllComponents();

        // LINIOWY maps to a line chart, KOLUMNOWY maps to a bar chart, and any other value falls
        // back to a line chart.
        switch (presenter.getSelectedChart()) {
            case LINIOWY:
                initLineChart();
                break;
            case KOLUMNOWY:
                initBarChart();
                break;
            default:
                initLineChart();
                break;
        }
        bodyLayout.addComponent(chart);
    }

    /**
     * The two chart builders share the id and the parent id; only the type string differs.
     */
    private void initLineChart() {
        chart = new MppChart(presenter.getObjectReaderWriter());
        chart.setMppId(MPP_CHART);
        chart.setType("line");
        chart.setParentId(MPP_CHART_PARENT);
    }

    private void initBarChart() {
        chart = new MppChart(presenter.getObjectReaderWriter());
        chart.setMppId(MPP_CHART);
        chart.setType("bar");
        chart.setParentId(MPP_CHART_PARENT);
    }

    /**
     * Entry point of the show button. It counts the samples first, so large sets can be confirmed
     * before the presenter calculates them. Exceptions from counting, or from a calculation run
     * directly here, are logged and shown as an error dialog.
     */
    void calculateAndDisplaySimulation() {
        try {
            String xPropertyName = xPropertyNameField.getSelectedFormPropertyName();
            int howManySamples = countHowManySamples(xPropertyName);
            if (toManySamples(howManySamples)) {
                confirmProcessingToManySamples(xPropertyName, howManySamples);
            } else {
                prepareAndDisplayChart(xPropertyName);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            showError(Messages.message("simulation.error.title"),
                    Messages.message("simulation.calculationError", e.getLocalizedMessage())
            );
        }
    }

    /**
     * Builds the same samples the calculation will use, from the type, the x parameter's type and
     * the settings strings, then counts them by walking the iterator. For example, a list setting
     * of "1,2,3" counts 3.
     */
    private int countHowManySamples(String xPropertyName) {
        Samples<?> samples = new SamplesFactory().createSamples((Samples.Type) xSamplesTypeField.getValue(),
                presenter.getParamType(xPropertyName),
                Arrays.asList(samplesSettings.getValue())
        );
        Iterator<?> iterator = samples.iterator();
        int howMany = 0;
        presenter.getParamType(xPropertyName);
        while (iterator.hasNext()) {
            howMany++;
            iterator.next();
        }
        return howMany;
    }

    /**
     * Declining draws an empty MppChartData, so the chart shows no data. Accepting runs the
     * calculation from inside the dialog callback.
     */
    private void confirmProcessingToManySamples(String xPropertyName, int howMany) {
        DialogBox.openConfirm(Messages.message("simulation.samples.warning.title"),
                Messages.message("simulation.samples.warning", howMany),
                (DialogBox.MessageBoxResultHandler) result -> {
                    if (!result) {
                        chart.drawChart(new MppChartData());
                        return;
                    }
                    prepareAndDisplayChart(xPropertyName);
                });
    }

    /**
     * For example, 151 samples of a date parameter exceed 150 and prompt a warning. For any other
     * type, 151 samples pass without a prompt, up to 1000.
     */
    private boolean toManySamples(int howMany) {
        if ("date".equals(presenter.getParamType(xPropertyNameField.getSelectedFormPropertyName()))) {
            return howMany > MAX_SET_SIZE_FOR_DATES;
        }
        return howMany > MAX_SET_SIZE_WITHOUT_WARNING;
    }

    /**
     * Errors from the presenter's check are logged and shown as a dialog, not passed on to the
     * click handler.
     */
    private void discoverRequiredParameters() {
        try {
            getPresenter().checkRequiredParameters();
        } catch (Exception e) {
            LOGGER.error("", e);
            showError(Messages.message("simulation.error.title"),
                    Messages.message("simulation.error.runningError", e.getLocalizedMessage())
            );
        }
    }

    /**
     * Adds the definition as a new table row.
     */
    public void dataSetConfigurationAdded(DataSetDefinition config) {
        dataSeriesContainer.addBean(config);
    }

    /**
     * Re-renders the rows, including the generated cells, after definitions change outside the
     * container.
     */
    void refreshDataSetConfiguration() {
        dataSeriesTable.refreshRowCache();
    }

    /**
     * Removing by bean works because BeanItemContainer uses the bean itself as the item id.
     */
    public void dataSetConfigurationRemoved(DataSetDefinition config) {
        dataSeriesContainer.removeItem(config);
    }

    /**
     * A parameter is added both to the table and to the x-axis combo, so it can be chosen as the
     * x-axis variable.
     */
    public void parameterAdded(ParameterFormProperty parameterFormProperty) {
        parametersContainer.addBean(parameterFormProperty);
        xPropertyNameField.addItem(parameterFormProperty);
    }

    public void parameterRemoved(ParameterFormProperty parameterFormProperty) {
        parametersContainer.removeItem(parameterFormProperty);
    }

    /**
     * OK clears the label; any other status shows the missing-parameters notice as HTML.
     */
    void parametersCheckStatusChanged(EvaluationStatus parametersCheckStatus) {
        parameterStatusLabel.setValue(parametersCheckStatus == EvaluationStatus.OK ?
                "" : UIHelper.createDescription(Messages.message("simulation.validation.parametersMissing")));
    }

    /**
     * Replaces the chart-type caption that initSeriesButtons first set.
     */
    void refreshChartType(String name) {
        selectedCharType.setValue(Messages.message("simulation.chartType.current", name));
    }

    /**
     * Save current state.
     */
    @SuppressWarnings("unchecked")
    public void save() {
        // The checks run in a fixed order and only the first failure is reported: series names,
        // series functions, required parameters, x-axis samples, then the simulation name. If the
        // name is already taken, saving happens only after the user confirms the overwrite.
        if (!presenter.isFilledNameForAllSeries()) {
            showWarning(getMissingFieldsMessage(), Messages.message("simulation.validation.seriesNames"));
        } else if (!presenter.isFilledFunctionForAllSeries()) {
            showWarning(getMissingFieldsMessage(), Messages.message("simulation.validation.functionName"));
        } else if (!presenter.isAllRequiredParametersFilled()) {
            showWarning(getMissingFieldsMessage(), Messages.message("simulation.validation.parameters"));
        } else if (!isAllRequiredSamplesFilled()) {
            showWarning(getMissingFieldsMessage(), Messages.message("simulation.validation.xAxisParameters"));
        } else if (StringUtils.isEmpty(nameField.getValue())) {
            showWarning(getMissingFieldsMessage(), Messages.message("simulation.validation.simulationName"));
        } else if (presenter.existsSimulationWithName(nameField.getValue())) {
            DialogBox.openConfirm(Messages.message("common.savePopup.title"), Messages.message("simulation.save.overwriteConfirmationMessage"),
                    (DialogBox.MessageBoxResultHandler) result -> {
                        if (result) {
                            saveByPresenter();
                        }
                    });
        } else {
            saveByPresenter();
        }
    }

    private String getMissingFieldsMessage() {
        return Messages.message("simulation.validation.fillMissingFields");
    }

    /**
     * Captures the x parameter name, its type from the presenter, the samples type and the current
     * settings strings into a SamplesDefinition. reloadSamples later reads the samples type and
     * settings back from a SimulationDto.
     */
    private void saveByPresenter() {
        String xTordeTraType = presenter.getParamType(xPropertyNameField.getSelectedFormPropertyName());
        SamplesDefinition psc = new SamplesDefinition();
        psc.setPropertyType(xTordeTraType);
        psc.setPropertyName(xPropertyNameField.getSelectedFormPropertyName());
        psc.setSamplesType((Samples.Type) xSamplesTypeField.getValue());
        psc.setSettings(Arrays.asList(samplesSettings.getValue()));
        presenter.save(psc, nameField.getValue());
    }

    /**
     * The x parameter and the samples type must both be set. Range settings then need every entry
     * non-empty, so ["1","","1"] fails. List settings need at least one entry, so an empty text
     * fails.
     */
    private boolean isAllRequiredSamplesFilled() {
        boolean allFilled = true;
        if (xPropertyNameField.getValue() == null) {
            allFilled = false;
        }
        if (xSamplesTypeField.getValue() == null) {
            allFilled = false;
        }
        if (xSamplesTypeField.getValue() != Samples.Type.LIST_BASED) {
            for (int i = 0; i < samplesSettings.getValue().length; i++) {
                if (StringUtils.isEmpty(samplesSettings.getValue()[i])) {
                    allFilled = false;
                    break;
                }
            }
        } else {
            allFilled = allFilled && samplesSettings.getValue().length >= 1;
        }
        return allFilled;
    }

    /**
     * Removes all data series and parameters.
     */
    void clearData() {
        // Empties the series table, the parameter table and the x-axis choices.
        dataSeriesContainer.removeAllItems();
        parametersContainer.removeAllItems();
        xPropertyNameField.removeAllItems();
    }

    /**
     * Order matters here. Setting the x parameter and then the type can each rebuild the settings
     * field through listeners. The explicit reload makes the field match the type even if neither
     * value changed. Only then are the saved settings written into the final component.
     */
    void reloadSamples(SimulationDto simulation, FormProperty selected) {
        xPropertyNameField.setValue(selected);
        xSamplesTypeField.setValue(simulation.getSamples().getSamplesType());
        reloadSamplesSettings(simulation.getSamples().getSamplesType());
        samplesSettings.setValue(simulation.getSamples().getSettings());
        nameField.setValue(simulation.getSimulationName());
    }

    /**
     * Swaps the settings component: ListSamplesField for LIST_BASED, and RangeSamplesField for
     * anything else, including null. The new field starts empty, so earlier input is lost.
     */
    private void reloadSamplesSettings(Object type) {
        if (samplesSettings != null) {
            samplesConfig.removeComponent(samplesSettings);
        }
        if (Samples.Type.LIST_BASED.equals(type)) {
            samplesSettings = new ListSamplesField();
        } else {
            samplesSettings = new RangeSamplesField(xPropertyNameField, presenter);
        }
        samplesConfig.addComponent(samplesSettings);
        samplesConfig.setExpandRatio(samplesSettings, 1);
    }

    /**
     * Stores the presenter's results in sets before initChart and createSeries, because
     * createSeries reads that field.
     */
    private void prepareAndDisplayChart(String xPropertyName) {
        sets = getPresenter().calculateSimulation(xPropertyName,
                (Samples.Type) xSamplesTypeField.getValue(),
                samplesSettings.getValue()
        );
        initChart(chartLayout);
        chart.drawChart(createSeries());
    }

    /**
     * Each result set becomes one dataset, colored by its zero-based position. Labels are taken
     * from the first set only.
     */
    private MppChartData createSeries() {
        MppChartData data = new MppChartData();
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int index = 1;
        for (DataSetResult set : sets) {
            MppChartDataSet dataSet = new MppChartDataSet();
            dataSet.setName(set.getName());
            dataSet.setColor(presenter.getColor(index - 1));
            // Thins each set to about 50 points. With 200 entries the step is 4, so indices 0, 4,
            // …, 196 and the last index 199 are kept, 51 points in all. With fewer than 100
            // entries the step is 0 or 1 and every entry is kept.
            int step = set.size() / 50;
            int setIndex = 0;
            for (Map.Entry<?, Object> e : set.getValuesMap().entrySet()) {
                if (step <= 1 || setIndex % step == 0 || setIndex == set.size() - 1) {
                    // addLabel adds an x label only for the first dataset, so the labels follow
                    // the keys kept from the first set.
                    addLabel(data, formater, index, e);
                    dataSet.addValue(toNumberString(e.getValue()));
                }
                setIndex++;
            }
            index++;
            data.addDataset(dataSet);
        }
        return data;
    }

    /**
     * A null decimal is plotted as "0".
     */
    private String toString(BigDecimal dec) {
        return dec != null ? dec.toString() : "0";
    }

    /**
     * A ParamValue result gives its BigDecimal directly; any other value goes through
     * TypeConverter.getDecimal before being turned into text.
     */
    private String toNumberString(Object obj) {
        BigDecimal value;
        if (obj instanceof ParamValue) {
            ParamValue pv = (ParamValue) obj;
            value = pv.getBigDecimal();
        } else {
            value = typeConverter.getDecimal(obj);
        }
        return toString(value);
    }

    private void addLabel(MppChartData data, SimpleDateFormat formater, int index, Map.Entry<?, Object> e) {
        if (index == 1) {
            data.addLabel(getLabel(formater, e));
        }
    }

    /**
     * String keys are used as they are, numbers through toString, dates in yyyy-MM-dd HH:mm form,
     * and any other key type as N/A.
     */
    private String getLabel(SimpleDateFormat formater, Map.Entry<?, Object> e) {
        if (e.getKey() instanceof String) {
            return String.valueOf(e.getKey());
        } else if (e.getKey() instanceof Number) {
            return ((Number) e.getKey()).toString();
        } else if (e.getKey() instanceof Date) {
            return formater.format((Date) e.getKey());
        }
        return "N/A";
    }

    /**
     * Samples component.
     */
    public interface SamplesField extends Component {

        /**
         * Returns the settings as strings, in the order the samples factory and SamplesDefinition
         * receive them. setValue takes the same order to restore saved settings.
         */
        String[] getValue();

        void setValue(List<String> newValue);
    }
}
