/*
 * Shows one system user in a panel that switches between a read-only summary and a buffered edit
 * form, with account-action buttons that depend on the mode and the user's status. Construction
 * builds every button first, then the edit form and its binder, then the layout for the starting
 * mode: edit for a new user, read-only otherwise. Edits stay in the buffered binder until save
 * checks the passwords and the uniqueness of login and email through the presenter, commits, and
 * hands the user to the presenter to create or update. Status buttons set the user's status,
 * persist it through the presenter and rebuild the read-only grid. editableToogle swaps layouts,
 * and refreshView resyncs the title and the button visibility after each change.
 */
package pl.dormezo.mpp.ui.authorization.users;

import com.vaadin.data.HasValue;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.PasswordField;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.TwinColSelect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.domain.UserStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.util.ui.BinderUtils;

class UserManagementView extends AbstractPanelView {
    private static final long serialVersionUID = -7634740689401379105L;

    private static final Logger LOGGER = LoggerFactory.getLogger(UserManagementView.class);

    /**
     * Bean property names that the binder binds fields to, so each must match a SystemUser
     * property exactly.
     */
    private static final String PROPERTY_LOGIN = "login";
    private static final String PROPERTY_FNAME = "firstName";
    private static final String PROPERTY_LNAME = "lastName";
    private static final String PROPERTY_ROLES = "roles";
    private static final String PROPERTY_EMAIL = "email";
    private static final String PROPERTY_PASSWORD = "password";

    /**
     * Not serialized with the view, so the presenter reference is not written out when the UI
     * state is serialized.
     */
    private transient UserManagementPresenter presenter;
    /**
     * Mode flag: true shows the edit form with save and cancel, false shows the read-only grid
     * with the account actions. It is read by setupButtonsVisibility and flipped only by
     * editableToogle and initView.
     */
    private boolean editable = false;

    private BeanFieldGroup<SystemUser> binder;
    private Layout editLayout;
    private Layout readOnlyLayout;
    private Button editBtn;
    private Button cancelBtn;
    private Button saveBtn;

    private Button blockAccountBtn;
    private Button unblockAccountBtn;
    private Button closeAccountBtn;
    private Button reopenAccountBtn;
    private Button resetPasswordBtn;
    private Button loginHistoryBtn;

    private PasswordField passwordField;
    private PasswordField repeatedPasswordField;

    private BeanItem<SystemUser> bean;
    private TextField loginField;
    private RadioButtonGroup<UserManagementPresenter.PasswordInitMethod> passwordInitMethodButtonGroup;
    private TextField emailField;
    /**
     * When false, the password-init radio group is read-only and stays on TYPE_PASSWORD, so a new
     * user always gets a typed password.
     */
    private boolean tokenSenderEnabled;

    /**
     * The title is a fixed "new user" message for unsaved users, otherwise "First Last", for
     * example "Anna Nowak".
     */
    UserManagementView(UserManagementPresenter presenter, SystemUser user, boolean tokenSenderEnabled) {
        super(user.isNewObject() ? Messages.message("settings.users.newUser") : user.getFirstName() + " " + user.getLastName());
        this.presenter = presenter;
        this.bean = new BeanItem<>(user);
        this.tokenSenderEnabled = tokenSenderEnabled;

        initView();
    }

    /**
     * Buttons must exist before any layout code runs, because setupButtonsVisibility touches every
     * button field. buildAllButtons already calls it while binder is still null, which is why
     * setBinder checks for null.
     */
    private void initView() {

        buildAllButtons();

        // Built in both modes so that binder exists in read-only mode too, since
        // changeAccountStatus and the change-password button read the user through binder. For a
        // new user initEditLayout builds it again and the second binder replaces this one.
        editLayout = buildEditLayout();

        editable = getBean().isNewObject();
        if (editable) {
            initEditLayout();
        } else {
            initReadOnlyLayout();
        }

        refreshView();
    }

    private void initReadOnlyLayout() {
        readOnlyLayout = buildReadOnlyLayout();
        addComponent(readOnlyLayout);
        setContentRatio(readOnlyLayout, 1);
    }

