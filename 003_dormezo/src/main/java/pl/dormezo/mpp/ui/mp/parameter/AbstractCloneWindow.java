/*
 * Base dialog for cloning an element under a new code. It shows a text field prefilled with the
 * element's current code and an error label. On accept it checks the code before handing off to
 * the subclass's processClone. Subclasses supply the title, field caption, duplicate message and
 * the clone itself, while the check against existing codes goes through the shared
 * ParFunCloneService.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

public abstract class AbstractCloneWindow extends DialogBox.AcceptCancelDialogBox {
    protected final transient ParFunCloneService service;
    protected final transient Trackable element;

    private VerticalLayout layout;

    protected TextField newCode;
    protected Label message;

    public AbstractCloneWindow(ParFunCloneService service, Trackable element) {
        this.service = service;
        this.element = element;
        // initLayout adds components to layout, so initBodyComponent must have built layout before
        // this constructor body runs.
        initLayout();
    }

    @Override
    public void accept() {
        // Invalid input only updates the message label, and processClone is not called.
        if (isValid()) {
            processClone();
        }
    }

    protected abstract void processClone();

    private boolean isValid() {
        // The blank check runs first, so isDuplicate is never asked about a null, empty or
        // whitespace-only code.
        if (StringUtils.isBlank(newCode.getValue())) {
            message.setValue(Messages.message("par-fun-clone.empty-code"));
            return false;
        }

        if (service.isDuplicate(newCode.getValue())) {
            setDuplicateMessage();
            return false;
        }

        return true;
    }

    protected abstract void setDuplicateMessage();

    @Override
    protected void configureDialogBox() {
        setModal(true);
        setClosable(false);
        setResizable(false);

        setWidth(455, Sizeable.Unit.PIXELS);
        setHeight(260, Sizeable.Unit.PIXELS);
        setCaption(getWindowTitle());
    }

    protected abstract String getWindowTitle();

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);

        // TODO: potem jakos polaczyc tworzenie przycisku i layoutu
        getButtons().get(0).setCaption(Messages.message("par-fun-clone.button"));
        return layout;
    }

    private void initLayout() {
        newCode = new TextField(getCodeCaption());
        newCode.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // The field starts with the source element's code, so the user edits it rather than typing
        // a fresh one.
        newCode.setValue(element.getCode());  // if presented, then code should not be empty
        layout.addComponent(newCode);

        message = new Label();
        message.addStyleName("errorFont");
        layout.addComponent(message);
    }

    protected abstract String getCodeCaption();

    public String getNewCode() {
        return newCode.getValue();
    }
}
