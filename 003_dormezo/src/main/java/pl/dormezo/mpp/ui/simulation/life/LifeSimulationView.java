/*
 * Vaadin view for a life-policy value simulation. The upper half shows monthly results as a table
 * and as a sampled line chart, with the fund states and collected charges of the selected month
 * beside them. The lower half holds the suspense account definitions and a form of simulation
 * parameters. Clicking calculate validates the form, copies it into the presenter's
 * PolicyValueSimulationParameters, asks the presenter to compute, and fills the containers and the
 * chart from the returned SimulationResult. Paths reported by a calculation become extra text
 * fields, and adding them rebuilds the whole form while carrying the fixed field values across.
 * Saving, opening a stored simulation and exporting the last result as an .xlsx download also go
 * through the presenter, which owns the shared parameter model.
 */
package pl.dormezo.mpp.ui.simulation.life;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.mp.simulation.life.invest.charge.CollectedCharge;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.CapitalControl;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SimulationVariant;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.FundResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.MonthlyResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SimulationResult;
import pl.dormezo.hyperon.mp.simulation.life.invest.result.SuspenseAccountResult;
import pl.dormezo.mpp.ui.BaseView;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.simulation.SimulationPicker;
import pl.dormezo.mpp.ui.simulation.SimulationSelection;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChart;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartData;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartDataSet;
import pl.dormezo.mpp.util.ui.StringToBigDecimalConverter;

/**
 * Life value simulation view.
 * Also with mutable simulation parameters.
 * 
 */
@SuppressWarnings("unchecked")
class LifeSimulationView extends BaseView<LifeSimulationPresenter>{

	private static final long serialVersionUID = 1L;
	
	/** logger */
	private static final Logger log = LoggerFactory.getLogger(LifeSimulationView.class);
	
	/**
	 * Fixed width for the labels of the first two form rows, simulation name and insurance term;
	 * the other labels keep their natural width.
	 */
	private static final String FORM_LABEL_WIDTH = "200px";

	/** product result table */
	private Table monthDataTable;

	/** product result table container */
	private BeanItemContainer<MonthlyResult> monthDataContainer;

	/**
	 * Rows of the fund table on the right, refilled from every suspense account of the month each
	 * time the month selection changes.
	 */
	private BeanItemContainer<FundResult> monthFundDataContainer;

	/**
	 * Rows of the collected-charge table, filled together with the fund container from the same
	 * selected month.
	 */
	private BeanItemContainer<CollectedCharge> monthChargeDataContainer;

	/** chart with product results */
	private MppChart monthDataChart;
	
	/**
	 * Holder of the chart, given a fixed id that the chart is also told is its parent id.
	 */
	private VerticalLayout monthChartLayout;

	/** suspense accounts definitions */
	private SuspenseAccountDefinitionsPart accountDefinitionsPart;

	/**
	 * Term typed in whole years; it is converted to and from months when the model is written or
	 * loaded.
	 */
	private TextField insuranceTerm;

	private TextField productCode;

	private TextField simulationName;

	private UIToolKit.EnumField<SimulationVariant> simulationVariant;

	/**
	 * Result of the last calculation shown in the view, or null after clearResultsView; the export
	 * stream writes whatever this holds when a download is requested.
	 */
	private transient SimulationResult simulationResult;

	/**
	 * Formats money and unit prices with digit grouping and four decimals; every amount column of
	 * the three tables uses it.
	 */
	private transient StringToBigDecimalConverter amountConverter;

	/**
	 * Formats rates with eight decimals; only the effective rate of return column uses it.
	 */
	private transient StringToBigDecimalConverter rateConverter;

	/**
	 * Accepts typed names that are not in its list; when the model is written, the value goes
	 * either to the algorithm parameter or to the algorithm function, as presenter.isParameter
	 * decides.
	 */
	private ComboBox algorithmName;

	/**
	 * Funds parameter name; it also accepts typed names that are not among the presenter's listed
	 * ones.
	 */
	private ComboBox fundsName;

	private ComboBox capitalControl;
	
	/**
	 * Extra context parameter fields keyed by path. The field objects survive form rebuilds, so
	 * their typed values are kept, and non-blank values become the model's context elements.
	 */
	private transient Map<String, TextField> additionalParameters;

	/**
	 * Paths from the last calculation or load; a field whose key is not in this set is styled as
	 * unused and can be removed.
	 */
	private Set<String> activeParameters;

	/**
	 * Created once and cleared on each rebuild, so the same layout object stays inside the split
	 * panel.
	 */
	private VerticalLayout parametersLayout;

	/**
	 * Read by initParametersButton when the delete-unused button is built, so it must be set
	 * before the form is rebuilt.
	 */
	private boolean deleteButtonEnable;

	/**
	 * Recreated disabled on every form rebuild and enabled only after a calculation in which all
	 * paths were valid.
	 */
	private Button exportButton;

	private Button logButton;

	/**
	 * Messages of the last successful calculation, shown one per line in the log dialog.
	 */
	private List<String> messages;

	/**
	 * Chart data last built from a result; it is redrawn whenever a result tab is selected.
	 */
	private transient MppChartData series;

	LifeSimulationView(LifeSimulationPresenter presenter) {
		super(presenter);
	}