    /**
     * Each addInfoValue call fills one row of the two columns, caption on the left and value on
     * the right, in the order shown. The values come from the bean's current state, so the grid
     * must be rebuilt to show later changes.
     */
    private GridLayout buildReadOnlyLayout() {

        GridLayout layout = new GridLayout(2, 5);
        layout.setSpacing(true);

        addInfoValue(layout, Messages.message("settings.users.properties.login"), getBean().getLogin());
        addInfoValue(layout, Messages.message("settings.users.properties.firstName"), getBean().getFirstName());
        addInfoValue(layout, Messages.message("settings.users.properties.lastName"), getBean().getLastName());
        addInfoValue(layout, Messages.message("settings.users.properties.email"), getBean().getEmail());
        addInfoValue(layout, Messages.message("settings.users.properties.status"), getBean().getStatus().toString());
        addInfoValue(layout, Messages.message("settings.users.properties.roles"), getRolesString(getBean().getRoles()));

        return layout;
    }

    /**
     * Joins the role codes with ", "; for roles ADMIN and USER the result is "ADMIN, USER" in the
     * set's iteration order, and an empty set gives an empty string.
     */
    private String getRolesString(Set<SystemRole> roles) {
        List<String> rolesString = new ArrayList<>();
        for (SystemRole role : roles) {
            rolesString.add(role.getCode());
        }
        return StringUtils.join(rolesString, ", ");
    }

