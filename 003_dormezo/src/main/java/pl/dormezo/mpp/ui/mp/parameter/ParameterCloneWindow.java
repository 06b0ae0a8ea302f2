/*
 * Clone dialog for parameters. After the base checks it validates the code format and rewrites the
 * element with the new code and a zero id. It then saves the element in a background progress
 * process that closes both windows when done.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;
import pl.dormezo.mpp.utils.validation.ParFunValidationUtils;
import pl.dormezo.mpp.utils.validation.ValidationException;

public class ParameterCloneWindow extends AbstractCloneWindow {

    public ParameterCloneWindow(ParFunCloneService service, Trackable element) {
        super(service, element);
    }

    @Override
    protected void processClone() {
        try {
            // A format failure shows a notification and leaves the dialog open for another try.
            ParFunValidationUtils.checkCode(newCode.getValue());

        } catch (ValidationException e) {
            Notification.show(e.getMessage());
            return;
        }

        ((ParameterDto) element).setCode(newCode.getValue());
        ((ParameterDto) element).setId(0);
        // The element must be a ParameterDto and has already been changed at this point, so an
        // early return below leaves it with the new code and id 0.
        final ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("par-fun-clone.parameter.progress.title"));
        // The security context and current UI are captured here and passed to the process that
        // runs the save.
        SecurityContext sc = SecurityHelper.getSecurityContext();
        if (sc == null) {
            Notification.show(Messages.message("common.authorization.problem"));
            return;
        }
        progress.runProgress(new CloneRegionProcess(progress, sc, UI.getCurrent()));
    }

    @Override
    protected void setDuplicateMessage() {
        message.setValue(Messages.message("par-fun-clone.parameter.duplicate.message"));
    }

    @Override
    protected String getWindowTitle() {
        return Messages.message("par-fun-clone.parameter.window.title");
    }

    @Override
    protected String getCodeCaption() {
        return Messages.message("par-fun-clone.parameter.label");
    }

    // TODO: do abstract
    class CloneRegionProcess extends ProcessProgressWindow.AbstractProcess {

        /**
         * Kept so runProcess can close the progress window together with this dialog.
         */
        private final ProcessProgressWindow window;

        CloneRegionProcess(ProcessProgressWindow window, SecurityContext sc, UI ui) {
            // AbstractProcess is an inner class of ProcessProgressWindow, so its constructor needs
            // an enclosing window instance.
            window.super(sc, ui);
            this.window = window;
        }

        @Override
        protected void preProcess() {

        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            service.saveClone(element, listener);

            // Both windows close only after saveClone returns, and the closing is handed to
            // UIToolKit.repaint rather than done directly.
            UIToolKit.repaint(() -> {
                window.close();
                ParameterCloneWindow.this.close();
            });
        }

        @Override
        protected void postProcess() {

        }
    }
}
