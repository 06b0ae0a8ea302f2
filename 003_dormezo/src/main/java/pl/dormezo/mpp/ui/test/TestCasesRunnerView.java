/*
 * Builds the test-case runner panel. It has a toolbar for importing, exporting, adding, removing,
 * saving and opening test cases, a package-name and tolerance form, a filterable table of cases
 * with their results that rows can be dragged to reorder, and Run/Stop controls with a progress
 * bar. User actions go to the presenter, which changes the case list and reports back through
 * package-private methods such as resetView, testCaseAdded, testCaseExecuted and executionEnded.
 * Those methods wrap their UI changes in UIToolKit.repaint. The bean container, keyed by each
 * case's id, is the state shared by the table, the result filters and the drop handler.
 */
package pl.dormezo.mpp.ui.test;

import com.google.common.collect.Collections2;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.filter.And;
import com.vaadin.v7.data.util.filter.Compare;
import com.vaadin.v7.data.util.filter.IsNull;
import com.vaadin.v7.data.util.filter.Or;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.test.TestDescriptor;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig;
import pl.dormezo.mpp.mp.test.TestCaseWithResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.test.results.TestCasesResultCellGenerator;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.FileName;

class TestCasesRunnerView extends AbstractOldPanelView {

    private static final String PROPERTY_ID = "id";

    private static final String PROPERTY_NAME = "name";

    private static final String PROPERTY_STATUS = "status";

    private static final String PROPERTY_ACTIONS = "actions";

    private static final long serialVersionUID = 3436871602715202510L;

    private static final String PROPERTY_FAILURE_COUNT = "failureCount";

    private static final String PROPERTY_ERROR_COUNT = "errorCount";

    private static final String PROPERTY_EVALUATION_TIME = "evaluationTime";

    private static final String PROPERTY_RESULT = "result";

    private static final String PROPERTY_TEST_RESULT = "testResult";

    /**
     * These dotted paths reach into the testResult bean. They are registered as nested container
     * properties so the Compare filters in initResultTypeFiltersRepository can read the error and
     * failure counts.
     */
    private static final String PROPERTY_NESTED_ERRORS_COUNT = PROPERTY_TEST_RESULT + ".errorsCount";

    private static final String PROPERTY_NESTED_FAILURES_COUNT = PROPERTY_TEST_RESULT + ".failuresCount";

    /**
     * Marked transient, so it is skipped when the view is serialized. Every toolbar, table and
     * execution action goes through it.
     */
    protected transient TestCasesRunnerPresenter presenter;

    protected VerticalLayout mainLayout;

    private TextField nameField;

    private TableWithCheckbox<Integer> table;

    private BeanContainer<Integer, TestCaseWithResult> container;

    /**
     * Maps SUCCESS, ERROR and FAILURE to container filters. It is filled once by
     * initResultTypeFiltersRepository and read by filterResultTypes.
     */
    private transient Map<TestResultType, Container.Filter> allResultTypeFilters;

    private Button executionStartButton;

    private Button executionStopButton;

    private ProgressBar executionProgressBar;

    private ToleranceComponent toleranceComponent;

    /**
     * Components are built into mainLayout before it is added to the panel. The result filters are
     * created last, which is enough because they are only read when the failures checkbox changes.
     */
    TestCasesRunnerView(TestCasesRunnerPresenter presenter) {
        super(Messages.message("test.runner.title"));

        this.presenter = presenter;

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        initComponents();

        addComponent(mainLayout);

        initResultTypeFiltersRepository();

    }

    private void initComponents() {
        initTitleSection();
        initTestCasesSection();
        initRunTestsSection();
    }