	/** {@inheritDoc} */
	@Override
	protected void initComponents() {
		// Both collections and both converters must exist before initBody, because the table
		// builders take the converters and the form sizes its grid from additionalParameters.
		additionalParameters = new HashMap<>();
		activeParameters = new HashSet<>();
		// number converters
		amountConverter = new StringToBigDecimalConverter("#,###,###,##0.0000");
		// Eight decimal places, so a rate such as 0.035 is shown as 0.03500000.
		rateConverter = new StringToBigDecimalConverter("0.00000000");

		initBody();
	}

	protected void initBody() {
		// The top 60 percent holds the results and the bottom 40 percent the account definitions
		// and parameters; moving the divider resizes the chart.
		VerticalSplitPanel layout = new VerticalSplitPanel();
		layout.setSizeFull();
		layout.setStyleName("large");
		layout.setSplitPosition(60, Sizeable.Unit.PERCENTAGE);
		layout.addSplitPositionChangeListener(new ChartResizeListener());

		// Period data part
		HorizontalSplitPanel resultLayout = new HorizontalSplitPanel();
		// Left half: month list and chart as tabs. Right half: fund and charge details of the
		// selected month.
		resultLayout.setSizeFull();
		resultLayout.setSplitPosition(50, Sizeable.Unit.PERCENTAGE);
		resultLayout.addSplitPositionChangeListener(new ChartResizeListener());
		{
			VerticalLayout dataLayout = new VerticalLayout();
			dataLayout.setSizeFull();
			dataLayout.setSpacing(true);
			dataLayout.addComponent(UIToolKit.createSectionLabel(Messages
					.message("simulation.life.monthResults")));

			TabSheet resultTabs = new TabSheet();
			resultTabs.setStyleName(com.vaadin.v7.ui.themes.Reindeer.TABSHEET_BORDERLESS);
			resultTabs.setSizeFull();
			// Redraws the stored series whenever any tab is chosen, including a switch to the
			// chart tab.
			resultTabs.addSelectedTabChangeListener(new ChartTabSelectionListener());

			// Must run before addTab because it assigns monthDataTable, just as initResultChart
			// assigns monthChartLayout below.
			initResultTable();

			resultTabs.addTab(monthDataTable, Messages
					.message("simulation.life.monthResults.list"),
					UITheme.ICON_TABLE);

			initResultChart();
			resultTabs.addTab(monthChartLayout, Messages
					.message("simulation.life.monthResults.chart"),
					UITheme.ICON_CHART_LINE);
			dataLayout.addComponent(resultTabs);
			dataLayout.setExpandRatio(resultTabs, 1.0f);

			resultLayout.addComponent(dataLayout);
		}
		{
			VerticalLayout dataLayout = new VerticalLayout();
			dataLayout.setSizeFull();
			dataLayout.setSpacing(true);

			dataLayout.addComponent(UIToolKit
					.createSectionLabel(Messages
							.message("simulation.life.monthDetails.fundsState")));
			// The container must exist before the builder method, because that method binds it as
			// the table's data source.
			monthFundDataContainer = new BeanItemContainer<>(FundResult.class);
			UIToolKit.TableBuilder builder = getMonthFundTableBuilder();
			Table monthFundDataTable = builder.build();
			dataLayout.addComponent(monthFundDataTable);
			dataLayout.setExpandRatio(monthFundDataTable, 1.0f);

			dataLayout.addComponent(UIToolKit
							.createSectionLabel(Messages
									.message("simulation.life.monthResults.collectedCharge")));
			monthChargeDataContainer = new BeanItemContainer<>(CollectedCharge.class);
			builder = getMonthChargeTableBuilder();
			Table monthChargeDataTable = builder.build();
			dataLayout.addComponent(monthChargeDataTable);
			dataLayout.setExpandRatio(monthChargeDataTable, 1.0f);

			resultLayout.addComponent(dataLayout);
		}

		layout.addComponent(resultLayout);

		// invoker parameters part
		HorizontalSplitPanel simulationParametersLayout = new HorizontalSplitPanel();
		// The bottom half splits evenly between the suspense account definitions and the parameter
		// form.
		simulationParametersLayout.setSizeFull();
		simulationParametersLayout.setSplitPosition(50, Sizeable.Unit.PERCENTAGE);

		// suspense account definition part
		accountDefinitionsPart = new SuspenseAccountDefinitionsPart(Messages.message("simulation.life.suspenseAccounts.title"), getPresenter());
		simulationParametersLayout.addComponent(accountDefinitionsPart);

		// parameters for invoker part
		simulationParametersLayout.addComponent(initSimulationParametersLayout(Messages.message("simulation.life.simulationParameters.title")));

		layout.addComponent(simulationParametersLayout);

		// An expand ratio of 1 gives the split panel all the spare height of mainLayout.
		mainLayout.addComponent(layout);
		mainLayout.setExpandRatio(layout, 1.0f);
	}

