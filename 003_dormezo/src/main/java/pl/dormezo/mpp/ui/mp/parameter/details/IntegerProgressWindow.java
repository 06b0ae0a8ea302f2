/*
 * Shows a modal, non-closable, 600-pixel window with a progress bar and an HTML label, updated
 * through nextStep calls. It captures the current UI at construction and sets a 200 ms poll
 * interval, so changes made outside a client request still reach the browser; close sets it back
 * to -1. Opening and all progress updates run through repaint with the captured UI. When built
 * with the flag set, the first nextStep opens the window, and open clears the flag so later steps
 * do not add it again.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.ui.UIToolKit.repaint;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * A modal window that displays the progress of a counted operation.
 */
public class IntegerProgressWindow extends Window implements IntegerProgressListener {
    private static final long serialVersionUID = -7318462045538927104L;

    private ProgressBar progressBar;
    private Label progressLabel;
    private boolean openWindowOnNextNotification = false;
    private UI ui;

    /**
     * Parametrized constructor.
     *
     * @param title                         A caption for this window.
     * @param openWindowOnFirstNotification if true then this window will be opened when the first notification arrives.
     */
    public IntegerProgressWindow(String title, boolean openWindowOnFirstNotification) {
        super(title);
        this.openWindowOnNextNotification = openWindowOnFirstNotification;
        // The UI is captured here because UI.getCurrent() depends on the calling thread; later
        // calls reuse this reference instead.
        this.ui = UI.getCurrent();
        init();
        ui.setPollInterval(200);
    }

    /**
     * The field initializer runs before the constructor body, so content already exists when init
     * fills and attaches it.
     */
    private VerticalLayout content = new VerticalLayout();

    private void init() {
        center();
        setResizable(false);
        setStyleName("light");
        initContent();
        setContent(content);
        setModal(true);
        setClosable(false);
        setWidth(600, Unit.PIXELS);
    }

    private void initContent() {
        content.setMargin(true);
        addProgressBar();
        addProgressLabel();
    }

    private void addProgressLabel() {
        progressLabel = new Label("");
        progressLabel.setContentMode(ContentMode.HTML);
        content.addComponent(progressLabel);
    }

    private void addProgressBar() {
        progressBar = new ProgressBar(0f);
        progressBar.setWidth(100, Unit.PERCENTAGE);
        progressBar.setHeight(15, Unit.PIXELS);
        content.addComponent(progressBar);
        content.setComponentAlignment(progressBar, Alignment.TOP_CENTER);
    }

    @Override
    public void nextStep(int current, int overall) {
        openWindowIfNeeded();
        repaint(() -> {
            int divideByZeroProtection = 1;
            // Adding 1 to the denominator keeps 0 of 0 at 0 instead of NaN; for example, 5 of 10
            // gives 5/11 ≈ 0.45, and 10 of 10 gives about 0.91.
            float progress = (float) current / (overall + divideByZeroProtection);
            progressBar.setValue(progress);
            updateProgressLabel(current, overall);
        }, ui);
    }

    private void openWindowIfNeeded() {
        if (openWindowOnNextNotification) {
            this.open();
        }
    }

    private void updateProgressLabel(int current, int overall) {
        // The counts are wrapped in bold tags, which render because the label is in HTML content
        // mode.
        String currentBold = "<b>" + current + "</b>";
        String overallBold = "<b>" + overall + "</b>";
        String labelString = message("common.processedNFromTotalRows", currentBold, overallBold);
        progressLabel.setValue(labelString);
    }

    public void open() {
        // The flag is cleared before adding the window, so later nextStep calls do not add it
        // again.
        this.openWindowOnNextNotification = false;
        repaint(() -> ui.addWindow(this), ui);
    }

    @Override
    public void close() {
        ui.setPollInterval(-1);
        super.close();
    }

}