    private void initTitleSection() {
        initToolbarAsButtons();

        GridLayout gridLayout = new GridLayout(4, 2);

        gridLayout.setSpacing(true);

        Label label = new Label(Messages.message("test.runner.packageName"));

        label.setWidth(120, Unit.PIXELS);
        gridLayout.addComponent(label, 0, 0);
        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        // By default a Vaadin 7 text field shows null as the text "null". An empty representation
        // keeps a null name passed to setName from showing that text.
        nameField.setNullRepresentation("");
        gridLayout.addComponent(nameField, 1, 0);

        label = new Label(Messages.message("test.runner.verifyResult"));
        label.setWidth(120, Unit.PIXELS);
        gridLayout.addComponent(label, 0, 1);

        toleranceComponent = new ToleranceComponent();
        gridLayout.addComponent(toleranceComponent, 1, 1);
        mainLayout.addComponent(gridLayout);
    }

    protected void initToolbarAsButtons() {

        this.addButton(UIToolKit
                .newButton().withCaption(Messages.message("common.importFromXlsx"))
                .withIcon(FontAwesome.DOWNLOAD)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        importTestCasesFromFile();
                    }
                })
                .build());

        // This button gets no click listener; the download comes from the FileDownloader attached
        // to it further down.
        Button fileDownloaderButton = UIToolKit
                .newButton().withCaption(Messages.message("common.exportToXLSx"))
                .withIcon(FontAwesome.UPLOAD).build();
        this.addButton(fileDownloaderButton);

        this.addButton(UIToolKit
                .newButton().withCaption(Messages.message("test.runner.cases.removeAll"))
                .withIcon(FontAwesome.TRASH)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        presenter.clearTestCasesList();
                    }
                })
                .build());

        this.addButton(UIToolKit
                .newButton().withCaption(Messages.message("test.runner.cases.removeSelected"))
                .withIcon(FontAwesome.TRASH)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        removeSelected();
                    }
                })
                .build());

        this.addButton(UIToolKit
                .newButton().withCaption(Messages.message("test.runner.cases.add"))
                .withIcon(FontAwesome.PLUS)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        addSavedTestCase();
                    }
                })
                .build());

        this.addButton(UIToolKit
                .newButton().withCaption(Messages.message("test.runner.cases.save"))
                .withIcon(FontAwesome.SAVE)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        save();
                    }
                })
                .build());

        this.addButton(UIToolKit
                .newButton().withCaption(Messages.message("test.runner.cases.open"))
                .withIcon(FontAwesome.FOLDER_OPEN)
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        TestCasesRunnerView.this.open();
                    }
                })
                .build());

        // The downloader extends the export button, so clicking it fetches a workbook that
        // GeneratedFileResource writes at request time.
        FileDownloader fileDownloader = new GeneratedFileDownloader(new GeneratedFileResource());
        fileDownloader.extend(fileDownloaderButton);

        // Runs only after all seven buttons have been registered with addButton.
        this.buildButtons();
    }

    private void initTestCasesSection() {
        HorizontalLayout sectionTitleLine = new HorizontalLayout();
        sectionTitleLine.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
        Label sectionLabel = UIHelper.createSectionLabel(Messages.message("test.runner.cases.list"));
        sectionTitleLine.addComponent(sectionLabel);

        final CheckBox filterFailures = new CheckBox(Messages.message("test.runner.cases.filterFailures"));
        filterFailures.addValueChangeListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = -2530126567078553033L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // When checked, only cases with errors or failures are shown. When unchecked,
                // every result type is passed, which filterResultTypes treats as no filter at all.
                filterResultTypes(
                        (boolean) filterFailures.getValue()
                                ? EnumSet.of(TestResultType.ERROR, TestResultType.FAILURE)
                                : EnumSet.allOf(TestResultType.class));
            }
        });
        sectionTitleLine.addComponent(filterFailures);
        sectionTitleLine.setComponentAlignment(filterFailures, Alignment.MIDDLE_RIGHT);
        sectionTitleLine.setWidth(100, Unit.PERCENTAGE);

        mainLayout.addComponent(sectionTitleLine);

        container = new BeanContainer<>(TestCaseWithResult.class);
        // Item ids are the beans' id values, so table selections, removeSelected and the drop
        // handler all work with these Integer ids.
        container.setBeanIdProperty(PROPERTY_ID);
        container.addNestedContainerProperty(PROPERTY_NESTED_ERRORS_COUNT);
        container.addNestedContainerProperty(PROPERTY_NESTED_FAILURES_COUNT);

        table = new TableWithCheckbox<>(null, container);
        // The row header shows each row's index.
        table.setRowHeaderMode(Table.RowHeaderMode.INDEX);

        CollumnGenerator cellGenerator = new CollumnGenerator();
        table
                .withColumn(PROPERTY_NAME, 300, null)
                .withColumn(PROPERTY_STATUS, 60, cellGenerator)
                .withColumn(PROPERTY_FAILURE_COUNT, 70, cellGenerator)
                .withColumn(PROPERTY_ERROR_COUNT, 70, cellGenerator)
                .withColumn(PROPERTY_EVALUATION_TIME, 70, null)
                .withColumn(PROPERTY_RESULT, -1, cellGenerator)
                .withColumn(PROPERTY_ACTIONS, 30, cellGenerator);

        setupTableDragAndDrop();

        mainLayout.addComponent(table);
        mainLayout.setExpandRatio(table, 1.0f);
    }

    private void setupTableDragAndDrop() {
        table.setDragMode(Table.TableDragMode.ROW);
        table.setDropHandler(new TableDropHandler());
    }

    private void filterResultTypes(Set<TestResultType> testResultTypes) {
        // Existing filters are cleared first so that repeated checkbox toggles do not stack
        // filters on each other.
        container.removeAllContainerFilters();

        // show all runs
        if (testResultTypes.equals(EnumSet.allOf(TestResultType.class))) {
            return;
        }

        // filter runs
        Collection<Container.Filter> chosenFilters = Collections2.transform(testResultTypes,
                testResultType -> allResultTypeFilters.get(testResultType));

        // test cases that have not been run yet stay visible
        Container.Filter testResultIsNull = new IsNull(PROPERTY_TEST_RESULT);

        // Example: with ERROR and FAILURE chosen, a row is kept if testResult is null, or
        // errorsCount is above 0, or failuresCount is above 0.
        Container.Filter chosenOrNotRun = new Or(
                testResultIsNull,
                new Or(chosenFilters.toArray(new Container.Filter[chosenFilters.size()])));

        container.addContainerFilter(chosenOrNotRun);
    }

    private void initResultTypeFiltersRepository() {
        // SUCCESS means both counts are 0, while ERROR and FAILURE each mean their own count is
        // above 0. A result with both errors and failures therefore matches both of those filters
        // and does not match SUCCESS.
        And and = new And(
                new Compare.Equal(PROPERTY_NESTED_ERRORS_COUNT, 0),
                new Compare.Equal(PROPERTY_NESTED_FAILURES_COUNT, 0));

        Compare.Greater errorsGreater = new Compare.Greater(PROPERTY_NESTED_ERRORS_COUNT, 0);
        Compare.Greater failuresGreater = new Compare.Greater(PROPERTY_NESTED_FAILURES_COUNT, 0);

        allResultTypeFilters = new HashMap<>();
        allResultTypeFilters.put(TestResultType.SUCCESS, and);
        allResultTypeFilters.put(TestResultType.ERROR, errorsGreater);
        allResultTypeFilters.put(TestResultType.FAILURE, failuresGreater);
    }

    private void initRunTestsSection() {

        HorizontalLayout bodyLayout = new HorizontalLayout();
        bodyLayout.setSpacing(true);
        bodyLayout.setWidth("100%");

        executionStartButton = UIToolKit
                .newButton()
                .withDefaultWidth()
                .withCaption(Messages.message("common.run"))
                .withToolTip(Messages.message("test.runner.tooltips.run"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        startTestCasesExecution();
                    }
                })
                .build();
        bodyLayout.addComponent(executionStartButton);
        executionStartButton.setVisible(true);
        // Ctrl+U starts execution the same way as clicking Run.
        executionStartButton.setClickShortcut(ShortcutAction.KeyCode.U, ShortcutAction.ModifierKey.CTRL);
        bodyLayout.setComponentAlignment(executionStartButton, Alignment.MIDDLE_LEFT);

        executionStopButton = UIToolKit
                .newButton()
                .withDefaultWidth()
                .withCaption(Messages.message("common.stop"))
                .withToolTip(Messages.message("test.runner.tooltips.stop"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        stopTestCasesExecution();
                    }
                })
                .build();
        bodyLayout.addComponent(executionStopButton);
        // Stop and the progress bar stay hidden until startTestCasesExecution shows them;
        // executionEnded hides them again.
        executionStopButton.setVisible(false);

        executionProgressBar = new ProgressBar();
        bodyLayout.addComponent(executionProgressBar);
        executionProgressBar.setSizeFull();
        bodyLayout.setExpandRatio(executionProgressBar, 1);
        executionProgressBar.setVisible(false);

        mainLayout.addComponent(bodyLayout);
    }

    /**
     * Each bean is read from the container before its item is removed, since the item is gone
     * afterwards. Ids not found in the container are skipped. The presenter receives the set of
     * removed beans, which is empty when nothing was selected.
     */
    private void removeSelected() {
        Set<Integer> ids = table.getSelectedIds();

        Set<TestCaseWithResult> cases = new HashSet<>();
        for (Integer id : ids) {
            if (container.containsId(id)) {
                cases.add(container.getItem(id).getBean());

                container.removeItem(id);
                table.removeSelected(id);
            }
        }
        presenter.removeTestCases(cases);

    }

    /**
     * Does nothing when the tolerance is not valid. Otherwise it turns on UI polling through
     * UIHelper, resets the progress bar to 0 and swaps Run for Stop, then asks the presenter to
     * run with the current verification flag and tolerance. executionEnded undoes these UI
     * changes.
     */
    private void startTestCasesExecution() {
        if (toleranceComponent.isValidTolerance()) {
            UIHelper.enableUIPoll();
            executionProgressBar.setValue(0.0f);

            executionStartButton.setVisible(false);
            executionStopButton.setVisible(true);
            executionProgressBar.setVisible(true);
            presenter.startTestCasesExecution(toleranceComponent.isVerificationActive(), toleranceComponent.getSimulationTolerance());
        }
    }

    /**
     * Only forwards the request; the buttons and the progress bar are restored when the presenter
     * calls executionEnded.
     */
    private void stopTestCasesExecution() {
        presenter.stopTestCasesExecution();
    }

    private void addSavedTestCase() {
        // The picker's confirm closes the window before passing the chosen descriptor on so the
        // case is added.
        new TestWindowPicker.TestCaseWindowPicker(presenter) {
            private static final long serialVersionUID = 1L;

            @Override
            void confirm(TestDescriptor element) {
                close();
                ((TestCasesRunnerPresenter) presenter).addTestCaseFromSaved(element);
            }
        }.open();
    }

    private void importTestCasesFromFile() {
        FileTestCaseImporterWindow importerView = new FileTestCaseImporterWindow(presenter);
        importerView.open();
        // The opened window is handed to the presenter after it is shown.
        presenter.importerWindowOpened(importerView);

    }

    void setName(String name) {
        nameField.setValue(name);
    }

    /**
     * A blank name only shows a warning. A name the presenter already has opens a confirmation
     * dialog, and that name is saved only if the user confirms. Any other name is saved at once.
     */
    private void save() {
        final String name = nameField.getValue();
        if (StringUtils.isBlank(name)) {
            UIToolKit.showWarning(Messages.message("common.missingInput"), Messages.message("test.runner.package.emptyName"));
        } else if (presenter.existWithName(name)) {
            DialogBox.openConfirm(
                    Messages.message("common.savePopup.title"),
                    Messages.message("test.runner.package.overwriteConfirmation"),
                    result -> {
                        if (result) {
                            presenter.save(name);
                        }
                    }
            );
        } else {
            presenter.save(name);
        }
    }

    private void open() {
        new TestWindowPicker.TestPackageWindowPicker(presenter).open();
    }

    void resetView(List<TestCaseWithResult> cases, TestCaseReaderWriterConfig config) {
        // A null config leaves the verification type and tolerance as they are. The table items
        // are replaced by the given cases in either case.
        UIToolKit.repaint(() -> {
            if (config != null) {
                toleranceComponent.setVerificationType(config.getVerificationType());
                toleranceComponent.setToleranceField(config.getTolerance());
            }

            container.removeAllItems();
            container.addAll(cases);
        });
    }

    void testCaseAdded(TestCaseWithResult testCase) {
        UIToolKit.repaint(() -> container.addBean(testCase));
    }

    void testCaseExecuted(int idx, int total) {
        // Dividing by a float keeps the fraction: index 3 of a total of 12 gives 0.25, where
        // integer division would give 0.
        UIToolKit.repaint(() -> executionProgressBar.setValue((idx / (float) total)));
    }

    void executionStarted() {
        // Delegates to refreshList, so rows are redrawn with the state the presenter set when the
        // run began.
        refreshList();
    }

    void refreshList() {
        // refreshRowCache makes the table rebuild its rows, so the generated status, count and
        // result cells pick up new results.
        UIToolKit.repaint(() -> table.refreshRowCache());
    }

    void executionEnded() {
        // Polling is switched off and Run is shown again, then the rows are refreshed so the final
        // results appear.
        UIToolKit.repaint(() -> {
            UIHelper.disableUIPoll();
            executionStartButton.setVisible(true);
            executionStopButton.setVisible(false);
            executionProgressBar.setVisible(false);
            table.refreshRowCache();
        });
    }

    @Override
    public void attach() {
        // The presenter is notified only after Vaadin's own attach has run; detach below follows
        // the same order.
        super.attach();
        presenter.onViewAttached();
    }

    @Override
    public void detach() {
        super.detach();
        presenter.onViewDetached();
    }

    /**
     * An inner class, so it can reach the presenter and the tolerance settings. Each call to
     * getStream exports the current cases into an in-memory buffer, using the verification type
     * and tolerance shown at that moment, and returns the bytes as a stream.
     */
    public class GeneratedFileResource implements StreamResource.StreamSource {
        private static final long serialVersionUID = 1L;

        String generateFileName() {
            // Builds the name with FileName.get from the base "test-cases" and the xlsx extension;
            // the downloader asks for it on every request.
            return FileName.get("test-cases", null, "xlsx");
        }

        @Override
        public InputStream getStream() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            presenter.exportTestCasesWithResults(baos, new TestCaseReaderWriterConfig(
                    TestCasesRunnerView.this.toleranceComponent.getVerificationType())
                    .withTolerance(TestCasesRunnerView.this.toleranceComponent.getTolerance())
            );

            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

    /**
     * Starts with an empty file name. On each download request it sets the resource's name from
     * generateFileName before the normal FileDownloader handling, so every download gets a freshly
     * generated name.
     */
    public static class GeneratedFileDownloader extends FileDownloader {
        private static final long serialVersionUID = 1L;
        private GeneratedFileResource generatedFileResource;

        GeneratedFileDownloader(GeneratedFileResource resource) {
            super(new StreamResource(resource, ""));
            this.generatedFileResource = resource;
        }

        @Override
        public boolean handleConnectorRequest(VaadinRequest request,
                                              VaadinResponse response,
                                              String path) throws IOException {
            getResource().setFilename(generatedFileResource.generateFileName());
            return super.handleConnectorRequest(request, response, path);
        }

        private StreamResource getResource() {
            // "dl" is the key under which FileDownloader stores the resource passed to its
            // constructor.
            return (StreamResource) getResource("dl");
        }
    }

    /**
     * Each cell looks up the row's bean through the table's data source and picks its content by
     * column id; unknown columns yield null.
     */
    public class CollumnGenerator implements Table.ColumnGenerator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            TestCaseWithResult tcwr = ((BeanContainer<Integer, TestCaseWithResult>) source.getContainerDataSource())
                    .getItem(itemId).getBean();
            if (PROPERTY_NAME.equals(columnId)) {
                return tcwr.getName();
            } else if (PROPERTY_STATUS.equals(columnId)) {
                return UIHelper.prepareTestCaseResultIndicator(tcwr.getTestResult());
            } else if (PROPERTY_FAILURE_COUNT.equals(columnId)) {
                return UIHelper.prepareTestCaseResultFailruesCount(tcwr.getTestResult());
            } else if (PROPERTY_ERROR_COUNT.equals(columnId)) {
                return UIHelper.prepareTestCaseResultErrorsCount(tcwr.getTestResult());
            } else if (PROPERTY_RESULT.equals(columnId)) {
                TestCasesResultCellGenerator testCasesResultCellGenerator = new TestCasesResultCellGenerator(tcwr.getTestResult());
                return testCasesResultCellGenerator.getCellComponent();
            } else if (PROPERTY_ACTIONS.equals(columnId)) {
                // The pencil button opens the row's test case in the designer through the
                // presenter.
                Button edit = RedesignedComponentsFactory.inTableBtn(FontAwesome.PENCIL);
                edit.addStyleName("no-padding");
                edit.addClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        TestCasesRunnerView.this.presenter.openTestCaseInDesigner(tcwr.getTestCase());
                    }
                });

                return edit;
            } else {
                return null;
            }
        }
    }

    /**
     * Moves are not applied to the container here. The handler only works out the target slot and
     * asks the presenter to move the dragged case.
     */
    private final class TableDropHandler implements DropHandler {

        private static final long serialVersionUID = 2586198187419090041L;

        @Override
        public void drop(DragAndDropEvent event) {
            Table.TableTransferable transferable = (Table.TableTransferable) event.getTransferable();
            AbstractSelect.AbstractSelectTargetDetails target = (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();

            // A drop on the bottom of a row targets the slot after that row. Example: dragging row
            // 2 onto the bottom of row 1 gives target 2, its own slot, so nothing moves. Dragging
            // row 2 onto the top of row 5 gives target 5, and the presenter is asked to move the
            // case there.
            int targetIndex = container.indexOfId(target.getItemIdOver());
            Integer draggedId = (Integer) transferable.getItemId();
            int sourceIndex = container.indexOfId(draggedId);
            if (target.getDropLocation() == VerticalDropLocation.BOTTOM) {
                targetIndex++;
            }
            if (!droppedOnSource(targetIndex, sourceIndex)) {
                // A negative target comes from indexOfId finding no row under a drop that is not
                // on a row bottom; the drop then ends without a move.
                if (targetIndex < 0) {
                    return;
                }

                TestCaseWithResult draggedCase = container.getItem(draggedId).getBean();
                presenter.moveTestCase(draggedCase, targetIndex);
            }
        }

        /**
         * True when the target slot is directly before or directly after the dragged row, since
         * both leave the order unchanged. For source 2, targets 2 and 3 both count.
         */
        boolean droppedOnSource(int targetIndex, int sourceIndex) {
            return targetIndex == sourceIndex || targetIndex == sourceIndex + 1;
        }

        @Override
        public AcceptCriterion getAcceptCriterion() {
            // Every drag is accepted on the client; drops that should not move anything are sorted
            // out in drop.
            return AcceptAll.get();
        }
    }
}