    /**
     * The caption is sized to its text and right-aligned so it sits against the bold, left-aligned
     * value in the next column.
     */
    private void addInfoValue(GridLayout layout, String caption, String value) {
        Label captionLabel = new Label(caption);
        Label valueLabel = new Label(value);

        valueLabel.addStyleName("boldLabel");

        captionLabel.setSizeUndefined();

        layout.addComponents(captionLabel, valueLabel);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
        layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);

    }

    private void initEditLayout() {
        editLayout = buildEditLayout();
        addComponent(editLayout);
        setContentRatio(editLayout, 1);
    }

    /**
     * Binder creation must come before getWrappedRolesSelectComponent, because the roles select
     * binds itself to binder while it is built.
     */
    private Layout buildEditLayout() {
        VerticalLayout editLayout = new VerticalLayout();
        editLayout.setHeight(100, Sizeable.Unit.PERCENTAGE);

        binder = new BeanFieldGroup<>(SystemUser.class);
        binder.setItemDataSource(getBean());

        // Buffered mode keeps field edits out of the user object until commit. This lets cancel
        // call discard and leave the bean unchanged.
        binder.setBuffered(true);

        FormLayout form = new FormLayout();
        form.setStyleName("userManagementForm");

        loginField = BinderUtils.createTextField(binder, Messages.message("settings.users.properties.login"), PROPERTY_LOGIN);
        TextField fnameField = BinderUtils.createTextField(binder, Messages.message("settings.users.properties.firstName"), PROPERTY_FNAME);
        TextField lnameField = BinderUtils.createTextField(binder, Messages.message("settings.users.properties.lastName"), PROPERTY_LNAME);
        emailField = BinderUtils.createTextField(binder, Messages.message("settings.users.properties.email"), PROPERTY_EMAIL);

        HorizontalLayout rolesSelect = getWrappedRolesSelectComponent();
        form.addComponents(loginField, fnameField, lnameField, emailField);
        // Password controls appear only for unsaved users; an existing user's password is changed
        // through ChangePasswordDialog instead.
        if (getBean().isNewObject()) {
            createPasswordInitSelection();
            // Indexes 4, 5 and 6 place the method selector and the two password fields right after
            // the four text fields added above.
            form.addComponent(passwordInitMethodButtonGroup, 4);

            passwordField = BinderUtils.createPasswordField(binder, Messages.message("settings.users.properties.password"), PROPERTY_PASSWORD);
            // Not bound to the binder; it exists only so the save handler can compare it with
            // passwordField before committing.
            repeatedPasswordField = new PasswordField(Messages.message("settings.users.repeatPassword"));
            repeatedPasswordField.setWidth(passwordField.getWidth(), passwordField.getWidthUnits());

            passwordField.setVisible(true);
            repeatedPasswordField.setVisible(true);

            form.addComponent(passwordField, 5);
            form.addComponent(repeatedPasswordField, 6);
        }
        editLayout.addComponent(form);
        editLayout.addComponent(rolesSelect);
        editLayout.setExpandRatio(rolesSelect, 1);

        // Validation markers are hidden until the first save attempt turns them on, so an empty
        // new form does not open covered in errors.
        BinderUtils.setValidationVisible(false, binder);

        return editLayout;
    }

    private void createPasswordInitSelection() {
        // Offers every PasswordInitMethod value and starts on TYPE_PASSWORD, which is the only
        // method that shows the password fields.
        List<UserManagementPresenter.PasswordInitMethod> passwordInitMethods = Arrays.asList(UserManagementPresenter.PasswordInitMethod.values());
        passwordInitMethodButtonGroup = new RadioButtonGroup("", passwordInitMethods);
        passwordInitMethodButtonGroup.setValue(UserManagementPresenter.PasswordInitMethod.TYPE_PASSWORD);
        if (tokenSenderEnabled) {
            // The intersection cast makes the lambda serializable along with the component. It
            // reads passwordField only when the value changes, so the fields buildEditLayout
            // creates after this method are already set by then.
            passwordInitMethodButtonGroup.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
                UserManagementPresenter.PasswordInitMethod pim = getSelectedPasswordInitMethod();
                boolean shouldShowPasswordFields = pim == UserManagementPresenter.PasswordInitMethod.TYPE_PASSWORD;
                passwordField.setVisible(shouldShowPasswordFields);
                repeatedPasswordField.setVisible(shouldShowPasswordFields);
            });
        } else {
            // Without the token sender the choice is locked, and the description tells the user
            // why.
            passwordInitMethodButtonGroup.setDescription(Messages.message("authentication.resetPassword.disabledTokens"));
            passwordInitMethodButtonGroup.setReadOnly(true);
        }
    }

    private UserManagementPresenter.PasswordInitMethod getSelectedPasswordInitMethod() {
        return passwordInitMethodButtonGroup.getValue();
    }

    private TwinColSelect buildRolesSelectComponent() {
        TwinColSelect rolesSelect = new TwinColSelect();
        // The list area is 520 px and the 42 px added here leave room for the move buttons between
        // the two columns, for a total width of 562 px.
        int middleButtonsWidth = 42;
        rolesSelect.setWidth(520 + middleButtonsWidth, Sizeable.Unit.PIXELS);
        // Rows set to 0 together with 100% height let the select fill the height its layout gives
        // it, rather than a fixed number of rows.
        rolesSelect.setRows(0);
        rolesSelect.setHeight(100, Sizeable.Unit.PERCENTAGE);

        BeanItemContainer<SystemRole> rolesContainer = new BeanItemContainer<>(SystemRole.class);
        // Every role from the presenter can be chosen; the selected ones are written to the user's
        // roles property on commit, and captions show each role's code.
        rolesContainer.addAll(presenter.getRoles());
        rolesSelect.setContainerDataSource(rolesContainer);

        rolesSelect.setItemCaptionPropertyId("code");
        binder.bind(rolesSelect, PROPERTY_ROLES);

        return rolesSelect;
    }

    private HorizontalLayout getWrappedRolesSelectComponent() {
        TwinColSelect rolesSelect = buildRolesSelectComponent();

        Label caption = new Label(Messages.message("settings.users.properties.roles"));
        caption.setStyleName("roleSelectorCaption");

        // The wrapper has undefined width but full height, so the roles select stretches down into
        // the space that buildEditLayout gives it through the expand ratio.
        HorizontalLayout ret = new HorizontalLayout(caption, rolesSelect);
        ret.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        ret.setSizeUndefined();
        ret.setHeight(100, Sizeable.Unit.PERCENTAGE);

        return ret;
    }

    private void buildAllButtons() {
        editBtn = UIToolKit.newButton().withDefaultWidth()
                .withCaption(Messages.message("common.edit"))
                .withIcon(VaadinIcons.PENCIL)
                .withWidth("100px")
                .withToolTip(Messages.message("settings.users.tooltips.edit"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 2925357847536355077L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        editableToogle();
                    }
                }).requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();
        cancelBtn = UIToolKit.newButton().withDefaultWidth()
                .withCaption(Messages.message("common.cancel"))
                .withIcon(VaadinIcons.ROTATE_LEFT)
                .withWidth("100px")
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = -5222874896386172749L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Drops buffered edits first; a new user then leaves the view through the
                        // presenter, while an existing user goes back to the read-only layout.
                        binder.discard();
                        if (getBean().isNewObject()) {
                            presenter.processBack();
                        } else {
                            editableToogle();
                        }
                    }
                })
                .withToolTip(Messages.message("common.cancel.tooltip"))
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();
        saveBtn = createSaveButton();
        blockAccountBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("settings.users.block"))
                .withIcon(VaadinIcons.LOCK)
                .withWidth("120px")
                .withToolTip(Messages.message("settings.users.tooltips.block"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1900916038399744634L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Blocking asks for confirmation, and only a true result suspends the
                        // account, shows the notice and redraws the grid with the new status.
                        DialogBox.openConfirm(Messages.message("settings.users.blockPopup.title"),
                                Messages.message("settings.users.blockPopup.message"),
                                (DialogBox.MessageBoxResultHandler) result -> {
                                    if (result) {
                                        changeAccountStatus(UserStatus.SUSPENDED);
                                        Notification.show(Messages.message("settings.users.blockPopup.success"));
                                        refreshReadOnlyLayout();
                                    }
                                });
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();

        unblockAccountBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("settings.users.unblock"))
                .withIcon(VaadinIcons.UNLOCK)
                .withWidth("120px")
                .withToolTip(Messages.message("settings.users.tooltips.unblock"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 8483322470216914447L;


                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Unblocking needs no confirmation and sets the status straight back to
                        // ACTIVE.
                        changeAccountStatus(UserStatus.ACTIVE);
                        Notification.show(Messages.message("settings.users.unblockSuccess"));
                        refreshReadOnlyLayout();
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();

        closeAccountBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("settings.users.closeAccount"))
                .withIcon(VaadinIcons.ENVELOPE_O)
                .withWidth("150px")
                .withToolTip(Messages.message("settings.users.tooltips.closeAccount"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 869216738699509520L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Closing asks for confirmation; a CLOSED status later hides every action
                        // except reopen and login history, and disables the binder.
                        DialogBox.openConfirm(Messages.message("settings.users.closeAccountPopup.title"),
                                Messages.message("settings.users.closeAccountPopup.message"),
                                (DialogBox.MessageBoxResultHandler) result -> {
                                    if (result) {
                                        changeAccountStatus(UserStatus.CLOSED);
                                        Notification.show(Messages.message("settings.users.closeAccountPopup.success"));
                                        refreshReadOnlyLayout();
                                    }
                                });
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();

        reopenAccountBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("settings.users.reopenAccount"))
                .withIcon(VaadinIcons.ENVELOPE)
                .withWidth("150px")
                .withToolTip(Messages.message("settings.users.tooltips.reopenAccount"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 1134533210248196503L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Reopening needs no confirmation and sets the status back to ACTIVE, the
                        // same as unblocking.
                        changeAccountStatus(UserStatus.ACTIVE);
                        Notification.show(Messages.message("settings.users.accountReopenSuccess"));
                        refreshReadOnlyLayout();
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();

        resetPasswordBtn = UIToolKit.newButton().withDefaultWidth().withCaption(Messages.message("settings.users.changePassword"))
                .withIcon(VaadinIcons.KEY)
                .withWidth("140px")
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = 6724414834944443542L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // The dialog gets the user object held by the binder, which is the same
                        // object the view wraps.
                        UI.getCurrent().addWindow(
                                new ChangePasswordDialog(presenter, binder.getItemDataSource().getBean()));
                    }
                })
                .requireRight(SystemRights.SYSCONFIG_USERS_W)
                .build();

        loginHistoryBtn = UIToolKit.newButton().withCaption(Messages.message("settings.users.loginHistory"))
                .withIcon(VaadinIcons.TIME_BACKWARD)
                .withClickListener(new Button.ClickListener() {

                    private static final long serialVersionUID = 2925357847536355077L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        showLoginHistoryWindow();
                    }
                })
                .build();

        // Buttons are registered in this order, and buildButtons runs only after all of them are
        // added. Visibility is then set once for the starting mode.
        addButton(saveBtn);
        addButton(cancelBtn);
        addButton(editBtn);
        addButton(loginHistoryBtn);
        addButton(resetPasswordBtn);
        addButton(blockAccountBtn);
        addButton(unblockAccountBtn);
        addButton(closeAccountBtn);
        addButton(reopenAccountBtn);
        buildButtons();

        setupButtonsVisibility();
    }

    private Button createSaveButton() {
        return UIToolKit.newButton().withDefaultWidth()
                .withCaption(Messages.message("common.save"))
                .withIcon(VaadinIcons.CHECK)
                .withWidth("100px")
                .withToolTip(Messages.message("settings.users.tooltips.save"))
                .withClickListener(new Button.ClickListener() {
                    private static final long serialVersionUID = -7753895112094764154L;

                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        // Checks run in a fixed order: password match, then field validation
                        // display, login uniqueness, email uniqueness, then commit. Any failure
                        // shows an error and leaves the form open with its buffered values.
                        try {
                            if (getBean().isNewObject()) {
                                UserManagementPresenter.PasswordInitMethod pim = getSelectedPasswordInitMethod();
                                // The comparison applies only to new users who type a password.
                                // With another init method the password fields are hidden and not
                                // compared.
                                if (pim == UserManagementPresenter.PasswordInitMethod.TYPE_PASSWORD &&
                                        !passwordField.getValue().equals(repeatedPasswordField.getValue())) {
                                    Notification.show(Messages.message("settings.users.save.passwordsMismatch"), Notification.Type.ERROR_MESSAGE);
                                    return;
                                }
                            }
                            BinderUtils.setValidationVisible(true, binder);
                            // Uniqueness is checked against the raw field value before commit, so
                            // the user object still holds the old login at this point.
                            if (isLoginUsed()) {
                                Notification.show(Messages.message("settings.users.save.errorLoginExists"), Notification.Type.ERROR_MESSAGE);
                                return;
                            }
                            if (isEmailUsed()) {
                                Notification.show(Messages.message("settings.users.save.emailSuccess"), Notification.Type.ERROR_MESSAGE);
                                return;
                            }
                            // Commit throws CommitException when a bound field fails validation.
                            // The catch below logs it and shows a generic validation message, and
                            // nothing is sent to the presenter.
                            binder.commit();
                            if (getBean().isNewObject()) {
                                presenter.saveNewUser(getBean(), getSelectedPasswordInitMethod());
                            } else {
                                presenter.updateExistingUser(getBean());
                            }
                            // After a successful save the view flips from edit mode to read-only,
                            // and the grid is rebuilt from the committed values.
                            editableToogle();
                            Notification.show(Messages.message("settings.users.save.success"));
                        } catch (FieldGroup.CommitException e) {
                            LOGGER.error("", e);
                            Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
                        }
                    }

                    // A user found with the same id is the one being edited, so keeping the
                    // current login does not count as a clash.
                    private boolean isLoginUsed() {
                        SystemUser existingUser = presenter.findByLogin(loginField.getValue());
                        return existingUser != null && existingUser.getId() != getBean().getId();
                    }

                    // An empty email field is never checked, so any number of users may have no
                    // email.
                    private boolean isEmailUsed() {
                        if (emailField.getValue() == null) {
                            return false;
                        }
                        SystemUser existingUser = presenter.findByEmail(emailField.getValue());
                        return existingUser != null && existingUser.getId() != getBean().getId();
                    }
                })
                .build();
    }

    /**
     * Sets the status on the user object the binder wraps, which is the same object getBean
     * returns, and then persists it. This is why the redrawn grid and the button visibility show
     * the new status at once.
     */
    private void changeAccountStatus(UserStatus status) {
        SystemUser systemUser = binder.getItemDataSource().getBean();
        systemUser.setStatus(status);
        presenter.updateExistingUser(systemUser);
    }

    private SystemUser getBean() {
        return bean.getBean();
    }

    private void refreshView() {
        updateTitle();
        setupButtonsVisibility();
    }

    /**
     * readOnlyLayout is kept as the container, and a freshly built grid is put inside it, so the
     * panel keeps its place and content ratio.
     */
    private void refreshReadOnlyLayout() {
        readOnlyLayout.removeAllComponents();
        readOnlyLayout.addComponent(buildReadOnlyLayout());
        refreshView();
    }

    /**
     * Edit mode shows only save and cancel. Read-only mode first shows every other button, then
     * the status switch hides some of them, and for some statuses the binder is enabled or
     * disabled.
     */
    private void setupButtonsVisibility() {
        saveBtn.setVisible(editable);
        cancelBtn.setVisible(editable);
        editBtn.setVisible(!editable);
        reopenAccountBtn.setVisible(!editable);
        blockAccountBtn.setVisible(!editable);
        unblockAccountBtn.setVisible(!editable);
        closeAccountBtn.setVisible(!editable);
        resetPasswordBtn.setVisible(!editable);
        loginHistoryBtn.setVisible(!editable);

        if (editable) return;

        UserStatus userStatus = getBean().getStatus();

        if (userStatus != null) {
            switch (userStatus) {

                // Active and not-yet-activated users can be edited, blocked, closed and have their
                // password reset, but there is nothing for them to unblock or reopen.
                case ACTIVE:
                case NEW_UNACTIVATED: {
                    editBtn.setVisible(true);
                    reopenAccountBtn.setVisible(false);
                    blockAccountBtn.setVisible(true);
                    unblockAccountBtn.setVisible(false);
                    closeAccountBtn.setVisible(true);
                    resetPasswordBtn.setVisible(true);
                    setBinder(true);
                    break;
                }
                // Edit and password reset stay visible from the defaults above; only unblock and
                // close are offered as status changes.
                case SUSPENDED: {
                    reopenAccountBtn.setVisible(false);
                    blockAccountBtn.setVisible(false);
                    unblockAccountBtn.setVisible(true);
                    closeAccountBtn.setVisible(true);
                    setBinder(true);
                    break;
                }
                // A closed account can only be reopened or have its login history viewed; its
                // bound fields are also disabled.
                case CLOSED: {
                    editBtn.setVisible(false);
                    reopenAccountBtn.setVisible(true);
                    blockAccountBtn.setVisible(false);
                    unblockAccountBtn.setVisible(false);
                    closeAccountBtn.setVisible(false);
                    saveBtn.setVisible(false);
                    resetPasswordBtn.setVisible(false);
                    setBinder(false);
                    break;
                }

                // Any other status keeps every read-only button visible, as set above.
                default:
                    break;
            }
        } else {
            // With no status, only edit and login history stay visible.
            reopenAccountBtn.setVisible(false);
            resetPasswordBtn.setVisible(false);
            blockAccountBtn.setVisible(false);
            unblockAccountBtn.setVisible(false);
            closeAccountBtn.setVisible(false);
        }
    }

    /**
     * binder is null while buildAllButtons first sets visibility during construction, so the call
     * is skipped then.
     */
    private void setBinder(boolean value) {
        if (binder != null) {
            binder.setEnabled(value);
        }
    }

    private void updateTitle() {
        // New users keep the title set in the constructor; for existing users the title is
        // recomputed so a saved name change shows at once.
        if (!getBean().isNewObject()) {
            String title = getBean().getFirstName() + " " + getBean().getLastName();
            setTitle(title);
        }
    }

    /**
     * Every switch rebuilds the layout from scratch. Entering edit mode creates a fresh binder on
     * the current user, so old buffered edits never carry over.
     */
    private void editableToogle() {
        editable = !editable;
        removeAllComponents();
        if (editable) {
            initEditLayout();
        } else {
            initReadOnlyLayout();
        }
        refreshView();
    }

    private void showLoginHistoryWindow() {
        // The history window gets the presenter and the user's id, and loads its entries itself.
        UI.getCurrent().addWindow(new LoginHistoryWindow(presenter, getBean().getId(), Messages.message("settings.users.loginHistoryPopup.title")));
    }
}
