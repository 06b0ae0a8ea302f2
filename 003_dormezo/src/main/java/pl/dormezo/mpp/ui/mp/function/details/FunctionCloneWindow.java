/*
 * Clone dialog for functions that checks the entered code, copies it onto the element being
 * cloned, clears the element's id and hands it to the clone service to save before closing.
 */
package pl.dormezo.mpp.ui.mp.function.details;

import com.vaadin.ui.Notification;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.AbstractCloneWindow;
import pl.dormezo.mpp.ui.mp.parameter.ParFunCloneService;
import pl.dormezo.mpp.utils.validation.ParFunValidationUtils;
import pl.dormezo.mpp.utils.validation.ValidationException;

class FunctionCloneWindow extends AbstractCloneWindow {

    FunctionCloneWindow(ParFunCloneService service, Trackable element) {
        super(service, element);
    }

    @Override
    protected void processClone() {
        // An invalid code shows the validation message and returns early, leaving the window open
        // so the user can correct it.
        try {
            ParFunValidationUtils.checkCode(newCode.getValue());
        } catch (ValidationException e) {
            Notification.show(e.getMessage());
            return;
        }
        ((FunctionDto) element).setName(newCode.getValue());
        ((FunctionDto) element).setId(0);
        // No progress listener is passed; the presenter's saveClone shown above does not use one.
        service.saveClone(element, null);
        close();
    }

    @Override
    protected void setDuplicateMessage() {
        message.setValue(Messages.message("par-fun-clone.function.duplicate.message"));
    }

    @Override
    protected String getWindowTitle() {
        return Messages.message("par-fun-clone.function.window.title");
    }

    @Override
    protected String getCodeCaption() {
        return Messages.message("par-fun-clone.function.label");
    }
}
