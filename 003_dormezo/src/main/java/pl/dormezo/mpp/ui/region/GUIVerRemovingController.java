/*
 * Receives callbacks from the region service while a region version is removed. The service either
 * reports a reason that stops the removal, which is shown in an info dialog, or sends statistics
 * of dependent elements. For the statistics it asks the user to confirm. On a yes, the removal
 * runs inside a progress window, and the service's process handler is invoked from there.
 * setProcessHandler must have been called before a confirmation, because runProcess dereferences
 * the handler. The progress listener starts as a FakeProcessProgressListener and is replaced by
 * the window's listener once the process runs.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.region.VersionRemovingController;
import pl.dormezo.mpp.mp.service.region.VersionStatistics;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;

public class GUIVerRemovingController implements VersionRemovingController {

    /**
     * Refreshed in postProcess once removal has finished.
     */
    private final RegionDetailsView view;
    private ProcessHandler handler;

    /**
     * getProgressListener returns whatever is stored here, so callers get the window's listener
     * only after runProcess has assigned it.
     */
    private ProcessProgressListener progressListener;

    public GUIVerRemovingController(RegionDetailsView view) {
        this.view = view;
        progressListener = new FakeProcessProgressListener();
    }

    @Override
    public void interuptionReason(String reason) {
        InfoDialogBox.openInfo("Kasowanie niemożliwe", reason, null);
    }

    @Override
    public void makeDecision(VersionStatistics statistics) {
        // The dialog lists the counts of domain elements, parameters and functions tied to the
        // version and warns that removal cannot be undone.
        VerticalLayout layout = new VerticalLayout();
        layout.addComponent(new Label("W systemie są elementy przypisane do tej wersji:"));
        layout.addComponent(new Label("- pozycje domeny:" + statistics.getDomainElements()));
        layout.addComponent(new Label("- parametry:" + statistics.getParameters()));
        layout.addComponent(new Label("- funkcje:" + statistics.getFunctions()));
        layout.addComponent(new Label("Kontynuowanie spowoduje ich usunięcie w sposób niemożliwy do wycofania."));
        layout.addComponent(new Label("Czy kontynuować?"));

        DialogBox.openConfirm("Dodatkowe elementy do kasowania", layout, result -> {
            if (result) {
                ProcessProgressWindow progress = new ProcessProgressWindow("Kasowanie elementów");
                // The security context is captured here and handed to the process; if none is
                // available, a notification is shown and nothing is removed.
                SecurityContext sc = SecurityHelper.getSecurityContext();
                if (sc == null) {
                    Notification.show("Błąd autoryzacji");
                    return;
                }
                progress.runProgress(new RemoveRegionProcess(progress, sc, UI.getCurrent()));
            }
        });

    }

    @Override
    public ProcessProgressListener getProgressListener() {
        return progressListener;
    }

    @Override
    public void setProcessHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    class RemoveRegionProcess extends ProcessProgressWindow.AbstractProcess {
        private ProcessProgressWindow window;

        RemoveRegionProcess(ProcessProgressWindow window, SecurityContext sc, UI ui) {
            // AbstractProcess is an inner class of ProcessProgressWindow, so its constructor needs
            // an enclosing window instance, supplied through window.super.
            window.super(sc, ui);
            this.window = window;
        }

        @Override
        protected void preProcess() {
            //do nothing
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The listener is swapped in before handleProcess, so progress the service reports
            // through getProgressListener reaches this window.
            GUIVerRemovingController.this.progressListener = listener;
            GUIVerRemovingController.this.handler.handleProcess(true);
            VaadinSession session = VaadinSession.getCurrent();
            // The window is closed while holding the VaadinSession lock, as Vaadin needs for UI
            // changes outside a request; the finally block releases the lock even if close throws.
            session.getLockInstance().lock();
            try {
                window.close();
            } finally {
                session.getLockInstance().unlock();
            }

        }

        @Override
        protected void postProcess() {
            // Refreshes the view so the removed version disappears, then confirms the deletion
            // with a notification.
            view.refresh();
            Notification.show(Messages.message("region.version.deleteConfirmation"));
        }
    }
}
