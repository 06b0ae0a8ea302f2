/*
 * Shows one system right either as read-only labels or as an editable form, switching between the
 * two by clearing the layout and rebuilding buttons, binder and fields over the same bean item.
 * Edits sit in a buffered binder until Save commits them, checks that no other right uses the code
 * and passes the bean to the presenter. Cancel drops uncommitted edits by rebuilding read mode, or
 * leaves the screen for a new right. Buttons must be built before the form, since switchButtons
 * creates the binder that the form fields bind to.
 */
package pl.dormezo.mpp.ui.authorization.rights;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.FieldEvents;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.TwinColSelect;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.BinderUtils;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class SystemRightDetailsView extends AbstractOldPanelView {
    private static final long serialVersionUID = -7829884152838387456L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemRightDetailsView.class);

    private static final int EDIT_FIELDS_WIDTH = 200;
    private static final int FIELDS_WIDTH = 300;
    private transient SystemRightDetailsPresenter presenter;
    private VerticalLayout mainLayout;
    /**
     * True for a new right (no id) and after Edit; decides which buttons show and whether fields
     * are editable inputs or labels.
     */
    private boolean editMode;
    private BeanFieldGroup<SystemRightDto> binder;
    private BeanItem<SystemRightDto> bean;
    private transient Set<SystemRole> primaryRoles;
    private Button save;
    private Button cancelButton;
    private Button edit;
    private Button remove;

    public SystemRightDetailsView(final SystemRightDetailsPresenter presenter, final BeanItem<SystemRightDto> bean) {
        super(bean.getBean().isNewObject() ? Messages.message("settings.right.newRightTitle") : bean.getBean().getCode());
        this.presenter = presenter;
        this.bean = bean;
        // A copy of the roles taken when the view is built. Edits in the roles selector reach the
        // bean through the binder, not this set, so save receives the roles as they were on
        // opening or on the last save. The bean's roles must not be null.
        this.primaryRoles = new HashSet<>(bean.getBean().getRoles());
        this.editMode = bean.getBean().getId() == null;
        initLayout();
        addComponent(mainLayout);
    }

    private void initLayout() {
        setSizeFull();
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        // Order matters: createButtons ends in switchButtons, which creates the binder that
        // createForm binds to, so swapping these would reach a null binder.
        createButtons();
        createForm();
    }

    private void createForm() {
        // Buffered, so field edits stay in the fields and reach the bean only on commit in
        // SaveAction.
        binder.setBuffered(true);
        // Edit mode uses a form layout with captioned inputs; read mode uses a two-column grid of
        // title and value labels, which createLabel and addDescriptionFields cast to GridLayout,
        // so those read-mode paths require this grid.
        final Layout component = editMode ? new FormLayout() : new GridLayout(2, 2);
        if (component instanceof GridLayout) {
            ((GridLayout) component).setSpacing(true);
        }
        createStringField(component, Messages.message("settings.rights.properties.code"), "code", getBean().getCode());
        addDescriptionFields(component);
        // Validation markers stay hidden while the user types; SaveAction turns them on just
        // before committing.
        BinderUtils.setValidationVisible(false, binder);
        mainLayout.addComponent(component);
        initRolesSelectComponent();
    }

    private void createButtons() {
        save = RedesignedComponentsFactory.mppButton(Messages.message("common.save"));
        save.setDescription(save.getCaption());
        save.setIcon(FontAwesome.SAVE);
        save.addClickListener(new SaveAction());

        addButton(save);

        cancelButton = RedesignedComponentsFactory.mppButton(Messages.message("common.cancel"));
        cancelButton.setDescription(cancelButton.getCaption());
        cancelButton.setIcon(VaadinIcons.ROTATE_LEFT);
        cancelButton.addClickListener(event -> undo());
        addButton(cancelButton);

        edit = RedesignedComponentsFactory.mppButton(Messages.message("common.edit"));
        edit.setDescription(edit.getCaption());
        edit.setIcon(VaadinIcons.PENCIL);
        edit.addClickListener(event -> switchMode(true));
        addButton(edit);

        remove = RedesignedComponentsFactory.mppButton(Messages.message("common.remove"));
        remove.setDescription(remove.getCaption());
        remove.setIcon(VaadinIcons.CLOSE);
        remove.addClickListener(event -> remove());
        addButton(remove);

        buildButtons();
        switchButtons();
    }

    /**
     * A new right has nothing to return to, so Cancel leaves the screen. An existing right
     * rebuilds read mode, which reads the bean through a new binder, so uncommitted edits are
     * dropped.
     */
    private void undo() {
        if (getBean().getId() == null) {
            presenter.processBack();
        } else {
            switchMode(false);
        }
    }

    private void remove() {
        // The code is HTML-escaped before it goes into the confirmation message, and the right is
        // deleted only when the user confirms.
        DialogBox.openConfirm(Messages.message("settings.right.delete.dialog.title"),
                Messages.message("settings.right.delete.dialog.msg", StringEscapeUtils.escapeHtml4(getBean().getCode())),
                (DialogBox.MessageBoxResultHandler) result -> {
                    if (result) {
                        presenter.remove(getBean().getId());
                    }
                });
    }

    private void switchButtons() {
        save.setVisible(editMode);
        cancelButton.setVisible(editMode);
        edit.setVisible(!editMode);
        remove.setVisible(!editMode);
        // Recreated on every mode switch, because binding the rebuilt fields to the old binder
        // would find code, description and roles already bound to the previous mode's fields.
        binder = new BeanFieldGroup<>(SystemRightDto.class);
        binder.setItemDataSource(bean);
        // Remove is enabled only for a right with no assigned roles; it reads the bean, so it
        // reflects the last commit, not unsaved selector changes.
        remove.setEnabled(getBean().getRoles().isEmpty());
    }

    private void initRolesSelectComponent() {
        final TwinColSelect rolesSelect = new TwinColSelect();
        final int buttonsBetweenColumnsWidth = 42;
        // Two columns of FIELDS_WIDTH plus the transfer buttons between them: 2 * 300 + 42 = 642
        // pixels.
        rolesSelect.setWidth(2 * FIELDS_WIDTH + buttonsBetweenColumnsWidth, Sizeable.Unit.PIXELS);
        rolesSelect.setRows(0);
        final BeanItemContainer<SystemRole> rightsContainer = new BeanItemContainer<>(SystemRole.class);
        rightsContainer.addAll(presenter.getAllRoles());
        rolesSelect.setContainerDataSource(rightsContainer);
        // Each role is listed by its code property.
        rolesSelect.setItemCaptionPropertyId("code");
        // Bound to the bean's roles, so in edit mode the selection reaches the bean only on
        // commit, through the buffered binder.
        binder.bind(rolesSelect, "roles");

        final Panel rolesPanel = new Panel(Messages.message("settings.right.assignedRoles"));
        rolesSelect.setHeight(100, Sizeable.Unit.PERCENTAGE);
        rolesPanel.setHeight(100, Sizeable.Unit.PERCENTAGE);
        rolesPanel.setContent(rolesSelect);
        rolesPanel.setStyleName("light");
        // In read mode the selector shows the assigned roles but cannot be changed.
        rolesSelect.setReadOnly(!editMode);
        mainLayout.addComponent(rolesPanel);
        // Expand ratio 1 gives the roles panel the vertical space left after the form.
        mainLayout.setExpandRatio(rolesPanel, 1);
    }

    private SystemRightDto getBean() {
        // Reads the bean through the current binder, which wraps the same bean item in every mode;
        // it must not be called before switchButtons has created a binder.
        return binder.getItemDataSource().getBean();
    }

    private void switchMode(boolean mode) {
        editMode = mode;
        // Null only before the layout exists; otherwise the old mode's form and roles panel are
        // removed before switchButtons and createForm rebuild them.
        if (mainLayout != null) {
            mainLayout.removeAllComponents();
        }
        switchButtons();
        createForm();
    }

    private void createStringField(final Layout form, final String title, final String property, final String readValue) {
        // Read mode shows readValue as a label; edit mode builds a text field bound to property.
        if (editMode) {
            final TextField field = (TextField) binder.buildAndBind(title, property);
            field.setNullRepresentation("");
            field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
            field.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
            // With eager text change events each keystroke is upper-cased at once, so typing admin
            // leaves ADMIN in the field.
            field.addTextChangeListener((FieldEvents.TextChangeListener) event -> field.setValue(event.getText().toUpperCase()));
            form.addComponent(field);
        } else {
            createLabel(form, title, readValue);
        }
    }

    /**
     * Creates two labels in the form: one with the title and one with the read-only value.
     *
     * @param form {@link Layout} to which the labels are added
     */
    private void createLabel(final Layout form, final String title, final String readValue) {
        // The title goes in the left grid column and the value in the right, with the title
        // right-aligned against its value.
        final Label label = new Label(title);
        label.setSizeUndefined();
        form.addComponent(label);
        final Label field = new Label(readValue);

        field.setStyleName("boldLabel");
        field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
        form.addComponent(field);
        ((GridLayout) form).setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
    }

    private void addDescriptionFields(final Layout form) {
        final TextArea field;
        // Edit mode uses the area's own caption; read mode puts a separate title label in the left
        // grid column, aligned to the top because the area beside it is four rows tall.
        if (editMode) {
            field = new TextArea(Messages.message("settings.rights.properties.description"));
        } else {
            final Label label = new Label(Messages.message("settings.rights.properties.description"));
            label.setSizeUndefined();
            form.addComponent(label);
            ((GridLayout) form).setComponentAlignment(label, Alignment.TOP_RIGHT);
            field = new TextArea();
        }
        // A null description shows as empty in both modes.
        field.setNullRepresentation("");
        field.setWidth(EDIT_FIELDS_WIDTH, Sizeable.Unit.PIXELS);
        field.setRows(4);
        if (!editMode) {
            // Read mode fills the area straight from the bean and locks it, without binding; edit
            // mode binds it to the buffered binder instead.
            field.setValue(getBean().getDescription());
            field.setReadOnly(true);
            field.setStyleName("boldLabel");
        } else {
            binder.bind(field, "description");
        }
        form.addComponent(field);
    }

    private final class SaveAction implements Button.ClickListener {
        private static final long serialVersionUID = -9143618472517820829L;

        @Override
        public void buttonClick(final Button.ClickEvent event) {
            try {
                // Show validation errors before committing
                BinderUtils.setValidationVisible(true, binder);
                // Writes the buffered field values into the bean; on invalid input it throws
                // CommitException, which is handled below.
                binder.commit();
                // The right's own id is passed so that its unchanged code is not counted; a new
                // right passes null. When this check fails the bean already holds the committed
                // values while the form stays in edit mode.
                if (presenter.isCodeUsed(getBean().getCode(), getBean().getId())) {
                    Notification.show(Messages.message("settings.right.code.duplication"), Notification.Type.ERROR_MESSAGE);
                    return;
                }
                // primaryRoles is the role set captured before this edit, passed alongside the
                // bean that now carries the edited roles.
                presenter.save(getBean(), primaryRoles);
                // Takes a fresh copy so the next save receives the roles as stored by this one.
                primaryRoles = new HashSet<>(getBean().getRoles());
                switchMode(false);
            } catch (final FieldGroup.CommitException e) {
                // The log and the user see the same localized message; the exception goes only to
                // the log.
                LOGGER.error(Messages.message("common.validation.error"), e);
                Notification.show(Messages.message("common.validation.error"), Notification.Type.ERROR_MESSAGE);
            }
        }
    }
}
