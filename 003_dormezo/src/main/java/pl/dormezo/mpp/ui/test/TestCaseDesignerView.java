/*
 * Builds the Vaadin screen for designing a test case and keeps it in step with a
 * TestCaseDesignerPresenter. The header holds an element picker, a test name field, a verification
 * tolerance component and a column delimiter component. Below it, a split panel shows the chosen
 * test elements on top and the input parameters underneath, followed by Run and Return buttons.
 * User actions are forwarded to the presenter, and the presenter reports changes back through the
 * listener methods, testCaseOpened/Created, testsDone and reformatExpectedValues, which update the
 * two BeanContainers behind the tables. Cell generators ask the presenter for each row's result
 * when a row is rendered, so a row cache refresh is what makes new results visible.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.event.ShortcutAction;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.ResultValueConverter;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.form.FormPropertyProvider;
import pl.dormezo.mpp.ui.sandbox.form.TableFieldFactory;
import pl.dormezo.mpp.ui.test.results.TestElementResultIndicator;
import pl.dormezo.mpp.ui.test.results.TestElementResultView;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Implementation of Vaadin-based View for creating {@link TestCaseDesigner} using {@link TestCaseDesignerPresenter}
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
class TestCaseDesignerView extends AbstractOldPanelView implements TestCaseDesigner.TestCaseDesignerListener {

	private static final long serialVersionUID = -808943629485057007L;

	/**
	 * Property ids used as container property and column ids; besides the visible name and type
	 * properties, the element table gets generated columns for result status, result value, copy
	 * button, expected value and actions.
	 */
	static final String PROPERTY_EXPECTED_VALUE = "expectedValue";

	static final String PROPERTY_ACTIONS = "actions";

	static final String PROPERTY_RESULT_VALUE = "resultValue";

	static final String PROPERTY_RESULT_STATUS = "resultStatus";

	static final String PROPERTY_MODIFIED = "modifiedDate";

	static final String PROPERTY_MODIFIED_BY = "modifiedBy";

	static final String PROPERTY_COPY_TO_EXPECTED = "copyToExpected";

	static final String PROPERTY_ID = "id";

	static final String PROPERTY_NAME = "name";

	static final String PROPERTY_TYPE = "type";

	static final String PROPERTY_CODE = "code";


	/**
	 * Transient, so it is not written out when the view is serialized; every handler below reaches
	 * the presenter through this field.
	 */
	transient TestCaseDesignerPresenter presenter;

	private VerticalLayout mainLayout;

	//test definition fields
	private TextField nameField;

	private ToleranceComponent toleranceComponent;

	private ColumnDelimiterComponent columnDelimiterComponent;

	private ComboBox testElementsField;

	/**
	 * Backs the element picker; beans are keyed by their code property and captioned by their name
	 * property.
	 */
	private BeanContainer<Integer, MpElementDecorator<?>> testElementsFieldContainer;

	//table with configured elements
	private Table testElementsTable;

	/**
	 * Rows of the elements table, keyed by TestElement id; testElementRemoved removes by that same
	 * id.
	 */
	private BeanContainer<String, TestElement> testElementsContainer;

	//table with configured input parameters
	private Table testParametersTable;

	/**
	 * Rows of the parameters table, keyed by the nested parameter.code property, which is the key
	 * testParameterRemoved passes.
	 */
	private BeanContainer<String, TestFormProperty> testParametersContainer;

	private Button backToRunner;

	/**
	 * The presenter is assigned before initInternally because building the picker already calls
	 * presenter.getAvailableElements().
	 */
	TestCaseDesignerView(TestCaseDesignerPresenter presenter) {
		super(Messages.message("test.designer.title"));
		this.presenter = presenter;
		initInternally();
	}

	/**
	 * Creating component UI
	 */
	private void initInternally() {
		// The main layout is filled first and then added to the panel as one component.
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(true);
		initComponents();
		addComponent(mainLayout);
	}

	/**
	 * Init different parts of layout
	 */
	private void initComponents() {
		mainLayout.setSpacing(true);
		addButtons();

		initTestDefinitionPropertiesAndElementSelectionField(mainLayout);

		// Upper part of the split gets 70% of the height for the elements table; the parameters
		// table takes the remaining 30%.
		VerticalSplitPanel mainSplitPanel = new VerticalSplitPanel();
		mainSplitPanel.setSplitPosition(70F, Sizeable.Unit.PERCENTAGE);
		mainSplitPanel.setSizeFull();

		VerticalLayout upperPanel = new VerticalLayout();
		upperPanel.setSizeFull();
		addTestElementsSection(upperPanel);

		mainSplitPanel.setFirstComponent(upperPanel);

		VerticalLayout lowerPanel = new VerticalLayout();
		lowerPanel.setSizeFull();
		initTestParametersSection(lowerPanel);

		mainSplitPanel.setSecondComponent(lowerPanel);

		mainLayout.addComponent(mainSplitPanel);
		// Expand ratio 1 lets the split panel take all height left over by the header and the
		// action row.
		mainLayout.setExpandRatio(mainSplitPanel, 1);

		// Added last so the Run and Return buttons sit below the split panel.
		initActionSection(mainLayout);
	}


	/**
	 * Classic mpp buttons
	 */
	private void addButtons() {

		// Each toolbar button only delegates to a view method; the work happens in
		// createNewTestDefinition, save and open.
		addButton(UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.new")).withIcon(FontAwesome.PLUS)
				.withToolTip(Messages.message("test.designer.tooltips.new")).withClickListener(
						new Button.ClickListener() {

							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								TestCaseDesignerView.this.createNewTestDefinition();
							}
						}).build());

		addButton(UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.save")).withIcon(FontAwesome.SAVE)
				.withToolTip(Messages.message("test.designer.tooltips.save")).withClickListener(
						new Button.ClickListener() {
							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								TestCaseDesignerView.this.save();
							}
						}
				).build());

		addButton(UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.open"))
				.withIcon(FontAwesome.FOLDER_OPEN_O).withToolTip(Messages.message("test.designer.tooltips.open"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						TestCaseDesignerView.this.open();
					}
				}).build());

		buildButtons();
	}

	/**
	 * TestDefinitionProperties is for managing test name and tolerance. ElementSelectionField is for adding elements to side table.
	 * @param layout element added to mainLayout
	 */
	private void initTestDefinitionPropertiesAndElementSelectionField(VerticalLayout layout) {
		// Two columns by three rows: column 0 holds the element picker (row 0), the verification
		// tolerance (row 1) and the delimiter (row 2); column 1 holds only the test name in row 0.
		GridLayout testHeaderLayout = new GridLayout(2, 3);
		testHeaderLayout.setSpacing(true);
		testHeaderLayout.setWidth(100F, Sizeable.Unit.PERCENTAGE);

		//add element
		HorizontalLayout selectedElementLayout = new HorizontalLayout();
		selectedElementLayout.setSpacing(true);
		selectedElementLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		Label label = new Label(Messages.message("test.designer.availableElements"));
		label.setWidth(150F, Sizeable.Unit.PIXELS);
		selectedElementLayout.addComponent(label);

		testElementsField = new ComboBox();
		testElementsField.setImmediate(true);
		testElementsField.setWidth(500F, Sizeable.Unit.PIXELS);
		testElementsField.setItemCaptionPropertyId(PROPERTY_NAME);
		// CONTAINS filtering matches typed text anywhere inside an element name, not only at its
		// start.
		testElementsField.setFilteringMode(FilteringMode.CONTAINS);
		testElementsFieldContainer = new BeanContainer<>(MpElementDecorator.class);
		//noinspection SqlResolve
		testElementsFieldContainer.setBeanIdProperty(PROPERTY_CODE);
		// Filled once here; resetView calls reloadAvailableElements to fill it again from the
		// presenter.
		testElementsFieldContainer.addAll(presenter.getAvailableElements());
		testElementsField.setContainerDataSource(testElementsFieldContainer);
		selectedElementLayout.addComponent(testElementsField);

		selectedElementLayout.addComponent(
				UIToolKit.newButton().withCaption(Messages.message("test.designer.addElement")).withWidth("120px")
						.withToolTip(Messages.message("test.designer.tooltips.addElement"))
						.withClickListener(new Button.ClickListener() {

							private static final long serialVersionUID = 1L;

							@Override
							public void buttonClick(Button.ClickEvent event) {
								// The combo value is the bean id, which is the element code, so it
								// is looked up in the picker's container to get the decorator
								// itself.
								Object id = testElementsField.getValue();
								// With nothing selected only a warning is shown and the presenter
								// is not called.
								if (id == null) {
									UIToolKit.showWarning(Messages.message("common.selectionError"),
											Messages.message("test.designer.selectionErrorMessage"));
								} else {
									MpElementDecorator<?> selected = testElementsFieldContainer.getItem(id).getBean();
									// The table is not touched here; the new row appears when the
									// presenter calls testElementAdded.
									presenter.addTestElement(selected);
								}
							}
						}).build());

		// Icon-only button that opens a dialog for picking domain attributes as test elements.
		Button attributeElementsField = RedesignedComponentsFactory
				.mppButton("");
		attributeElementsField.setDescription(Messages.message("test.designer.attribute.tooltip"));
		attributeElementsField.setIcon(FontAwesome.REORDER);
		attributeElementsField.addClickListener(new Button.ClickListener() {

			private static final long serialVersionUID = -3658761860759849984L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				AttributeSelectWindow dialog = new AttributeSelectWindow(Messages.message("test.designer.attribute.window.title"),
						presenter.getAvaliableAttributes());
				// On confirmation, each selected attribute is wrapped in an AttributeDecorator and
				// added one at a time; a cancelled dialog adds nothing.
				dialog.withHandler(result -> {
					if (result) {
						for (HyperonDomainAttribute attr : dialog.getSelectedAttributes()) {
							presenter.addTestElement(new MpElementDecorator.AttributeDecorator(attr));
						}
					}
				});
				dialog.open();
			}
		});
		selectedElementLayout.addComponent(attributeElementsField);

		testHeaderLayout.addComponent(selectedElementLayout, 0, 0);
		testHeaderLayout.setComponentAlignment(selectedElementLayout, Alignment.TOP_LEFT);

		HorizontalLayout verifyLayout = new HorizontalLayout();
		verifyLayout.setSpacing(true);
		verifyLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		label = new Label(Messages.message("test.runner.verifyResult"));
		label.setWidth(150F, Sizeable.Unit.PIXELS);
		verifyLayout.addComponent(label);
		toleranceComponent = new ToleranceComponent();
		verifyLayout.addComponent(toleranceComponent);

		testHeaderLayout.addComponent(verifyLayout, 0, 1);

		// Receives the presenter, unlike the tolerance component; save reads its chosen delimiter.
		columnDelimiterComponent = new ColumnDelimiterComponent(presenter);

		testHeaderLayout.addComponent(columnDelimiterComponent, 0, 2);

		HorizontalLayout testNameLayout = new HorizontalLayout();
		testNameLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		testNameLayout.setSpacing(true);
		label = new Label(Messages.message("test.designer.caseName"));
		testNameLayout.addComponent(label);
		nameField = new TextField();
		nameField.setWidth("300px");
		// Shows a null name as an empty field; save treats blank names as missing anyway.
		nameField.setNullRepresentation("");
		testNameLayout.addComponent(nameField);

		testHeaderLayout.addComponent(testNameLayout, 1, 0);
		testHeaderLayout.setComponentAlignment(testNameLayout, Alignment.TOP_RIGHT);

		layout.addComponent(testHeaderLayout);
	}

	/**
	 * Upper panel of sides panels with list of all designer elements.
	 */
	private void addTestElementsSection(VerticalLayout upperPanel) {

		upperPanel.addComponent(UIHelper.createSectionLabel(Messages.message("test.designer.elementsSection")));

		testElementsContainer = new BeanContainer<>(TestElement.class);

		//noinspection SqlResolve
		testElementsContainer.setBeanIdProperty(PROPERTY_ID);

		TestElementCellGenerator cellGenerator = new TestElementCellGenerator();

		// Only name and type come straight from the bean; the other columns are produced by
		// generators, and expectedValue is also marked editable.
		testElementsTable = UIToolKit.newTable()
				.withContainer(testElementsContainer, PROPERTY_NAME, PROPERTY_TYPE)
				.withColumn(PROPERTY_NAME, 200, null)
				.withColumn(PROPERTY_TYPE, 70, null)
				.withColumn(PROPERTY_RESULT_STATUS, 52, cellGenerator)
				.withColumnAlignment(Table.Align.CENTER)
				.withColumn(PROPERTY_RESULT_VALUE, -1, cellGenerator)
				.withColumn(PROPERTY_COPY_TO_EXPECTED, 30, new CopyResultColumnGenerator())
				.withColumn(PROPERTY_EXPECTED_VALUE, 150, new ExpectedValueEditGenerator())
				.withColumn(PROPERTY_ACTIONS, 30, cellGenerator)
				.withColumnAlignment(Table.Align.CENTER)
				.withEditableColumns(TestCaseDesignerView.PROPERTY_EXPECTED_VALUE).build();

		testElementsTable.setImmediate(true);
		testElementsTable.setSizeFull();
		// A generated result cell is sized when it is rendered, so resizing the result column
		// marks the table dirty to render it again at the new width.
		testElementsTable.addColumnResizeListener(new Table.ColumnResizeListener() {
			private static final long serialVersionUID = 1756847436053807182L;

			@Override
			public void columnResize(Table.ColumnResizeEvent event) {
				//Here we are checking when the Result column is resized and updating Result to show all its lines (The same what does in change collapsible column value)
				if (PROPERTY_RESULT_VALUE.equals(event.getPropertyId())) {
					testElementsTable.markAsDirty();
				}
			}
		});

		// The shared field factory supplies the editors for editable columns.
		testElementsTable.setTableFieldFactory(TableFieldFactory.get());
		upperPanel.addComponent(testElementsTable);
		upperPanel.setExpandRatio(testElementsTable, 1);

		setupElementsTableDragAndDrop();

	}

	private void setupElementsTableDragAndDrop() {
		// Rows can be dragged and are reordered through TableDropHandler.
		testElementsTable.setDragMode(Table.TableDragMode.ROW);
		testElementsTable.setDropHandler(new TableDropHandler());
	}

	/**
	 * Refresh {@link #testElementsTable}
	 */
	private void refresh() {
		// Rebuilds all rows from the presenter's list, so the table order follows the presenter
		// after a move; rows are created anew, so generated cells are rebuilt too.
		testElementsContainer.removeAllItems();
		testElementsContainer.addAll(presenter.getTestElements());
	}

	/**
	 * Lower panel of sides panels with list of all input form fields.
	 * @param testParametersLayout tab with all form elements
	 */
	private void initTestParametersSection(VerticalLayout testParametersLayout) {

		testParametersLayout.addComponent(UIHelper.createSectionLabel(Messages.message("test.designer.inputDataSection")));

		testParametersContainer = new BeanContainer<>(TestFormProperty.class);
		// Nested properties of the wrapped parameter are registered before they are used as the
		// bean id and as visible columns.
		testParametersContainer.addNestedContainerProperty("parameter.code");
		testParametersContainer.addNestedContainerProperty("parameter.type");
		testParametersContainer.addNestedContainerProperty("parameter.value");
		// Rows are keyed by parameter code, so two parameters with the same code cannot both be
		// rows.
		testParametersContainer.setBeanIdProperty("parameter.code");

		TestParameterCellGenerator testParameterCellGenerator = new TestParameterCellGenerator();
		// Generates the parameter value column and gets the container, so it can work on the rows
		// directly.
		MockingFunctionsCell mockingFunctions = new MockingFunctionsCell(presenter, testParametersContainer);

		// TestParameterTable is used rather than a plain table so the field factory can get each
		// row's FormProperty through FormPropertyProvider.
		testParametersTable = UIToolKit.wrapTable(new TestParameterTable())
				.withContainer(testParametersContainer, "parameter.code",
						"parameter.type", "parameter.value")
				.withColumn("parameter.code", 400, null)
				.withColumn("parameter.type", 100, null)
				.withColumn("parameter.value", 300, mockingFunctions)
				.withColumn("property.description", -1, testParameterCellGenerator)
				.withColumn(PROPERTY_ACTIONS, 30, testParameterCellGenerator).withColumnAlignment(Table.Align.CENTER)
				.withEditableColumns("parameter.value").build();

		testParametersTable.setTableFieldFactory(TableFieldFactory.get());
		// Page length 0 makes the table render all rows at once instead of loading them lazily as
		// the user scrolls.
		testParametersTable.setPageLength(0);
		testParametersLayout.addComponent(testParametersTable);

		testParametersTable.setSizeFull();
		testParametersLayout.setExpandRatio(testParametersTable, 1);
	}

	/**
	 * Bottom action section with 'Run', 'Return' buttons
	 */
	private void initActionSection(VerticalLayout testParametersLayout) {
		HorizontalLayout container = new HorizontalLayout();
		container.setSpacing(true);
		Button runTest = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.run"))
				.withToolTip(Messages.message("test.designer.tooltips.run")).withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						// An invalid tolerance stops the run here; the presenter only receives a
						// valid tolerance together with the verification flag.
						if (toleranceComponent.isValidTolerance()) {
							presenter.runTestCase(toleranceComponent.isVerificationActive(), toleranceComponent.getSimulationTolerance());
						}

					}
				}).build();
		// Ctrl+U triggers Run from the keyboard.
		runTest.setClickShortcut(ShortcutAction.KeyCode.U, ShortcutAction.ModifierKey.CTRL);
		container.addComponent(runTest);

		// Hidden by resetView and shown again only for test cases whose source is RUNNER.
		backToRunner = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("common.return")).withToolTip(Messages.message("test.designer.tooltips.return"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						// Passes the current name field value, which may be empty or unsaved.
						presenter.backToRunner(nameField.getValue());
					}
				}).withIcon(FontAwesome.UNDO).build();


		container.addComponent(backToRunner);

		testParametersLayout.addComponent(container);
	}


	/**
	 * Classic mpp save button
	 */
	public void save() {
		// Three outcomes: a blank name only shows a warning; a name the presenter already knows
		// asks for overwrite confirmation first; any other name is saved at once.
		String testName = nameField.getValue();
		if (StringUtils.isBlank(testName)) {
			UIToolKit.showWarning(Messages.message("common.missingInput"),
					Messages.message("test.designer.missingCaseName.message"));
		} else if (presenter.existsTestCaseWithName(testName)) {
			DialogBox.openConfirm(Messages.message("common.savePopup.title"), Messages.message("test.designer.overwriteConfirmation.message"),
					result -> {
						if (result) {
							// Runs only if the user confirms; declining leaves the stored test
							// case unchanged.
							presenter.saveTestCase(testName, columnDelimiterComponent.getSelectedDelimiter());
						}
					});
		} else {
			presenter.saveTestCase(testName, columnDelimiterComponent.getSelectedDelimiter());
		}
	}

	/**
	 * Classic mpp open button.
	 */
	public void open() {
		// Opens a picker window over the presenter; choosing a test case there is expected to lead
		// back to testCaseOpened.
		new TestWindowPicker.TestCaseWindowPicker(presenter).open();
	}

	/**
	 * Create new test case.
	 */
	private void createNewTestDefinition() {
		// The view is not reset here; resetting and refilling happen in testCaseCreated.
		presenter.createNewTestCase();
	}

	/**
	 * Reset current state of designer's UI.
	 */
	private void resetView() {
		// Clears every part of the UI that belongs to one test case, including the picker
		// selection, before testCaseOpened or testCaseCreated refill it.
		testElementsField.select(null);
		reloadAvailableElements();
		testElementsContainer.removeAllItems();
		testParametersContainer.removeAllItems();
		nameField.setValue("");
		backToRunner.setVisible(false);
	}

	/**
	 * Drops the picker's items and loads them again from the presenter, so the choices can change
	 * from one test case to the next.
	 */
	void reloadAvailableElements() {
		testElementsFieldContainer.removeAllItems();
		testElementsFieldContainer.addAll(presenter.getAvailableElements());
	}

	private final class TableDropHandler implements DropHandler {

		private static final long serialVersionUID = 1050906553100001795L;

		@Override
		public void drop(DragAndDropEvent event) {
			// Only row drags from this table are accepted, so the transferable can be cast to a
			// table transferable and its item id to the String element id.
			Table.TableTransferable transferable = (Table.TableTransferable) event.getTransferable();
			AbstractSelect.AbstractSelectTargetDetails target = (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();
			int targetIndex = testElementsContainer.indexOfId(target.getItemIdOver());
			String draggedId = (String) transferable.getItemId();
			int sourceIndex = testElementsContainer.indexOfId(draggedId);
			// Dropping on the lower half of a row means inserting after it, so the index moves one
			// place. Example: rows A, B, C; dragging A (source 0) onto the bottom of B gives
			// target 2, and A is moved to index 2.
			if (target.getDropLocation() == VerticalDropLocation.BOTTOM) {
				targetIndex++;
			}
			// The move is skipped when it would leave the order as it is, and when the target
			// index is negative.
			if (!droppedOnSource(targetIndex, sourceIndex) && targetIndex >= 0) {
				TestElement draggedElement = testElementsContainer.getItem(draggedId).getBean();
				presenter.moveTestElement(draggedElement, targetIndex);
				// The container is rebuilt from the presenter's new order rather than moved in
				// place.
				refresh();
			}
		}

		/**
		 * True when the insert point is just before or just after the dragged row. Example: A at 0
		 * dropped onto the top of B gives target 1 = source + 1, so nothing moves.
		 */
		boolean droppedOnSource(int targetIndex, int sourceIndex) {
			return targetIndex == sourceIndex || targetIndex == sourceIndex + 1;
		}

		@Override
		public AcceptCriterion getAcceptCriterion() {
			return AcceptAll.get();
		}
	}

	public class TestElementCellGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			// Every generated column looks up the row's result from the presenter while the row
			// renders; refreshRowCache in testsDone or testElementModified makes these calls
			// again.
			final TestElement element = testElementsContainer.getItem(itemId).getBean();
			final TestElementResult result = presenter.getTestElementResult(element);
			if (PROPERTY_RESULT_STATUS.equals(columnId)) {
				// The status indicator is built even when there is no result yet; the indicator
				// gets the null result.
				return new TestElementResultIndicator(result).generateTestElementResultIndicator();
			} else if (PROPERTY_RESULT_VALUE.equals(columnId)) {
				// Without a result the value cell falls through to null and stays empty.
				if (result != null) {
					ParameterDto parameterDefinition = null;
					// Only parameter elements get their ParameterDto; other element types pass
					// null to the result view.
					if (TestElement.ELEMENT_TYPE_PARAMETER.equals(element.getType())) {
						parameterDefinition = presenter.getParameterDto(element);
					}
					// The result view gets at most 5 rows of height; resizing the column renders
					// it again via the resize listener.
					int maxTableHeightInRows = 5;
					return new TestElementResultView(result, parameterDefinition, maxTableHeightInRows).generateComponent();
				}
			} else if (PROPERTY_ACTIONS.equals(columnId)) {
				Button remove = RedesignedComponentsFactory.inTableBtn(FontAwesome.REMOVE);
				remove.addStyleName("no-padding");
				remove.setDescription(Messages.message("test.designer.tooltips.removeElement"));
				remove.addClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						// The row is not removed here; it leaves the table when testElementRemoved
						// is called.
						presenter.removeTestElement(element);
					}
				});
				return remove;
			}
			// Reached for an unknown column or a result value cell with no result.
			return null;
		}
	}

	public class CopyResultColumnGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			final TestElement element = testElementsContainer.getItem(itemId).getBean();
			// The result is read when the cell is rendered, so the button copies the result as of
			// the table's last row refresh.
			final TestElementResult result = presenter.getTestElementResult(element);
			Button copy = RedesignedComponentsFactory.inTableBtn(FontAwesome.ARROW_RIGHT);
			copy.setDescription(Messages.message("test.designer.tooltips.copyResult"));
			copy.addStyleName("no-padding");
			copy.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = -6822996751704294161L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// With no result or no result value the click does nothing.
					if (result != null && result.getResultValue() != null) {
						// The result is converted to text with the test case's current column
						// delimiter, stored as the expected value, and the table is rebuilt to
						// show it.
						element.setExpectedValue(ResultValueConverter.convertToString(result.getResultValue(), presenter.getColumnDelimiterFromTestCase()));
						TestCaseDesignerView.this.refresh();
					}
				}
			});
			return copy;
		}
	}

	public class ExpectedValueEditGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;
		/**
		 * Reference to the enclosing view; the cell code below reaches the view's fields and
		 * presenter directly instead.
		 */
		final TestCaseDesignerView view = TestCaseDesignerView.this;

		@Override
		public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			// The expected value is edited in a generated text field rather than through the bound
			// property, and each change is written straight into the TestElement bean.
			final TestElement element = testElementsContainer.getItem(itemId).getBean();

			HorizontalLayout columnLayout = new HorizontalLayout();
			columnLayout.setWidth(100F, Sizeable.Unit.PERCENTAGE);
			columnLayout.setStyleName("matrix-column");

			TextField field = new TextField();
			field.setNullRepresentation("");
			field.setImmediate(true);
			field.setWidth("100%");
			// Set before the listener is added, so filling the field does not write back to the
			// element.
			field.setValue(element.getExpectedValue());
			field.addValueChangeListener(new Property.ValueChangeListener() {
				private static final long serialVersionUID = -382717228031608542L;

				@Override
				public void valueChange(Property.ValueChangeEvent event) {
					// Null from the field is stored as null on the element.
					String stringValue = (String) event.getProperty().getValue();
					element.setExpectedValue(stringValue);
				}
			});
			columnLayout.addComponent(field);

			Button popup = RedesignedComponentsFactory.inTableBtn(FontAwesome.INFO);
			popup.addClickListener(new Button.ClickListener() {
				private static final long serialVersionUID = 1L;

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// edit the expected value in a larger area, written back to the cell field on close
					TextArea area = new TextArea();
					area.setNullRepresentation("");
					area.setSizeFull();
					// The area starts from the field's current text, which may hold edits not yet
					// seen by the presenter.
					area.setValue(field.getValue());
					Window window = new Window();
					window.setModal(true);
					window.setWidth("600px");
					window.setHeight("400px");
					window.setContent(area);
					// Closing the window copies the area text into the field, which fires the
					// field's listener and so updates the element's expected value.
					window.addCloseListener(closeEvent -> field.setValue(area.getValue()));
					UI.getCurrent().addWindow(window);
				}
			});
			columnLayout.addComponent(popup);

			// The text field gets 80% of the cell width and the popup button 20%.
			columnLayout.setExpandRatio(popup, 20);
			columnLayout.setExpandRatio(field, 80);
			columnLayout.setComponentAlignment(popup, Alignment.MIDDLE_RIGHT);
			return columnLayout;
		}

	}

	public static class TestParameterTable extends Table implements FormPropertyProvider {

		private static final long serialVersionUID = 1L;

		@Override
		public FormProperty getFormProperty(Container container, Object itemId, String propertyId) {
			// Both this table and the description column find a row's FormProperty through the
			// same static helper.
			return TestCaseDesignerView.getFormProperty(container, itemId);
		}

		@Override
		public Object getPropertyValue(Object rowId, Object colId, Property property) {
			return super.getPropertyValue(rowId, colId, property);
		}
	}

	public class TestParameterCellGenerator implements Table.ColumnGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public Object generateCell(final Table source, final Object itemId, final Object columnId) {
			// The table passes the bean id, the parameter code, as itemId.
			final TestFormProperty property = testParametersContainer.getItem(itemId).getBean();
			if (PROPERTY_ACTIONS.equals(columnId)) {
				Button remove = RedesignedComponentsFactory.inTableBtn(FontAwesome.REMOVE);
				remove.addStyleName("no-padding");
				remove.setDescription(Messages.message("test.designer.tooltips.removeInputData"));
				remove.addClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 1L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						// Only the presenter is told; the row is removed when testParameterRemoved
						// is called.
						presenter.removeTestArgument(property.getParameter());
					}
				});
				return remove;
			} else if ("property.description".equals(columnId)) {
				// Rows without a FormProperty get no description cell.
				FormProperty formProperty = getFormProperty(source.getContainerDataSource(), itemId);
				if (formProperty != null) {
					return UIHelper.createDescriptionLabel(formProperty.getDescription());
				}
			}
			return null;
		}
	}

	/**
	 * Assumes the container holds BeanItems of TestFormProperty, as testParametersContainer does;
	 * the cast fails for any other item type.
	 */
	private static FormProperty getFormProperty(Container container, Object itemId) {
		@SuppressWarnings("unchecked")
		BeanItem<TestFormProperty> item = (BeanItem<TestFormProperty>) container.getItem(itemId);
		TestFormProperty testFormProperty = item.getBean();
		return testFormProperty.getProperty();
	}

	void testCaseOpened(TestCaseDesignerPresenter.TestCaseSource source, Collection<TestElement> testElements, Collection<TestFormProperty> testFormProperties) {
		// The whole view is cleared before loading, so rows from the previous test case are not
		// kept.
		resetView();
		testElementsContainer.addAll(testElements);
		testParametersContainer.addAll(testFormProperties);
		nameField.setValue(presenter.getTestCaseName());
		// The Return button is shown only when the test case came from the runner.
		backToRunner.setVisible(source == TestCaseDesignerPresenter.TestCaseSource.RUNNER);
	}

	void testCaseCreated(TestCaseDesignerPresenter.TestCaseSource source, Collection<TestElement> testElements, Collection<TestFormProperty> testFormProperties) {
		// Same steps as testCaseOpened, applied to a newly created test case.
		resetView();
		testElementsContainer.addAll(testElements);
		testParametersContainer.addAll(testFormProperties);
		nameField.setValue(presenter.getTestCaseName());
		backToRunner.setVisible(source == TestCaseDesignerPresenter.TestCaseSource.RUNNER);
	}

	@Override
	public void testElementAdded(TestElement element) {
		// The bean's id property becomes the row key.
		testElementsContainer.addBean(element);
	}

	@Override
	public void testElementRemoved(TestElement element) {
		testElementsContainer.removeItem(element.getId());
	}

	@Override
	public void testParameterAdded(TestArgument parameter) {
		// The presenter builds the form property for the new argument, and that object becomes the
		// row.
		testParametersContainer.addBean(presenter.getTestFormProperty(parameter));
	}

	@Override
	public void testParameterRemoved(TestArgument parameter) {
		// Removal uses the argument code because rows are keyed by parameter.code.
		testParametersContainer.removeItem(parameter.getCode());
	}

	@Override
	public void testParameterModified(TestArgument parameter) {
		// A modified argument is not replaced in the container; a row cache refresh renders its
		// cells again from the changed bean.
		testParametersTable.refreshRowCache();
	}

	@Override
	public void testElementModified(TestElement element) {
		testElementsTable.refreshRowCache();
	}

	/**
	 * Refreshes the row caches of both tables, to display updated values
	 */
	void testsDone() {
		// Both tables are refreshed because the element rows show results and the parameter rows
		// may show changed values.
		testParametersTable.refreshRowCache();
		testElementsTable.refreshRowCache();
	}

	/**
	 * Updates all expected values to be compatible with given delimiter
	 */
	void reformatExpectedValues(ColumnDelimiter columnDelimiter) {
		// Every element with a result gets its expected value overwritten by that result written
		// with the new delimiter; elements without a result keep their old expected value, even
		// when it uses the old delimiter.
		for (TestElement testElement : presenter.getTestElements()) {
			TestElementResult result = presenter.getTestElementResult(testElement);
			if (result != null) {
				String str = ResultValueConverter.convertToString(result.getResultValue(), columnDelimiter);
				testElement.setExpectedValue(str);
			}
		}
		// Rebuilds the rows so the generated expected value fields show the new strings.
		refresh();
	}
}
