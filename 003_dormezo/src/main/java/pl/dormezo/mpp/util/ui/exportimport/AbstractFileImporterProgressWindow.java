/*
 * Runs an uploaded file through a MassImporter inside a popup, which first shows an upload form
 * and then switches to a progress view when startImport is called. The import runs on a
 * single-thread executor that carries the caller's UI and security context. Progress listeners
 * attached to the importer update the labels and bars through UIToolKit.repaint, and UI polling is
 * switched on while the worker runs so those updates reach the browser. A ValidatorImporter that
 * asks for a decision pauses the run behind accept and stop buttons. At the end the window shows a
 * summary or hands the status to the importer, and closing the window removes the upload's work
 * directory and stops the executor.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.Table;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractUploadPopup;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * Base class for importing an uploaded file. It is a popup containing progress bar
 */
public class AbstractFileImporterProgressWindow extends AbstractUploadPopup implements UploadedFileImporter {

    private static final long serialVersionUID = -982905681350133224L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFileImporterProgressWindow.class);

    /**
     * Poll period in milliseconds set on the UI while an import runs. The browser asks for changes
     * this often, so updates made by the worker thread become visible.
     */
    protected static final int POOL_INTERVAL_IN_MILIS = 200;

    /**
     * Set by initProgressContent from initMassImporter. Every progress listener, the cancel button
     * and the result display read it afterwards.
     */
    protected transient MassImporter importer;

    /**
     * Runs the import task and, on the decision path, the follow-up task submitted by the accept
     * button, one after the other on one thread. The close listener calls shutdownNow on it.
     */
    protected final transient ExecutorService importExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by startImport before initProgressContent, because the close listener derives the work
     * directory to delete from this path.
     */
    protected String uploadedFilename;

    protected VerticalLayout content = new VerticalLayout();

    private ProgressBar progress;

    protected Label mainStep;

    protected Label currentFile;

    private Button cancelBtn;

    private ProgressBar detailProgress;

    protected Label detailData;

    /**
     * HTML-escaped name of the file currently being imported. nextFile(filename, totalFiles) sets
     * it, and the detail listener and detailedMessage read it.
     */
    protected String currentFileName;

    /**
     * 220 px when the importer reports detail progress, so there is room for the second bar,
     * otherwise 180 px.
     */
    private int initHeight;

    /**
     * AbstractFileImporterProgressWindow constructor
     *
     * @param title - the name that will show up on the top of popup
     */
    public AbstractFileImporterProgressWindow(String title) {
        super(title);
        initBrowseFileContent();
    }

    public AbstractFileImporterProgressWindow(String title, boolean withMainStep) {
        // mainStep must exist before initMainProgress runs. When it stays null, step messages from
        // nextFile(String) go to currentFile instead.
        super(title);
        if (withMainStep) {
            mainStep = new Label();
        }
        initBrowseFileContent();
    }

    protected void initBrowseFileContent() {
        // The upload form is only the first content. initContent clears it once an upload is
        // handed to startImport.
        content.addComponent(initUploadPopup(this, "abstractImportWindow"));
        setContent(content);
    }

    @Override
    protected String buttonImportMessage() {
        return Messages.message("common.import.imperative");
    }

    /**
     * @return implementation of import function
     */
    protected MassImporter initMassImporter() {
        // Returns null here. A subclass must return an importer, because initContent and both
        // progress initialisers dereference it immediately.
        return null;
    }

    protected void initProgressContent() {
        // The importer is assigned before initContent, which reads it to size the window and
        // attach listeners.
        importer = initMassImporter();
        initContent();
        addCloseListener(new Window.CloseListener() {

            private static final long serialVersionUID = 8034382274077951768L;

            @Override
            public void windowClose(Window.CloseEvent e) {
                // Deletes the directory holding the uploaded file and interrupts any running
                // import task when the window closes for any reason.
                WorkDirUtils.removeWorkDirectory(WorkDirUtils.getDirnameFromFullPath(uploadedFilename));
                importExecutor.shutdownNow();
            }
        });
    }

    protected void initContent() {
        // Drops the upload form so the progress components replace it.
        content.removeAllComponents();
        setStyleName("light");
        setContent(content);
        setWidth(700, Unit.PIXELS);
        initHeight = 220;
        if (importer.isDetailProgressActive()) {
            initHeight = 220;
        } else {
            initHeight = 180;
        }
        setHeight(initHeight, Unit.PIXELS);
        content.setStyleName("progressbar");
        content.setMargin(true);
        content.setSpacing(true);

        // Main progress is added before detail progress, and the cancel button last, which fixes
        // their top-to-bottom order.
        initMainProgress();
        initDetailProgress();

        cancelBtn = createCancelButton();
        content.addComponent(cancelBtn);
        content.setComponentAlignment(cancelBtn, Alignment.BOTTOM_CENTER);
    }

    /*
     * progress bar & messages for whole folder
     */
    private void initMainProgress() {
        if (mainStep != null) {
            mainStep.setContentMode(ContentMode.HTML);
            content.addComponent(mainStep);
        }

        currentFile = new Label();
        currentFile.setContentMode(ContentMode.HTML);
        content.addComponent(currentFile);

        progress = new ProgressBar((float) 0);
        progress.setWidth(100, Unit.PERCENTAGE);
        progress.setHeight(15, Unit.PIXELS);
        content.addComponent(progress);
        content.setComponentAlignment(progress, Alignment.TOP_CENTER);

        detailData = new Label();
        detailData.setContentMode(ContentMode.HTML);
        content.addComponent(detailData);
        // The UI is captured on the request thread so listener callbacks fired from the worker
        // repaint this window's UI.
        UI ui = UI.getCurrent();
        // Creating an AJAX callback to update the UI
        importer.setProgressListener(new ProgressListener() {
            // Counts the files started so far for the "n of total" message. It is reset to zero
            // when a listener call reports zero files.
            private int howMany = 0;

            @Override
            public void nextFile(String filename, int totalFiles) {
                UIToolKit.repaint(() -> {
                    // A total of zero is a reset signal: both bars return to 0 and the detail text
                    // is cleared instead of advancing.
                    if (totalFiles == 0) {
                        howMany = 0;
                        progress.setValue(0f);
                        if (detailProgress != null) {
                            detailProgress.setValue(0f);
                            detailData.setValue("");
                        }
                    } else {
                        // Escaped because the labels render HTML, so markup in a file name is
                        // shown as text.
                        currentFileName = StringEscapeUtils.escapeHtml4(filename);
                        if (detailProgress != null) {
                            detailProgress.setValue(0f);
                            detailData.setValue(Messages.message("import.currentFile.estimation", currentFileName));
                        } else {
                            detailedMessage();
                        }
                        howMany++;
                        currentFileMessage(howMany, totalFiles);
                        float currentProgress = progress.getValue();
                        // The total is split into totalFiles + 1 steps, so the bar never reaches
                        // full on file callbacks alone. With 3 files each step is 0.25 and the bar
                        // reaches 0.75. The end handler then sets it to 1.0, and Math.min keeps
                        // extra calls from exceeding 1.
                        float step = 1.0f / ((float) totalFiles + 1);
                        progress.setValue(Math.min(1.0f, currentProgress + step));

                        LOGGER.trace("progress " + progress.getValue());
                    }
                }, ui);
            }

            @Override
            public void nextFile(String filename) {
                UIToolKit.repaint(() -> {
                    // Only strong tags are allowed through as markup. For example,
                    // "<strong>a.csv</strong>" stays bold, while "a<i>.csv" has another tag left
                    // after stripping, so the whole message is escaped.
                    String notFormated = filename.replace("<strong>", "");
                    notFormated = notFormated.replace("</strong>", "");
                    String msg = filename;
                    if (notFormated.contains("<")) {
                        msg = StringEscapeUtils.escapeHtml4(filename);
                    }
                    if (mainStep == null) {
                        currentFile.setValue(msg);
                    } else {
                        mainStep.setValue(msg);
                    }
                }, ui);
            }
        });
    }

    /*
     * progress bar & messages for single file
     */
    private void initDetailProgress() {
        // Without detail progress, no second bar is added and no detail listener is registered.
        // detailProgress then stays null, and nextFile falls back to detailedMessage.
        if (!importer.isDetailProgressActive()) {
            return;
        }
        detailProgress = new ProgressBar((float) 0);
        detailProgress.setWidth(100, Unit.PERCENTAGE);
        detailProgress.setHeight(15, Unit.PIXELS);
        content.addComponent(detailProgress);
        content.setComponentAlignment(detailProgress, Alignment.TOP_CENTER);
        importer.setDetailProgressListener((current, overall) -> UIToolKit.repaint(() -> {
            // A non-positive overall hides the detail label and bar, because there is no count to
            // show for this file.
            detailData.setVisible(overall > 0);
            detailProgress.setVisible(overall > 0);
            String filenameBold = "<strong>" + currentFileName + "</strong>";
            detailData.setValue(Messages.message("import.details", filenameBold, current, overall));
            // The fraction of the current file that is done. For example, current 5 of overall 20
            // gives 0.25. Math.min caps it at 1.
            float progress = (float) current / overall;
            detailProgress.setValue(Math.min(1.0f, progress));
        }));
    }

    private Button createCancelButton() {
        Button cancelBtn = RedesignedComponentsFactory.mppButton(Messages.message("common.cancel"));
        cancelBtn.addClickListener(new Button.ClickListener() {

            private static final long serialVersionUID = 5325862180445785164L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Cancelling only sets the interrupted flag on the import status, so the import
                // stops when the importer notices it. The button and the window's close control
                // are disabled so the popup stays until the task finishes.
                importer.getImportStatus().setInterrupted(true);
                cancelBtn.setCaption(Messages.message("common.cancel.process"));
                cancelBtn.setEnabled(false);
                setClosable(false);
            }
        });
        return cancelBtn;
    }

    @Override
    public void startImport(String uploadedFilename) throws Exception {
        // The path is stored first because initProgressContent registers the close listener that
        // uses it.
        this.uploadedFilename = uploadedFilename;
        initProgressContent();
        // Polling starts before the task is submitted so the first progress updates are fetched.
        UI.getCurrent().setPollInterval(POOL_INTERVAL_IN_MILIS);

        // Read on the request thread, because the worker thread must be given the same security
        // context explicitly.
        SecurityContext sc = SecurityHelper.getSecurityContext();
        importExecutor.submit(new ImportTask(sc, UI.getCurrent()));
    }

    class ImportTask implements Runnable {

        private final UI ui;

        ImportTask(SecurityContext sc, UI ui) {
            this.sc = sc;
            this.ui = ui;
        }

        private SecurityContext sc;

        @Override
        public void run() {
            // Sets the current UI for the worker thread, so UI.getCurrent() and listener code see
            // this popup's UI.
            UI.setCurrent(ui);
            ProcessHandler importHandler = process -> {
                // Re-enables cancel, which addDecisionData disables while the user decides.
                UIToolKit.repaint(() -> cancelBtn.setEnabled(true), ui);
                long start = System.currentTimeMillis();
                try {
                    // A false argument comes from the stop button. The finally block still runs,
                    // closing the window and handing the result to the importer.
                    if (!process) {
                        return;
                    }

                    processImport();
                    UIToolKit.repaint(() -> {
                        cancelBtn.setVisible(false);
                        progress.setValue(1.0f);
                        // A finished status shows the success text. Otherwise an exception
                        // recorded in the status is shown escaped. An interrupted run without an
                        // exception leaves the label unchanged.
                        if (importer.getImportStatus().isFinished()) {
                            currentFile.setValue(Messages.message("import.success"));
                        } else if (importer.getImportStatus().getException() != null) {
                            currentFile.setValue(StringEscapeUtils.escapeHtml4(
                                    importer.getImportStatus().getException().getMessage()));
                        }
                    });
                } catch (InterruptedException e) {
                    LOGGER.info("import cancelled", e);
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the executor sees the cancellation.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    // The popup is closed and the error notification shown inside ui.access,
                    // because this code runs on the worker thread.
                    ui.access(() -> {
                    try {
                        close();
                    } catch (Exception e2) {
                        LOGGER.error("", e2);
                    }
                    Notification.show(Messages.message("common.error"), Messages.message("import.error"),
                            Notification.Type.ERROR_MESSAGE);
                    });
                } finally {
                    // The windows change under the UI's lock, as the worker does not hold it.
                    ui.access(() -> {
                    // Only a finished import closes the progress window. After an interruption or
                    // error it stays until the summary's OK button closes it.
                    if (importer.getImportStatus().isFinished()) {
                        close();
                    }
                    LOGGER.info("Total import time: " + (System.currentTimeMillis() - start) / 1000);

                    // The importer decides whether the user sees the summary window or the result
                    // goes straight to handleResult.
                    if (importer.showFinishResults()) {
                        displayImportResults(importer.getImportStatus());
                    } else {
                        importer.handleResult();
                    }
                    // A value of -1 switches polling off, because no more worker updates follow.
                    ui.setPollInterval(-1);
                    });
                }
            };
            // Installs the captured context on the worker thread for the importer's rights checks.
            // The outer finally resets it so the pooled thread does not keep it.
            SecurityHelper.setSecurityContext(sc);
            try {
                // A decision result only builds the accept and stop buttons and then returns. The
                // import then continues in importHandler as a new executor task submitted from the
                // button click.
                if (importer instanceof ValidatorImporter) {
                    ValidatorImporter validator = (ValidatorImporter) importer;
                    validator.validate();
                    if (validator.isDecision()) {
                        UIToolKit.repaint(() -> {
                            changeSize(400);
                            addDecisionData(validator, importHandler);
                        }, ui);
                    } else {
                        importHandler.handleProcess(true);
                    }
                } else {
                    importHandler.handleProcess(true);
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                ui.access(() -> {
                    close();
                    Notification.show(Messages.message("common.error"), Messages.message("import.error"),
                            Notification.Type.ERROR_MESSAGE);
                    ui.setPollInterval(-1);
                });
            } finally {
                SecurityHelper.resetSecurityContext();
            }
        }
    }

    /**
     * Overridable step for the actual import work. By default it lets the importer process the
     * uploaded file.
     */
    protected void processImport() throws IOException, InterruptedException, MissingRightsException {
        importer.processUploadedFile();
    }

    /**
     * A modal summary without its own close control. Only the OK button ends it, closing both
     * windows and passing the result to the importer.
     */
    private void displayImportResults(ImportStatus result) {
        UIToolKit.repaint(() -> {
            Window w = new Window(Messages.message("import.importSummary"));
            w.setModal(true);
            w.setWidth(900, Unit.PIXELS);
            w.setClosable(false);

            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(true);
            layout.setSpacing(true);
            addFilenameLabel(layout);

            // import hasn't finished - because of exception
            if (!result.isFinished() && result.getException() != null) {
                showDetailsWhenException(result, layout);
            } else {
                // import has finished successfully (or was interrupted)
                showDetails(result, w, layout);
            }

            Button okButton = UIToolKit.newButton().withCaption(Messages.message("common.ok")).withClickListener(new Button.ClickListener() {

                private static final long serialVersionUID = 7412658494458355098L;

                @Override
                public void buttonClick(Button.ClickEvent clickEvent) {
                    w.close();
                    close();
                    importer.handleResult();
                }
            }).build();
            layout.addComponent(okButton);
            layout.setComponentAlignment(okButton, Alignment.BOTTOM_CENTER);


            w.setContent(layout);
            UI.getCurrent().addWindow(w);
        });
    }

    protected void addFilenameLabel(VerticalLayout layout) {
        // The file name is escaped before it is wrapped in bold tags, because the label renders
        // HTML.
        String uploadedFilenameBold = "<b>" + getUploadedFilenameFullPath() + "</b>";
        layout.addComponent(new Label(Messages.message("import.progressWindow.file", uploadedFilenameBold), ContentMode.HTML));
    }

    protected String getUploadedFilenameFullPath() {
        return StringEscapeUtils.escapeHtml4(WorkDirUtils.getFilenameFromFullPath(uploadedFilename));
    }

    public void addDecisionData(ValidatorImporter validator, ProcessHandler importHandler) {
        VerticalLayout details = new VerticalLayout();
        // The validator supplies the component that explains what the user is deciding.
        details.addComponent(validator.getDecisionComponent());

        // Cancel is disabled while the decision is pending, because accept and stop take over. The
        // import handler enables it again.
        cancelBtn.setEnabled(false);
        HorizontalLayout buttonLayout = new HorizontalLayout();
        details.addComponent(buttonLayout);
        Button runImport = new Button(Messages.message("common.accept"));
        Button cancelImport = new Button(Messages.message("common.stop"));
        runImport.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                UIToolKit.repaint(() -> {
                    runImport.setEnabled(false);
                    cancelImport.setEnabled(false);
                });
                // The click runs on a request thread, so the UI and security context are captured
                // here and re-installed on the executor thread before the import resumes.
                UI ui = UI.getCurrent();
                SecurityContext sc = SecurityHelper.getSecurityContext();
                importExecutor.submit(() -> {
                    UI.setCurrent(ui);
                    SecurityHelper.setSecurityContext(sc);
                    try {
                        importHandler.handleProcess(true);
                    } finally {
                        SecurityHelper.resetSecurityContext();
                    }
                });
            }

        });
        buttonLayout.addComponent(runImport);

        cancelImport.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Stopping marks the status finished and suppresses the summary. The handler's
                // finally block then closes the window and calls handleResult directly on this
                // request thread.
                validator.setShowFinishResults(false);
                validator.getImportStatus().setFinished(true);
                importHandler.handleProcess(false);
            }

        });
        buttonLayout.addComponent(cancelImport);
        content.addComponent(details);
    }

    /**
     * Used with 400 px to make room for the decision component.
     */
    public void changeSize(int height) {
        setHeight(height, Unit.PIXELS);
    }

    protected void showDetails(ImportStatus result, Window w, VerticalLayout layout) {
        // Shown for a run that ended through the cancel flag, above the statistics and the
        // per-file table.
        if (result.isInterrupted()) {
            layout.addComponent(new Label(Messages.message("import.progressWindow.process.interrupted"), ContentMode.HTML));
        }

        showFileStatistic(result, layout);
        Table t = showTable(result, layout);

        layout.setExpandRatio(t, 100);
        t.setSizeFull();
        layout.setSizeFull();

        // The summary window is fixed at 550 px, and the expand ratio lets the table fill what is
        // left.
        w.setHeight(550, Unit.PIXELS);
    }

    protected void showFileStatistic(ImportStatus result, VerticalLayout layout) {
        int totalFiles = result.getWithPositiveValidation();
        // Succeeded files are capped at the number that passed validation, and skipped files are
        // taken off. For example, 10 validated, 12 succeeded and 2 skipped gives 8 imported.
        int importedFiles = Math.min(result.getSucceededCount(),result.getWithPositiveValidation()) - result.getSkippedCount();
        int skippedFiles = result.getSkippedCount();
        int errorFiles = result.getErrorsCount();
        layout.addComponent(new Label(Messages.message("import.progressWindow.totalFiles", totalFiles), ContentMode.HTML));
        layout.addComponent(new Label(Messages.message("import.progressWindow.importedFiles", importedFiles), ContentMode.HTML));
        layout.addComponent(new Label(Messages.message("import.progressWindow.skippedFiles", skippedFiles), ContentMode.HTML));
        layout.addComponent(new Label(Messages.message("import.progressWindow.errorFiles", errorFiles), ContentMode.HTML));
    }

    protected Table showTable(ImportStatus result, VerticalLayout layout) {
        BeanItemContainer<ImportStatus.FileImportStatus> container = new BeanItemContainer<>(ImportStatus.FileImportStatus.class);
        container.addAll(result.getFileImportStatusList());

        Table.ColumnGenerator statusColumnGenerator = new Table.ColumnGenerator() {
            private static final long serialVersionUID = -4860906142137047432L;

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                // The "succeed" bean property is rendered as an icon, a cross for a failed file
                // and a check for a successful one.
                Boolean failed = !(Boolean) source.getItem(itemId).getItemProperty("succeed").getValue();
                return new Label("" + (failed ? FontAwesome.REMOVE.getHtml() : FontAwesome.CHECK.getHtml()), ContentMode.HTML);
            }
        };

        // The "code" column header comes from the importer, while the other headers are message
        // keys.
        Table t = UIToolKit.newTable().withContainer(container, "filename", "code", "succeed", "faultInfo")
                .withColumn("filename", -2, (Table.ColumnGenerator) null, "table.column.name").withColumn("code", -2, (Table.ColumnGenerator) null, importer.getObjectHeader())
                .withColumn("succeed", 30, statusColumnGenerator, "table.column._selected")
                .withColumn("faultInfo", -2, (Table.ColumnGenerator) null, "table.column.description")
                .build();
        t.setColumnReorderingAllowed(false);
        t.setColumnCollapsible("succeed", false);
        layout.addComponent(t);
        return t;
    }

    protected void showDetailsWhenException(ImportStatus result, VerticalLayout layout) {
        // The exception text is escaped before the bold tags are added, so only the tags render as
        // HTML.
        String exceptionMessageBold = "<b>" + StringEscapeUtils.escapeHtml4(result.getException().getMessage()) + "</b>";
        layout.addComponent(
                new Label(Messages.message("import.progressWindow.error", exceptionMessageBold), ContentMode.HTML));
    }

    /**
     * Message to print on progress bar for importing whole folder
     *
     * @param howMany    how many objects have been import
     * @param totalFiles how many objects will be import
     */
    protected void currentFileMessage(int howMany, int totalFiles) {
        // For example, the second of five files gives "import.totalFiles" the values 2 and 5.
        currentFile.setValue(Messages.message("import.totalFiles", howMany, totalFiles));
    }

    /**
     * Message to print on progress bar while importing single object
     */
    protected void detailedMessage() {
        detailData.setValue(Messages.message("import.currentFile", currentFileName));
    }
}
