/*
 * Builds the profile edit form: a code field and a description area bound through a buffered
 * binder, with Save and Cancel buttons. Edits stay in the binder's buffer until Save commits them
 * into the bean and passes getBean() to the presenter. Cancel drops the buffer and lets the
 * presenter navigate away. Validation marks stay hidden while the form is built and appear only
 * once Save is pressed.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class DomainProfileEditorView extends AbstractDomainProfileView {

    private static final long serialVersionUID = -2082046766430466691L;
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainProfileEditorView.class);
    /**
     * Pixel width shared by the code and description fields.
     */
    private static final int EDIT_FIELDS_WIDTH = 200;

    /**
     * Transient, so it is left out when the view is serialized.
     */
    private transient DomainProfileEditorPresenter presenter;
    private TextField codeField;
    private TextArea descriptionField;
    private FormLayout form;

    DomainProfileEditorView(DomainProfileEditorPresenter presenter, BeanItem<DomainProfileDto> bean) {
        super(bean);
        this.presenter = presenter;
        initComponents();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The edit form must already be inside mainLayout when mainLayout is added to this view.
        initEditForm();
        addComponent(mainLayout);
    }

    @Override
    protected void createButtons() {
        addSaveProfileButton();
        addCancelButton();
        buildButtons();
    }

    private void addCancelButton() {
        Button cancelButton = UIToolKit.newButton()
                .withIcon(VaadinIcons.ROTATE_LEFT)
                .withCaption(Messages.message("common.cancel"))
                .withToolTip(Messages.message("common.cancel.tooltip"))
                .withClickListener(
                        (Button.ClickListener & Serializable) event -> {
                            // Discards buffered edits first, so nothing typed reaches the bean
                            // item before the presenter leaves the screen.
                            binder.discard();
                            presenter.cancel();
                        }).build();
        addButton(cancelButton);
    }

    private void initEditForm() {
        form = new FormLayout();
        // Buffered mode keeps field values out of the bean until commit, which lets Cancel throw
        // edits away.
        binder.setBuffered(true);
        addCodeField();
        addDescriptionField();
        // Runs after both fields are bound, so it covers both of them; it hides errors on a form
        // the user has not yet touched.
        setValidationVisible(false, binder);
        // The form itself was already put into mainLayout by addDescriptionField; this places the
        // description below the code field.
        form.addComponent(descriptionField);
        mainLayout.setExpandRatio(form, 1f);
    }

    private void addSaveProfileButton() {
        Button saveButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.save"))
                .withIcon(FontAwesome.SAVE)
                .withToolTip(Messages.message("settings.profiles.tooltips.save"))
                .withClickListener(
                        (Button.ClickListener & Serializable) event -> save()
                ).build();
        addButton(saveButton);
    }

    private void save() {
        try {
            // Switched on before commit, so when commit fails the invalid fields show their marks.
            setValidationVisible(true, binder);
            // commit writes the buffered values into the bean. If validation fails it throws
            // CommitException, and presenter.save is never reached.
            binder.commit();
            presenter.save(getBean());
        } catch (FieldGroup.CommitException e) {
            LOGGER.error("", e);
            Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
        }
    }

    private void addCodeField() {
        // buildAndBind creates the field for the "code" property. The cast relies on it producing
        // a TextField.
        codeField = (TextField) binder.buildAndBind(Messages.message("settings.profiles.properties.code"), "code");
        codeField.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
        // A profile whose bean reports isUsed gets a disabled code field; otherwise the code can
        // be edited.
        codeField.setEnabled(!binder.getItemDataSource().getBean().isUsed());

        if (codeField.isEnabled()) {
            // EAGER mode sends a text change on every keystroke, and the listener writes it back
            // upper-cased, so typing "adm" leaves "ADM" in the field.
            codeField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
            codeField.addTextChangeListener(
                    (FieldEvents.TextChangeListener & Serializable) event -> codeField.setValue(event.getText().toUpperCase()));
        }

        form.addComponent(codeField);
    }

    private void addDescriptionField() {
        descriptionField = new TextArea(Messages.message("settings.profiles.properties.description"));
        // Shows a null description as empty text instead of Vaadin's default "null".
        descriptionField.setNullRepresentation("");
        descriptionField.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
        descriptionField.setRows(4);
        binder.bind(descriptionField, "description");
        // The form joins mainLayout here, before the description area is added to the form in
        // initEditForm.
        mainLayout.addComponent(form);
    }

    protected void setValidationVisible(boolean visible, BeanFieldGroup<?> binder) {
        for (Field<?> field : binder.getFields()) {
            // The cast holds for both bound fields, a TextField and a TextArea.
            AbstractField<?> abstractField = (AbstractField<?>) field;
            abstractField.setValidationVisible(visible);
        }
    }
}
