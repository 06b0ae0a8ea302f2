/*
 * Shows a confirmation window for a work session's changed elements, blocks the calling thread
 * until the user picks a button, and then acts on that choice. makeDecisionIfShouldBeProcess
 * builds the window content through UIToolKit.repaint and polls the volatile decision flag. It
 * then calls processAfterDecision, which may run the ProcessHandler given to setHandler and always
 * ends in refresh. The button callbacks report back only through shared flags: decision ends the
 * wait, continuePublish selects publishing and rebaseNecessary selects the rebase event.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.worksession.WorkSessionListPresenter;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;

public class GuiChangedElementController extends ProcessProgressWindow implements ChangedElementController {

    private static final long serialVersionUID = 6477281781596918910L;
    private static final Logger LOGGER = LoggerFactory.getLogger(GuiChangedElementController.class);

    private transient ProcessHandler handler;
    private transient EventBus eventBus;
    /**
     * Set only by the rebase button; refresh checks it before continuePublish, so a rebase choice
     * takes precedence.
     */
    private boolean rebaseNecessary = false;
    /**
     * Volatile because the button callbacks write it and the polling loop in
     * makeDecisionIfShouldBeProcess reads it; true ends the wait.
     */
    private volatile boolean decision;
    /**
     * Starts true but is cleared when the window content is built, and only the accept button sets
     * it again, so cancel and rebase both skip the handler.
     */
    private boolean continuePublish = true;
    private VerticalLayout infoLayout;

    GuiChangedElementController(String title, EventBus eventBus) {
        super(title);
        this.eventBus = eventBus;
    }

    @Override
    public void makeDecisionIfShouldBeProcess(final Collection<WorkSessionChangedElementDto> changedElements,
                                              final Collection<WorkSessionChangedElementDto> toRebaseElements) {
        // Captured on the calling thread so the click callbacks can pass this same UI to
        // UIToolKit.repaint.
        final UI ui = UI.getCurrent();
        UIToolKit.repaint(new Runnable() {
            private Button buttonAccept;
            private Button buttonCancel;

            @Override
            public void run() {
                infoLayout = new VerticalLayout();
                infoLayout.setSpacing(false);
                infoLayout.setSizeFull();
                content.addComponent(infoLayout);
                // Clears flags left by any earlier call: nothing is decided yet, and nothing
                // publishes unless accept is clicked.
                decision = false;
                continuePublish = false;
                // With nothing to rebase, the user sees the changed-element grid and chooses
                // cancel or accept; otherwise the window shows only a notice and one close button
                // that flags a rebase.
                if (toRebaseElements.isEmpty()) {
                    // The taller 500 px height leaves room for the grid; the rebase branch uses
                    // 200 px because it shows only labels and one button.
                    GuiChangedElementController.this.setWidth(700f, Unit.PIXELS);
                    GuiChangedElementController.this.setHeight(500f, Unit.PIXELS);
                    infoLayout.addComponent(new Label(Messages.message("workSession.changesWindow.title")));
                    infoLayout.addComponent(createLayout(changedElements));
                    HorizontalLayout buttonsContainer = new HorizontalLayout();
                    buttonsContainer.setWidth(100f, Unit.PERCENTAGE);
                    infoLayout.addComponent(buttonsContainer);
                    buttonAccept = UIToolKit.newButton()
                            .withDefaultWidth()
                            .withCaption(Messages.message("common.accept"))
                            .withClickListener(event -> acceptClicked())
                            .build();
                    buttonCancel = UIToolKit.newButton()
                            .withDefaultWidth()
                            .withCaption(Messages.message("common.cancel"))
                            .withClickListener(event -> cancelClicked())
                            .build();
                    // Cancel sits at the left edge and accept at the right edge of the full-width
                    // row.
                    buttonsContainer.addComponent(buttonCancel);
                    buttonsContainer.setComponentAlignment(buttonCancel, Alignment.MIDDLE_LEFT);
                    buttonsContainer.addComponent(buttonAccept);
                    buttonsContainer.setComponentAlignment(buttonAccept, Alignment.MIDDLE_RIGHT);
                } else {
                    GuiChangedElementController.this.setWidth(700f, Unit.PIXELS);
                    GuiChangedElementController.this.setHeight(200f, Unit.PIXELS);
                    infoLayout.addComponent(new Label(Messages.message("workSession.changesWindow.title")));
                    infoLayout.addComponent(new Label(Messages.message("workSession.publish.toRebase")));
                    HorizontalLayout buttonsContainer = new HorizontalLayout();
                    buttonsContainer.setSpacing(true);
                    buttonsContainer.setWidth(100f, Unit.PERCENTAGE);
                    infoLayout.addComponent(buttonsContainer);
                    buttonAccept = UIToolKit.newButton()
                            .withDefaultWidth()
                            .withCaption(Messages.message("common.close"))
                            .withClickListener(event -> rebaseClicked())
                            .build();
                    buttonsContainer.addComponent(buttonAccept);
                    buttonsContainer.setComponentAlignment(buttonAccept, Alignment.MIDDLE_RIGHT);
                }
            }

            // Hides the choice content and shrinks the window to 600x170. It sets continuePublish
            // before decision, so the volatile write of decision makes the earlier flag visible to
            // the thread that reads decision in the loop.
            private void acceptClicked() {
                UIToolKit.repaint(() -> {
                    infoLayout.setVisible(false);
                    GuiChangedElementController.this.setWidth(600f, Unit.PIXELS);
                    GuiChangedElementController.this.setHeight(170f, Unit.PIXELS);
                    continuePublish = true;
                    decision = true;
                }, ui);
            }

            // Resizes the window the same way as accept, but flags a rebase and leaves
            // continuePublish false, so the handler is skipped and refresh fires the rebase event.
            private void rebaseClicked() {
                UIToolKit.repaint(() -> {
                    infoLayout.setVisible(false);
                    GuiChangedElementController.this.setWidth(600f, Unit.PIXELS);
                    GuiChangedElementController.this.setHeight(170f, Unit.PIXELS);
                    rebaseNecessary = true;
                    decision = true;
                }, ui);
            }

            // Disables both buttons instead of hiding the content; with continuePublish and
            // rebaseNecessary both false, processAfterDecision runs no handler and refresh fires
            // nothing.
            private void cancelClicked() {
                UIToolKit.repaint(() -> {
                    buttonAccept.setEnabled(false);
                    buttonCancel.setEnabled(false);
                    decision = true;
                }, ui);
            }
        });

        // Block until the user has chosen one of the window's buttons
        while (!decision) {
            // Polls every 500 ms. On interrupt it logs, restores the thread's interrupt status and stops waiting.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LOGGER.error("", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
        processAfterDecision();
    }

    @Override
    public void refresh() {
        // Example: after accept, rebaseNecessary is false and continuePublish is true, so this
        // fires a show event for WorkSessionListPresenter with a null argument and shows the
        // confirmation notice.
        if (rebaseNecessary) {
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newRebaseNecessary());
            Notification.show(Messages.message("workSession.publish.rebaseNecessary"));
        } else if (continuePublish) {
            eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(WorkSessionListPresenter.class, (Object) null));
            Notification.show(Messages.message("workSession.publish.confirmation"));
        }
    }

    @Override
    public void setHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean needDetails() {
        return true;
    }

    /**
     * Wraps the grid in its own vertical layout before the caller adds it to infoLayout.
     */
    private Component createLayout(Collection<WorkSessionChangedElementDto> changedElements) {
        VerticalLayout layout = new VerticalLayout();
        Grid<WorkSessionChangedElementDto> grid = GuiChangedElementGridFactory.createGrid(changedElements);
        layout.addComponent(grid);
        return layout;
    }

    private void processAfterDecision() {
        // Runs the handler only after accept and only if setHandler supplied one; refresh follows
        // whatever the choice was, so the notifications follow the flags.
        if (continuePublish && handler != null) {
            LOGGER.info("---- processes");
            handler.handleProcess(true);
        }
        refresh();
    }

}