	private UIToolKit.TableBuilder getMonthChargeTableBuilder() {
		// Charged units and charged amount both use the four-decimal amount format and right
		// alignment; each converter and alignment call is placed after the column it is meant for.
		UIToolKit.TableBuilder builder = UIToolKit.newTable()
		  .withContainer(monthChargeDataContainer, "accountCode", "phase", "code", "name", "fundCode", "chargedUnits", "chargedAmount")
		  .withColumn("accountCode", 70, (Table.ColumnGenerator) null, "table.column.charge.accountCode")
		  .withColumn("phase", 130, (Table.ColumnGenerator) null, null)
		  .withColumn("code", 40, (Table.ColumnGenerator) null, null)
		  .withColumn("name", 120, (Table.ColumnGenerator) null, null)
		  .withColumn("fundCode", 90, (Table.ColumnGenerator) null, "table.column.charge.fundCode")
		  .withColumn("chargedUnits", 90, (Table.ColumnGenerator) null, "table.column.charge.chargedFundUnits")
		  .withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
		  .withColumn("chargedAmount", -1, (Table.ColumnGenerator) null, "table.column.charge.chargedAmount")
		  .withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT);
		return builder;
	}

	private UIToolKit.TableBuilder getMonthFundTableBuilder() {
		// Amount to invest, the unit prices and final capital use the amount format and the rate
		// of return the eight-decimal rate format, while the two unit-count columns get no
		// converter.
		UIToolKit.TableBuilder builder = UIToolKit.newTable()
         .withContainer(monthFundDataContainer, "code", "name", "amountToInvest", "effectiveRateReturn", "initialUnitPrice", "initialUnitCount", "finalUnitPrice", "finalUnitCount", "finalCapital")
         .withColumn("code", 70, null)
         .withColumn("name", 70, null)
         .withColumn("amountToInvest", 110, (Table.ColumnGenerator) null, "table.column.fundAmount")
         .withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
         .withColumn("effectiveRateReturn", 70, (Table.ColumnGenerator) null, "table.column.rateReturn")
         .withColumnConverter(rateConverter).withColumnAlignment(Table.Align.RIGHT)
         .withColumn("initialUnitPrice", 90, null)
         .withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
         .withColumn("initialUnitCount", 90, null)
			.withColumn("finalUnitPrice", 90, null)
			.withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
			.withColumn("finalUnitCount", 90, null)
         .withColumn("finalCapital", -1, null)
         .withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT);
		return builder;
	}

	/**
	 * Initialize chart with product expected values table.
	 */
	private void initResultChart() {
		monthChartLayout = new VerticalLayout();
		monthChartLayout.setSizeFull();
		// This id matches the parent id handed to the chart below.
		monthChartLayout.setId("mpp-chart-parent");
		// The chart is built with the presenter's object reader/writer and is set to draw line
		// series.
		monthDataChart = new MppChart(presenter.getObjectReaderWriter());
		monthDataChart.setType("line");
		monthDataChart.setMppId("mpp-chart");
		monthDataChart.setParentId("mpp-chart-parent");
		monthChartLayout.addComponent(monthDataChart);
	}

	/**
	 * Initialize table with product expected values.
	 */
	private void initResultTable() {
		// BeanItemContainer uses each MonthlyResult bean as its own item id, which the style
		// generator and the selection listener rely on when they cast.
		monthDataContainer = new BeanItemContainer<>(MonthlyResult.class);

		// Paid premium, total paid premium and total capital use the amount format with right
		// alignment.
		UIToolKit.TableBuilder tableWithContainer = UIToolKit.newTable()
				.withContainer(monthDataContainer,
						"monthNumber",
						"paidInPremiumAmount",
						"totalPaidInPremiumAmount",
						"totalCapital")
				.withColumn("monthNumber", 50, null)
				.withColumn("paidInPremiumAmount", 120, (Table.ColumnGenerator) null, "table.column.paidInPremiumAmount")
				.withColumnConverter(amountConverter)
				.withColumnAlignment(Table.Align.RIGHT)
				.withColumn("totalPaidInPremiumAmount", 120, (Table.ColumnGenerator) null, "table.column.totalPaidInPremiumAmount")
				.withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
				.withColumn("totalCapital", 120, (Table.ColumnGenerator) null, "table.column.totalCapital")
				.withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
				.withColumn("surrender", -1, (Table.ColumnGenerator) null, "table.column.surrender")
				.withColumnConverter(amountConverter).withColumnAlignment(Table.Align.RIGHT)
				;

		monthDataTable = tableWithContainer.build();
		// Selectable and immediate, so each click reaches the server at once and fires the value
		// change listener below with the selected MonthlyResult, or with null when the selection
		// is cleared.
		monthDataTable.setSelectable(true);
		monthDataTable.setImmediate(true);

		// Bolds the row of every twelfth month.
		monthDataTable.setCellStyleGenerator(new MonthDataCellStyleGenerator());

		// assign event listener
		monthDataTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> selectedMonthChanged((MonthlyResult) event.getProperty().getValue()));
	}

	/**
	 * Initialize simulation parameters view with calculation button.
	 * 
	 * @param sectionTitle title of section
	 */
	private AbstractLayout initSimulationParametersLayout(String sectionTitle) {
		// The first call builds the layout and its section title. Later calls pass null, empty the
		// layout and rebuild the form inside the same layout object.
		if (parametersLayout == null) {
			parametersLayout = new VerticalLayout();
			parametersLayout.setSizeFull();
			parametersLayout.setSpacing(true);
			if (sectionTitle != null) {
				parametersLayout.addComponent(UIToolKit.createSectionLabel(sectionTitle));
			}
		} else {
			parametersLayout.removeAllComponents();
		}

		// The grid has 13 rows plus one per extra parameter. Row 0 stays empty, rows 1 to 7 hold
		// the fixed fields and the extras start at row 8, so with 3 extras the last used row is 10
		// out of 16.
		int staticParametersCount = 13 + additionalParameters.size();
		GridLayout gLayout = new GridLayout(4, staticParametersCount);
		gLayout.setSpacing(true);
		gLayout.setMargin(true);
		// Column 3 takes all the spare width.
		gLayout.setColumnExpandRatio(3, 1.0f);

		int rowNumber = 0;

		Label label;
		rowNumber++;
		gLayout.addComponent(label = new Label(Messages.message("simulation.life.simulationParameters.simulationName")), 0, rowNumber);
		label.setWidth(FORM_LABEL_WIDTH);
		// Each rebuild creates new field objects, so a caller that wants to keep the entered
		// values must copy them across, as addPathsAsParameters does.
		gLayout.addComponent(simulationName = new TextField(), 1, rowNumber);

		rowNumber++;
		gLayout.addComponent(label = new Label(Messages.message("simulation.life.simulationParameters.insuranceTerm")), 0, rowNumber);
		label.setWidth(FORM_LABEL_WIDTH);
		gLayout.addComponent(insuranceTerm = new TextField(), 1, rowNumber);
		insuranceTerm.setDescription(Messages.message("simulation.life.simulationParameters.tooltips.insuranceTerm"));

		rowNumber++;
		gLayout.addComponent(new Label(Messages.message("simulation.life.simulationParameters.productCode")), 0, rowNumber);
		gLayout.addComponent(productCode = new TextField(), 1, rowNumber);

		rowNumber++;
		gLayout.addComponent(new Label(Messages.message("simulation.life.simulationParameters.simulationVariant")), 0, rowNumber);
		gLayout.addComponent(simulationVariant = UIToolKit.createEnumField(SimulationVariant.class), 1, rowNumber);

		rowNumber++;
		gLayout.addComponent(new Label(Messages.message("simulation.life.simulationParameters.simulationAlgorithm")), 0, rowNumber);
		algorithmName = new ComboBox();
		algorithmName.setNewItemsAllowed(true);
		// Options come from the presenter under this key, and typed names are accepted too.
		algorithmName.addItems(presenter.getMppParameters("simulation.life.algorithm"));
		algorithmName.setWidth(250.0F, Sizeable.Unit.PIXELS);
		gLayout.addComponent(algorithmName, 1, rowNumber);

		rowNumber++;
		gLayout.addComponent(new Label(Messages.message("simulation.life.simulationParameters.fundsParameter")), 0, rowNumber);
		fundsName = new ComboBox();
		fundsName.setNewItemsAllowed(true);
		fundsName.setWidth(250.0F, Sizeable.Unit.PIXELS);
		fundsName.addItems(presenter.getMppParameters("simulation.dict.funds"));
		gLayout.addComponent(fundsName, 1, rowNumber);


		rowNumber++;
		gLayout.addComponent(new Label(Messages.message("simulation.life.simulationParameters.capitalControl")), 0, rowNumber);
		capitalControl = new ComboBox();
		capitalControl.setNullSelectionAllowed(false);
		capitalControl.setWidth(250.0F, Sizeable.Unit.PIXELS);
		// Each enum constant becomes an item captioned with its localized enum message; the box
		// starts at NO_CONTROL and cannot be cleared.
		for (CapitalControl control : CapitalControl.values()) {
			capitalControl.setData(control);
			capitalControl.addItem(control);
			capitalControl.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
			capitalControl.setItemCaption(control, Messages.enumMessage(control));
		}
		capitalControl.setValue(CapitalControl.NO_CONTROL);
		gLayout.addComponent(capitalControl, 1, rowNumber);

		rowNumber++;

		// dynamic parameters form
		for (Map.Entry<String, TextField> parameter : additionalParameters.entrySet()) {
			// Extra rows follow HashMap iteration order, which is neither insertion order nor
			// alphabetical.
			gLayout.addComponent(new Label(parameter.getKey()), 0, rowNumber);
			parameter.getValue().setWidth(250.0F, Sizeable.Unit.PIXELS);
			gLayout.addComponent(parameter.getValue(), 1, rowNumber);
			rowNumber++;
		}

		// add panel with scroll
		Panel paramInnerLayout = new Panel(gLayout);
		// The grid sits in a full-size Panel so that a long parameter list scrolls inside it
		// instead of pushing the buttons down.
		paramInnerLayout.setSizeFull();
		parametersLayout.addComponent(paramInnerLayout);

		HorizontalLayout buttons = initParametersButton();
		parametersLayout.addComponent(buttons);
		// Of the space left after the title, the form gets 7.75 of 9 shares (about 86 percent) and
		// the buttons get 1.25.
		parametersLayout.setExpandRatio(paramInnerLayout, 7.75f);
		parametersLayout.setExpandRatio(buttons, 1.25f);
		if (additionalParameters.size() > 0) {
			parametersLayout.markAsDirty();
		}
		return parametersLayout;
	}

	/**
	 * Initialize main buttons for parameters part.
	 */
	private HorizontalLayout initParametersButton() {
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(true);
		
		// Created first but added last; it starts disabled because no result exists right after a
		// rebuild.
		exportButton = createExportButton();
		exportButton.setEnabled(false);

		buttonLayout.addComponent(
				UIToolKit.newButton()
						.withDefaultWidth()
						.withCaption(Messages.message("simulation.life.calculate"))
						.withFixedWidth()
						.withClickListener((Button.ClickListener & Serializable) event -> calculateAndShowSimulation())
						.build());

		buttonLayout.addComponent(UIToolKit.newButton()
		.withDefaultWidth()				
		.withCaption(Messages.message("common.save")).withIcon(UITheme.ICON_PAGE_SAVE).withFixedWidth()
		.withClickListener((Button.ClickListener & Serializable) event -> save())
		.build());
		// The presenter is cast to SimulationSelection for the picker, so it must implement that
		// interface.
		buttonLayout.addComponent(UIToolKit.newButton()
				.withDefaultWidth()				
				.withCaption(Messages.message("common.open"))
				.withIcon(UITheme.ICON_FOLDER_PAGE)
				.withFixedWidth()
				.withClickListener((Button.ClickListener & Serializable) event -> new SimulationPicker.SimulationWindowPicker((SimulationSelection) presenter).open())
				.build());

		Button deleteUnused = UIToolKit.newButton()
				.withDefaultWidth()
				.withCaption(Messages.message("simulation.life.simulationParameters.removeUnusedParameters"))
				.withIcon(UITheme.ICON_DELETE).withFixedWidth()
				.withClickListener((Button.ClickListener & Serializable) event -> removeUnusedParamClicked())
				.build();
		
		// Takes the flag computed by addPathsAsParameters before this rebuild; it is false on the
		// first build.
		deleteUnused.setEnabled(deleteButtonEnable);
		buttonLayout.addComponent(deleteUnused);

		logButton = UIToolKit.newButton().withDefaultWidth()				
				.withCaption(Messages.message("simulation.life.simulationParameters.messages"))
				.withIcon(UITheme.ICON_MAGNIFIER)
				.withFixedWidth()
				.withClickListener((Button.ClickListener & Serializable) event -> logClicked())
				.build();
		
		// Stays disabled until a calculation reports messages.
		logButton.setEnabled(false);
		buttonLayout.addComponent(logButton);
		buttonLayout.addComponent(exportButton);
		return buttonLayout;
	}

	/**
	 * Drops the extra fields whose path was not in the last reported set. If any were dropped, the
	 * form is rebuilt from activeParameters, which leaves no field marked unused and so disables
	 * this button again.
	 */
	private void removeUnusedParamClicked() {
		log.debug("remove unused param clicked");
		boolean somethingDeleted = false;
		for (Iterator<Map.Entry<String, TextField>> iterator = additionalParameters.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, TextField> param = iterator.next();
			if (!activeParameters.contains(param.getKey())) {
				log.debug("removing parameter {}", param.getKey());
				iterator.remove();
				somethingDeleted = true;
			}
		}
		if (somethingDeleted) {
			addPathsAsParameters(activeParameters);
		}
	}

	/**
	 * Shows the last calculation's messages read-only in an info dialog, one per line.
	 */
	private void logClicked() {
		log.debug("log clicked");
		TextArea layout = new TextArea();
		layout.setValue(StringUtils.join(messages, "\n"));
		layout.setSizeFull();
		layout.setReadOnly(true);
		InfoDialogBox.openInfo(Messages.message("simulation.life.simulationParameters.messages.dialog.title"), layout, null);

	}

	/**
	 * Requires a name plus the same checks used before calculating. The model is updated before
	 * the overwrite question, so it holds the form values even if the user declines.
	 */
	protected void save() {
		String name = simulationName.getValue();
		if (StringUtils.isEmpty(name)) {
			showWarning(null, Messages.message("simulation.life.validation.simulationName"));
		} else if (checkParametersAndShowMessageIfNeed()){
			updateParametersModel();

			if (presenter.existsSimulationWithName(simulationName.getValue())) {
				DialogBox.openConfirm(Messages.message("common.savePopup.title"), Messages
						.message("simulation.save.overwriteConfirmationMessage"), (DialogBox.MessageBoxResultHandler) result -> {
					// Saves only on confirmation, under the name read before the dialog opened.
					if (result) {
						presenter.saveSimulationParameters(name);
					}
				});
			} else {
				presenter.saveSimulationParameters(name);
			}			
		}
	}

	/**
	 * @return exported result button with attached action.
	 */
	private Button createExportButton() {
		// The downloader builds the file only when the button is clicked, from whatever result is
		// current at that moment.
		Button downloadBtn = UIToolKit.newButton()
				.withCaption(Messages.message("simulation.life.export"))
				.withIcon(UITheme.ICON_PAGE_SAVE).build();

		FileDownloader fileDownloader = new GeneratedFileDownloader(
				new GeneratedFileResource());
		fileDownloader.extend(downloadBtn);
		return downloadBtn;
	}

	/**
	 * Set suspense account definition active when {@link CheckBox#getValue() accountEnabledField.getValue()} is true,
	 * otherwise set it not active.
	 * With this sets the enabled state of accountPremiumFrequencyField and accountPremiumAmountField.
	 * 
	 * @param accountEnabledField flag setting enabled or not
	 * @param accountPremiumFrequencyField field presenting premium frequency
	 * @param accountPremiumAmountField field presenting premium amount
	 */
	public void setAccountDefinitionEnable(
			CheckBox accountEnabledField, ComboBox accountPremiumFrequencyField,
			TextField accountPremiumAmountField) {
		// The checkbox value is unboxed, so it must not be null; both fields follow it together.
		boolean enabled = accountEnabledField.getValue();
		accountPremiumAmountField.setEnabled(enabled);
		accountPremiumFrequencyField.setEnabled(enabled);
	}
	
	/**
	 * Both detail containers are emptied first, so a cleared selection leaves them empty. For a
	 * month with two suspense accounts, the funds and charges of both accounts are listed one
	 * after the other.
	 */
	private void selectedMonthChanged(MonthlyResult data) {
		monthFundDataContainer.removeAllItems();
		monthChargeDataContainer.removeAllItems();
		// nothing more to show when the selection was cleared
		if (data == null) {
			return;
		}
		for (SuspenseAccountResult suspenseAccountResult : data.getSuspenseAccountResults()) {
			monthFundDataContainer.addAll(suspenseAccountResult.getFundResults());
			monthChargeDataContainer.addAll(suspenseAccountResult.getCollectedCharges());
		}
	}

	/**
	 * Refresh view part of suspense account definition
	 */
	void refreshSuspenseAccountDefinitionTable() {
		accountDefinitionsPart.refresh();
	}
	
	/**
	 * run simulation and generate results.
	 */
	private void calculateAndShowSimulation() {
		// Results are cleared and export and log are disabled before validation, so a rejected run
		// leaves no old output to export.
		clearResultsView();
		exportButton.setEnabled(false);
		logButton.setEnabled(false);
		if (checkParametersAndShowMessageIfNeed()) {
			updateParametersModel();

			// Any exception from the presenter is logged and propagates out of this click handler.
			SimulationResult result = calculateResults();

			// Missing required parameters are listed one per line in an error notification, and
			// the cleared view stays empty.
			if (!result.isAllParametersVallid()) {
			  String message = StringUtils.join(result.getMissingRequiredParams(), "\n");
				Notification.show(message, Notification.Type.ERROR_MESSAGE);
			  return;
			}

			// addPathsAsParameters rebuilds the form and recreates the export and log buttons
			// disabled, so it must run before they are enabled here.
			if (result.isAllPathsVallid()) {
				updateResultsView(result);
				addPathsAsParameters(result.getUsedAdditionalPaths());
				exportButton.setEnabled(true);
				logButton.setEnabled(result.isMessagesToShow());
				messages = result.getMessages();
			} else {
				// With unresolved paths an empty result is shown, and both the missing and the
				// used paths become fields, so the user can fill them in and calculate again.
				updateResultsView(new SimulationResult());
				Set<String> allParameters = new HashSet<>(result.getMissingPaths().keySet());
				allParameters.addAll(result.getUsedAdditionalPaths());
				addPathsAsParameters(allParameters);
				
				Notification.show(Messages.message("simulation.life.simulationParameters.notAllParametersSet"), Notification.Type.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Keeps existing fields, adds an empty field for each new path and marks fields outside paths
	 * as unused. Example: fields a and b with paths b and c leave a marked unused, b plain and c
	 * new, and enable the delete button.
	 */
	private void addPathsAsParameters(Set<String> paths) {
		activeParameters = new HashSet<>(paths);
		for (String usedPath : paths) {
			if (!additionalParameters.containsKey(usedPath)) {
				additionalParameters.put(usedPath, new TextField());
			}
		}
		deleteButtonEnable = false;
		for (Map.Entry<String, TextField> param : additionalParameters.entrySet()) {
			if (!paths.contains(param.getKey())) {
				param.getValue().setStyleName("parameterNotUsed");
				deleteButtonEnable = true;
			} else {
				param.getValue().setStyleName(null);
			}
		}
		
		// The rebuild replaces the fixed fields with new ones, so their values are read first and
		// written back afterwards.
		String name = simulationName.getValue();
		String term = insuranceTerm.getValue();
		String code = productCode.getValue();
		SimulationVariant variant = simulationVariant.getValue();
		String algorithm = (String) algorithmName.getValue();
		String funds = (String) fundsName.getValue();
		CapitalControl control = (CapitalControl) capitalControl.getValue();

		// new build layout
		initSimulationParametersLayout(null);
		
		simulationName.setValue(name);
		insuranceTerm.setValue(term);
		productCode.setValue(code);
		simulationVariant.setValue(variant);
		// A typed algorithm or funds name that is absent from the fresh option list is added back
		// so that setValue can select it.
		if(algorithm != null && !algorithmName.containsId(algorithm)) {
			algorithmName.addItem(algorithm);
		}
		algorithmName.setValue(algorithm);
		if(funds != null && !fundsName.containsId(funds)) {
			fundsName.addItem(funds);
		}
		fundsName.setValue(funds);
		capitalControl.setValue(control);
	}

	private SimulationResult calculateResults() {
		try{
			return presenter.calculateSimulation();
		}catch (Exception e){
			log.error("Life simulation error", e);
			throw e;
		}
	}

	/**
	 * Sets the exported result to null, empties all three tables and draws an empty chart.
	 */
	private void clearResultsView() {
		simulationResult = null;
		monthDataContainer.removeAllItems();
		monthFundDataContainer.removeAllItems();
		monthChargeDataContainer.removeAllItems();
		monthDataChart.drawChart(new MppChartData());
	}

	private void updateResultsView(SimulationResult results) {
		try {
			simulationResult = results;
			if (simulationResult != null) {
				monthDataContainer.addAll( results.getMonthlyResults() );

				// Capital is added before payments, so it is the first dataset of the chart.
				series = new MppChartData();
				MppChartDataSet paymentsSerie = new MppChartDataSet();
				paymentsSerie.setName(Messages
						.message("simulation.life.monthResults.chart.paidAmount"));
				paymentsSerie.setColor(presenter.getColor(4));
				MppChartDataSet capitalSerie = new MppChartDataSet();
				capitalSerie.setName(Messages
						.message("simulation.life.monthResults.chart.totalCapital"));
				capitalSerie.setColor(presenter.getColor(2));

				series.addDataset( capitalSerie );
				series.addDataset( paymentsSerie );

				// About 50 points are plotted: step is the month count divided by 50, and every
				// step-th month plus the last one is drawn. Below 100 months step is at most 1, so
				// every month is drawn. Example: 240 months give step 4 and points at indexes 0,
				// 4, ..., 236 and 239, 61 points in all.
				int monthSize = simulationResult.getMonthlyResults().size();
				int step = monthSize / 50;
				int setIndex = 0;
				for (MonthlyResult result : simulationResult.getMonthlyResults()) {
					if (step <= 1 || (setIndex % step == 0) || (setIndex == monthSize - 1)) {
						series.addLabel("" + result.getMonthNumber());
						paymentsSerie.addValue(result.getTotalPaidInPremiumAmount().toString());
						capitalSerie.addValue(result.getTotalCapital().toString());
					}
					setIndex++;
				}

				monthDataChart.drawChart(series);
			}
		} catch(Exception e) {
			// A failure while filling the view is shown as an error dialog and logged instead of
			// propagating.
			showError(
					Messages.message("simulation.error.title"),
					Messages.message("simulation.life.error.resultProcessingMessage",
							e.getLocalizedMessage()));
			log.error("Processing simulation results error", e);
		}

	}

	/**
	 * Check validity of parameters.
	 * 
	 * @return true if all parameters are properly set.
	 */
	private boolean checkParametersAndShowMessageIfNeed() {

		String value = insuranceTerm.getValue();
		// Integer.valueOf in updateParametersModel must accept the text: toInt gives the sentinel
		// for decimals, exponents, hex and numbers beyond int.
		if (NumberUtils.toInt(value, Integer.MIN_VALUE) == Integer.MIN_VALUE) {
			showWarning(null, Messages.message("simulation.life.validation.insuranceTerm"));
			return false;
		}

		// The checks stop at the first failure and show a single warning, in this order: term,
		// product code, variant, algorithm, funds.
		value = productCode.getValue();
		if (StringUtils.isEmpty(value)) {
			showWarning(null, Messages.message("simulation.life.validation.productCode"));
			return false;
		}

		SimulationVariant variant = simulationVariant.getValue();
		if (variant == null) {
			showWarning(null, Messages.message("simulation.life.validation.simulationVariant"));
			return false;
		}

		value = (String) algorithmName.getValue();
		if (presenter.isInvalidParameter(value, true)) {
			showWarning(null, Messages.message("simulation.life.validation.noAlgorithm"));
			return false;
		}

		value = (String) fundsName.getValue();
		if (presenter.isInvalidParameter(value, false)) {
			showWarning(null, Messages.message("simulation.life.validation.noFundsParam"));
			return false;
		}
		return true;
	}

	private void updateParametersModel() {
		// Only non-blank extra fields become context elements; an empty field is left out rather
		// than sent as an empty string.
		Map<String, String> contextParams = new HashMap<>();

		for (Map.Entry<String, TextField> param : additionalParameters.entrySet()) {
			if (StringUtils.isNotBlank(param.getValue().getValue())) {
				contextParams.put(param.getKey(), param.getValue().getValue());
			}
		}

		// The algorithm name goes to exactly one of the two model fields and the other is set to
		// null.
		boolean parameter = presenter.isParameter((String) algorithmName.getValue());
		// Years to months, so a term of 15 becomes 180; the earlier check ensures the text parses
		// as an int.
		presenter.getParameters()
				.withInsuranceTermInMonths(Integer.valueOf(insuranceTerm.getValue()) * 12)
				.withProductCode(productCode.getValue())
				.withSimulationVariant(simulationVariant.getValue())
				.withAlgorithmParameterName(parameter ? (String) algorithmName.getValue() : null)
				.withAlgorithmFunctionName(!parameter ? (String) algorithmName.getValue() : null)
				.withFundsParameterName((String) fundsName.getValue())
				.withContextElements(contextParams)
				.withCapitalControl( (CapitalControl) capitalControl.getValue() );
	}

	/**
	 * Loads the presenter's parameters into the form. The rebuild from the context keys runs first
	 * because it replaces the fixed fields that the following setValue calls fill.
	 */
	void updateParametersView(String simulationName) {
		clearResultsView();
		PolicyValueSimulationParameters params = presenter.getParameters();
		addPathsAsParameters(params.getContextElements().keySet());
		// Months back to years by integer division, so 180 and 185 both give 15.
		insuranceTerm.setValue(String.valueOf(params.getInsuranceTermInMonths() / 12));
		productCode.setValue(params.getProductCode());
		simulationVariant.setValue(params.getSimulationVariant());
		this.simulationName.setValue(simulationName);
		// Cleared first so that, when both names are blank, no old algorithm stays selected. When
		// both are set, the function name is applied second and ends up selected.
		algorithmName.setValue(null);

		updateAlgorithm(params.getAlgorithmParameterName());
		updateAlgorithm(params.getAlgorithmFunctionName());

		// A stored funds name missing from the options is added so that it can be selected.
		if (StringUtils.isNotBlank(params.getFundsParams()) &&  !fundsName.containsId(params.getFundsParams())) {
			fundsName.addItem(params.getFundsParams());
		}
		fundsName.setValue(params.getFundsParams());

		// The rebuild above created a field for every context key, so each stored value lands in
		// its field.
		for (Map.Entry<String, String> parameter : params.getContextElements().entrySet()) {
			if (additionalParameters.containsKey(parameter.getKey())) {
				additionalParameters.get(parameter.getKey()).setValue(parameter.getValue());
			}
		}
		capitalControl.setValue( params.getCapitalControl() );

		refreshSuspenseAccountDefinitionTable();
	}

	/**
	 * Blank names are ignored and leave the current selection as it is.
	 */
	private void updateAlgorithm(String algorithm) {
		if (StringUtils.isNotBlank(algorithm)) {
			if(!algorithmName.containsId(algorithm)) {
				algorithmName.addItem(algorithm);
			}
			algorithmName.setValue(algorithm);
		}
	}

	/** event listener for selectedTabChangeEvent on result table */
	private final class ChartTabSelectionListener implements TabSheet.SelectedTabChangeListener {

		private static final long serialVersionUID = 5730285938796680933L;

		/**
		 * Nothing is drawn until a result has been charted once.
		 */
		public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
			if (series != null) {
				monthDataChart.drawChart(series);
			}
		}
	};

	/** resizes the chart when a split position changes */
	private final class ChartResizeListener implements AbstractSplitPanel.SplitPositionChangeListener {

		private static final long serialVersionUID = 3484740449953916977L;

		/** {@inheritDoc} */
		@Override
		public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
			// Attached to both split panels, so dragging either divider resizes the chart.
			monthDataChart.resizeChart();
		}

	};

	public static class MonthDataCellStyleGenerator implements Table.CellStyleGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public String getStyle(Table source, Object itemId, Object propertyId) {
			MonthlyResult data = (MonthlyResult) itemId;
			// Month numbers 11, 23, 35 and so on satisfy (n + 1) % 12 == 0 and are shown bold.
			return (data.getMonthNumber() + 1) % 12 == 0 ? "bold" : null;
		}
	}
	
	/**
	 * File downloader setting the generated file name.
	 * 
	 */
	public static class GeneratedFileDownloader extends FileDownloader {

		private static final long serialVersionUID = 1L;
		/**
		 * The same object as the stream source, kept so it can be asked for the file name.
		 */
		private GeneratedFileResource generatedFileResource;
		
		/**
		 * Constructor.
		 * 
		 * @param resource generated file resource
		 */
		GeneratedFileDownloader(GeneratedFileResource resource) {
			// The empty file name is replaced on each download request.
			super(new StreamResource(resource, ""));
			this.generatedFileResource = resource;
		}

		/** {@inheritDoc} */
		@Override
		public boolean handleConnectorRequest(VaadinRequest request, VaadinResponse response,
				String path) throws IOException {
			// The name is set on every request before the superclass streams the resource.
			getResource().setFilename(generatedFileResource.generateFileName());
			return super.handleConnectorRequest(request, response, path);
		}

		private StreamResource getResource() {
			// Looks up the resource given to the constructor under the key dl and casts it back to
			// StreamResource.
			return (StreamResource)getResource("dl");
		}

	}

	/**
	 * Generative file resource.
	 * 
	 */
	public class GeneratedFileResource implements StreamResource.StreamSource {

		private static final long serialVersionUID = 1L;

		/**
		 * @return Name of generated file.
		 */
		String generateFileName() {
			// Every export gets this fixed name.
			return "life-simulation.xlsx";
		}

		/**
		 * As an inner class it reads the view's current simulationResult and presenter when the
		 * download is requested. The export is written into memory and returned as a byte stream;
		 * on IOException the error is logged and the bytes written so far are returned.
		 */
		public InputStream getStream() {
			// create and write to stream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				presenter.exportResults(baos, simulationResult, getPresenter().getParameters());			
			} catch (IOException e) {
				log.error("Life simulation export error: "+e.getMessage(), e);
			}

			return new ByteArrayInputStream(baos.toByteArray());
		}

	}

	/**
	 * Current funds value, either a listed or a typed name, or null when nothing is chosen.
	 */
	public String getFundsParam() {
		return (String) fundsName.getValue();
	}


}
