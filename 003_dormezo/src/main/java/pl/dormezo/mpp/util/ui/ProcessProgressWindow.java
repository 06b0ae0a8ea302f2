/*
 * Shows a modal window with two optional progress bars, a finish message and a close button, and
 * keeps them updated while one background task runs. runProgress adds the window to the current
 * UI, turns on 200 ms polling and submits an AbstractProcess to a single-thread executor. The
 * process binds the session, UI and security context to the worker, then calls preProcess,
 * runProcess and postProcess in that order. runProcess reports through a listener whose callbacks
 * queue component changes via UIToolKit.repaint. The result flag is passed to the optional handler
 * when the window closes.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class ProcessProgressWindow extends Window implements Window.CloseListener {
    private static final long serialVersionUID = -7361512926118921123L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessProgressWindow.class);
    /**
     * A single worker that is shut down when the process ends. Later submits are then rejected, so
     * each window runs one process.
     */
    protected final transient ExecutorService executor = Executors.newSingleThreadExecutor();

    private transient DialogBox.MessageBoxResultHandler handler;
    protected VerticalLayout content = new VerticalLayout();
    protected VerticalLayout progressContent = new VerticalLayout();
    private ProgressBar headProgress;
    /**
     * Stays false unless processIsFinished or setResult changes it. windowClose reports it, so a
     * failure before finishing reports false unless setResult set true earlier.
     */
    private boolean result = false;
    private Label headTitle;
    private VerticalLayout headLayout;
    private VerticalLayout subheadingLayout;
    private ProgressBar subheadingProgress;
    private Label detailSubheadingData;
    private Label finishMessage;
    /**
     * Package-private and assigned by createCloseButton. The export subclass replaces it and later
     * reconfigures it.
     */
    Button closeButton;

    /**
     * Create progress bars
     *
     * @param title Show in progress window head
     */
    public ProcessProgressWindow(String title) {
        super(title);
        initBrowseFileContent();
        initContent();
        // The window is its own close listener, so windowClose runs on every close, including the
        // close that follows a failed process.
        addCloseListener(this);
    }

    /**
     * Assign handler on close window
     *
     * @param handler Handler
     * @return self
     */
    public ProcessProgressWindow withHandler(DialogBox.MessageBoxResultHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Init window content
     */
    private void initBrowseFileContent() {
        setId("regionDetachWindow");
        setModal(true);
        setResizable(false);
        // The user cannot close the window while the task runs; setClosable(true) comes only after
        // postProcess.
        setClosable(false);
        setWidth(600f, Unit.PIXELS);
        setHeight(170f, Unit.PIXELS);
    }

    /**
     * Provide process to progress window
     *
     * @param process Process instance
     */
    public void runProgress(AbstractProcess process) {
        UI.getCurrent().addWindow(this);
        // Polling lets changes made on the worker reach the browser. The process's finally block
        // resets it to -1.
        UI.getCurrent().setPollInterval(200); //fast updating
        executor.submit(process);
    }

    /**
     * Create window content
     */
    private void initContent() {
        center();
        setResizable(false);
        setStyleName("light");

        setContent(content);
        setModal(true);
        setWidth(600f, Unit.PIXELS);

        content.setStyleName("progressbar");
        content.setMargin(true);
        content.setSpacing(true);

        progressContent.setSizeFull();
        initHeadProgress();
        initSubheadingProgress();

        finishMessage = new Label();
        finishMessage.setContentMode(ContentMode.HTML);
        finishMessage.setVisible(false);
        progressContent.addComponent(finishMessage);

        // This overridable hook runs during construction, before any subclass constructor body. It
        // must assign closeButton, which is added just below.
        createCloseButton();
        progressContent.addComponent(closeButton);
        progressContent.setComponentAlignment(closeButton, Alignment.BOTTOM_CENTER);

        content.addComponent(progressContent);
    }

    /**
     * Create close button below bars. Can be overridden to change function or style.
     */
    protected void createCloseButton() {
        closeButton = new Button(Messages.message("common.close"));
        closeButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -3002705512566432772L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        // Hidden until processIsFinished shows it.
        closeButton.setVisible(false);
    }

    /**
     * Create first progress bar
     */
    private void initHeadProgress() {
        headLayout = new VerticalLayout();
        headTitle = new Label();
        headTitle.setContentMode(ContentMode.HTML);
        headLayout.addComponent(headTitle);
        headProgress = new ProgressBar(0f);
        headProgress.setWidth(100f, Unit.PERCENTAGE);
        headProgress.setHeight(15f, Unit.PIXELS);
        headLayout.addComponent(headProgress);
        headLayout.setComponentAlignment(headProgress, Alignment.TOP_CENTER);

        // Both bar sections start hidden. setHeadTotal and setSubheadingTotal show them only for a
        // total above zero.
        headLayout.setVisible(false);
        progressContent.addComponent(headLayout);
    }

    /**
     * Create second progress bar
     */
    private void initSubheadingProgress() {
        subheadingLayout = new VerticalLayout();
        detailSubheadingData = new Label();
        detailSubheadingData.setContentMode(ContentMode.HTML);
        subheadingLayout.addComponent(detailSubheadingData);
        subheadingProgress = new ProgressBar(0f);
        subheadingProgress.setWidth(100f, Unit.PERCENTAGE);
        subheadingProgress.setHeight(15f, Unit.PIXELS);
        subheadingLayout.addComponent(subheadingProgress);
        subheadingLayout.setComponentAlignment(subheadingProgress, Alignment.TOP_CENTER);

        subheadingLayout.setVisible(false);
        progressContent.addComponent(subheadingLayout);
    }

    @Override
    public void windowClose(CloseEvent e) {
        // Without a handler the result is dropped.
        if (handler != null) {
            handler.handleResult(result);
        }
    }

    /**
     * Abstract process for progress bar. Pattern: <br />
     * 1. Implement preProcess: data preparation <br />
     * 2. Call setSubheadingTotal between every start and stop sub head. Set max count and total max count (if you have
     * more subheadings) <br />
     * 3. Call processSubheading with current count <br />
     * 4. Call processIsFinished after last subhead <br />
     * 5. Implement postProcess
     */
    public abstract class AbstractProcess implements Runnable {
        private final UI ui;
        private SecurityContext sc;
        private int headTotal;
        /**
         * These totals divide the progress fraction, so the matching set...Total call must come
         * before any position call. A total of zero gives an infinite or NaN quotient.
         */
        private int subheadingTotal;

        /**
         * Create final process
         *
         * @param sc security context from main thread
         * @param ui reference to UI for update process
         */
        public AbstractProcess(SecurityContext sc, UI ui) {
            this.sc = sc;
            this.ui = ui;
        }

        @Override
        public void run() {
            // Binds the captured session, UI and security context to the worker thread, so the
            // steps and UIToolKit.repaint can use them.
            VaadinSession.setCurrent(ui.getSession());
            UI.setCurrent(ui);
            SecurityHelper.setSecurityContext(sc);
            long start = System.currentTimeMillis();

            try {
                preProcess();
                runProcess(new ProcessProgressListener() {
                    @Override
                    public void setSubheadingTotal(int total) {
                        subheadingTotal = total;
                        UIToolKit.repaint(() -> subheadingLayout.setVisible(subheadingTotal > 0));
                    }

                    @Override
                    public void setHeadTotal(int total) {
                        headTotal = total;
                        UIToolKit.repaint(() -> {
                            // The first head total also makes the window visible if it was hidden.
                            if (!isVisible()) {
                                setVisible(true);
                            }
                            headLayout.setVisible(headTotal > 0);
                        });
                    }

                    @Override
                    public void processSubheading(int current, final String message) {
                        UIToolKit.repaint(() -> {
                            // For example, current 3 with subheadingTotal 4 gives 0.75 and the
                            // label "3/4 ( message )". A current above the total is capped at a
                            // full bar, while the label still shows the raw numbers.
                            float progress = (float) current / subheadingTotal;
                            subheadingProgress.setValue(Math.min(1.0f, progress));
                            String detailMessage = "";
                            if (message != null) {
                                detailMessage = " ( " + message + " )";
                            }
                            detailSubheadingData.setValue(current + "/" + subheadingTotal + detailMessage);
                        });

                    }

                    @Override
                    public void processIsFinished(final String message) {
                        UIToolKit.repaint(() -> {
                            headProgress.setValue(1.0f);
                            headTitle.setValue(""); //NOSONAR empty string as invisible character
                            // The subheading bar is hidden at the end only when the head bar is in
                            // use; otherwise it keeps its last state.
                            if (headLayout.isVisible()) {
                                subheadingLayout.setVisible(false);
                            }
                            finishMessage.setVisible(true);
                            finishMessage.setValue(message);
                            closeButton.setVisible(true);
                        });
                        // Set on the worker after the UI update is queued; windowClose reads it
                        // later.
                        result = true;
                    }

                    @Override
                    public void processHeadPosition(int current, final String message) {
                        UIToolKit.repaint(() -> {
                            headTitle.setValue(message);
                            // Uses the same fraction as the subheading bar. For example, position
                            // 2 of headTotal 5 fills 0.4 and the title shows the message.
                            float progress = (float) current / headTotal;
                            headProgress.setValue(Math.min(1.0f, progress));
                        });
                    }
                });

                postProcess();
                // Reached only when no step threw, so the window becomes user-closable only after
                // success.
                UIToolKit.repaint(() -> setClosable(true));
            } catch (Exception e) {//NOSONAR
                LOGGER.error("progress process error", e);//NOSONAR
                UIToolKit.repaint(() -> {
                    close();
                    throw e;//NOSONAR
                });
            } finally {
                // Runs on both success and failure. It clears the security context, logs the
                // elapsed whole seconds, stops polling and shuts down the executor.
                SecurityHelper.resetSecurityContext();
                LOGGER.info("Total process time: {}", (System.currentTimeMillis() - start) / 1000);
                UIToolKit.repaint(() -> ui.setPollInterval(-1));
                executor.shutdownNow();
            }

        }

        /**
         * Prepare data before main process run
         */
        protected abstract void preProcess();

        /**
         * Run main process, its free and all process steps should be done here
         *
         * @param listener listener of process bar for updates
         */
        protected abstract void runProcess(ProcessProgressListener listener);

        /**
         * Run process after main process finished
         */
        protected abstract void postProcess();

    }

    /**
     * Set result after close window
     *
     * @param value true for success
     */
    public void setResult(boolean value) {
        // Lets a subclass or caller override the value reported to the handler on close.
        this.result = value;
    }

}
