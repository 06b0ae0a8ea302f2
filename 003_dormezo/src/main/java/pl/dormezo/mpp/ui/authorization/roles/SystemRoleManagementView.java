/*
 * Shows one system role in a panel view with two modes: a read-only summary with Edit and Remove
 * buttons, and an edit form with Save and Cancel. It also has two twin-column selectors that
 * assign users and rights to the role. A buffered BeanFieldGroup binds the code, description,
 * users and rights to the SystemRole bean, so edits reach the bean only on commit. The RO_MODE
 * flag decides which buttons are visible, which fields are read-only and which form fills the
 * placeholder. addBean sets that flag, and switchModesRORW flips it and applies it. Saving commits
 * the fields, then hands the bean and its old and new user sets to the presenter, then rebinds the
 * bean.
 */
package pl.dormezo.mpp.ui.authorization.roles;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.TwinColSelect;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

public class SystemRoleManagementView extends AbstractOldPanelView {

	private static final long serialVersionUID = 2181969652876421267L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemRoleManagementView.class);

	/**
	 * Pixel width shared by the code field and the description area.
	 */
	private static final int FIELDS_WIDTH = 300;
	private transient SystemRoleManagementPresenter presenter;
	/**
	 * Copy of the role's users taken at the last addBean call; on save it is passed to the
	 * presenter as the previous assignment, next to the newly committed users.
	 */
	private transient Set<SystemUser> assignedUsers = new HashSet<>();
	private transient Set<SystemRightDto> assignedRights = new HashSet<>();

	private BeanFieldGroup<SystemRole> binder;
	private VerticalLayout mainLayout;

	private TextField codeField;
	private TextArea descriptionArea;

	private Button saveButton;
	private Button removeButton;

	/**
	 * True shows the read-only summary; false shows the edit form. The initial value is always
	 * replaced by addBean in the constructor, so a new role (isNewObject) opens in edit mode.
	 */
	private boolean RO_MODE = true;

	private TwinColSelect usersSelect;
	private TwinColSelect rightsSelect;
	private Button editButton;
	private FormLayout form;
	private Button cancelButton;
	private Panel formPlaceholder;

	public SystemRoleManagementView(SystemRoleManagementPresenter presenter, BeanItem<SystemRole> bean) {
		// A role with id 0 has not been saved yet, so it gets the generic new-role title instead
		// of its code.
		super(bean.getBean().getId() == 0 ? Messages.message("settings.roles.newRoleTitle") : bean.getBean().getCode());
		this.presenter = presenter;
		this.binder = new BeanFieldGroup<>(SystemRole.class);
		// addBean must run before initComponents, because the components read RO_MODE and the
		// bound bean while they are being built.
		addBean(bean);
		initComponents();
	}

	private void initComponents() {
		setSizeFull();

		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(RO_MODE);
		mainLayout.setMargin(true);
		// Buttons are created first; switchButtons inside createButtons already hides the pair
		// that does not fit the current mode.
		createButtons();
		formPlaceholder = new Panel();
		formPlaceholder.setStyleName("light");
		initEditForm();
		formPlaceholder.setContent(RO_MODE ? createReadOnlyForm() : form);
		mainLayout.addComponent(formPlaceholder);

		HorizontalLayout selectingLayout = new HorizontalLayout();
		selectingLayout.setSpacing(true);
		selectingLayout.setSizeFull();
		initUsersSelectComponent(selectingLayout);
		initRightsSelectComponent(selectingLayout);
		mainLayout.addComponent(selectingLayout);
		mainLayout.setExpandRatio(selectingLayout, 1);
		// Must come after both selectors are created, since it sets their read-only state as well.
		updateFormFieldsEditingAllowed();
		addComponent(mainLayout);
	}

	/**
	 * Rebuilt on every switch to read-only, so it shows the bean's current committed code and
	 * description and not the buffered field values.
	 */
	private GridLayout createReadOnlyForm() {
		// Each addInfoValue call fills one row with a caption and a value, so the two calls fill
		// the 2x2 grid.
		GridLayout readOnlyLayout = new GridLayout(2, 2);
		readOnlyLayout.setSpacing(true);

		addInfoValue(readOnlyLayout, Messages.message("settings.roles.properties.code"), binder.getItemDataSource().getBean().getCode());
		addInfoValue(readOnlyLayout, Messages.message("settings.roles.properties.description"), binder.getItemDataSource().getBean().getDescription());
		return readOnlyLayout;
	}

	private void addInfoValue(GridLayout layout, String caption, String value) {
		Label captionLabel = new Label(caption);
		// A null property is shown as an empty label.
		Label valueLabel = new Label(value == null ? "" : value);

		valueLabel.addStyleName("boldLabel");

		captionLabel.setSizeUndefined();
		layout.addComponents(captionLabel, valueLabel);

		layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
		layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
	}

	private void initEditForm() {

		form = new FormLayout();
		// Buffered mode keeps user input in the fields until commit; discard reverts the fields to
		// the bean's values.
		binder.setBuffered(true);

		addCodeField();
		addDescriptionArea();

		// Validation errors stay hidden until the first save attempt turns them on.
		setValidationVisible(false, binder);
	}

	private void addCodeField() {
		// The cast assumes the default field factory builds a TextField for the code property.
		codeField = (TextField) binder.buildAndBind(Messages.message("settings.roles.properties.code"), "code");
		codeField.setNullRepresentation("");
		codeField.setWidth(FIELDS_WIDTH, Unit.PIXELS);
		form.addComponent(codeField);
	}

	private void addDescriptionArea() {
		// Built by hand and then bound, so the description gets a four-row TextArea in place of
		// whatever field buildAndBind would create.
		descriptionArea = new TextArea(Messages.message("settings.roles.properties.description"));
		descriptionArea.setNullRepresentation("");
		descriptionArea.setRows(4);
		descriptionArea.setWidth(FIELDS_WIDTH, Unit.PIXELS);
		binder.bind(descriptionArea, "description");
		form.addComponent(descriptionArea);
	}

	private void initUsersSelectComponent(HorizontalLayout selectingLayout) {
		usersSelect = new TwinColSelect();
		int buttonsBetweenColumnsWidth = 42;
		// 600 px for the two columns plus 42 px for the buttons between them, so 642 px in total.
		usersSelect.setWidth(600 + buttonsBetweenColumnsWidth, Unit.PIXELS);
		usersSelect.setRows(0);
		BeanItemContainer<SystemUser> usersContainer = new BeanItemContainer<>(SystemUser.class);
		// The left column offers every user the presenter returns; binding to "users" makes the
		// selected items the role's user set.
		usersContainer.addAll(presenter.getAllUsers());
		usersSelect.setContainerDataSource(usersContainer);
		usersSelect.setItemCaptionPropertyId("login");
		binder.bind(usersSelect, "users");
		Panel usersPanel = new Panel(Messages.message("settings.roles.assignedUsers"));
		usersSelect.setHeight(100, Unit.PERCENTAGE);
		usersPanel.setHeight(100, Unit.PERCENTAGE);
		usersPanel.setContent(usersSelect);
		usersPanel.setStyleName("light");

		selectingLayout.addComponent(usersPanel);
		selectingLayout.setExpandRatio(usersPanel, 0.5f);
	}

	private void initRightsSelectComponent(HorizontalLayout selectingLayout) {
		rightsSelect = new TwinColSelect();
		int buttonsBetweenColumnsWidth = 42;
		rightsSelect.setWidth(600 + buttonsBetweenColumnsWidth, Unit.PIXELS);
		rightsSelect.setRows(0);
		BeanItemContainer<SystemRightDto> rightsContainer = new BeanItemContainer<>(SystemRightDto.class);
		// Same layout as the users selector, but listing all rights captioned by code and bound to
		// the role's "rights" property.
		rightsContainer.addAll(presenter.getAllRights());
		rightsSelect.setContainerDataSource(rightsContainer);
		rightsSelect.setItemCaptionPropertyId("code");
		binder.bind(rightsSelect, "rights");
		Panel rightsPanel = new Panel(Messages.message("settings.roles.assignedRights"));
		rightsSelect.setHeight(100, Unit.PERCENTAGE);
		rightsPanel.setHeight(100, Unit.PERCENTAGE);
		rightsPanel.setContent(rightsSelect);
		rightsPanel.setStyleName("light");
		selectingLayout.addComponent(rightsPanel);
		selectingLayout.setExpandRatio(rightsPanel, 0.5f);
	}

	private void switchModesRORW() {
		// Flips the mode and then applies it everywhere; a caller that wants a given mode must set
		// RO_MODE to the opposite value first.
		RO_MODE = !RO_MODE;
		switchButtons();
		updateFormFieldsEditingAllowed();
		formPlaceholder.setContent(RO_MODE ? createReadOnlyForm() : form);
		// Spacing is on only in read-only mode, matching the setting made in initComponents.
		mainLayout.setSpacing(RO_MODE);
	}

	private void switchButtons() {
		// Save and Cancel appear only in edit mode; Edit and Remove appear only in read-only mode.
		saveButton.setVisible(!RO_MODE);
		cancelButton.setVisible(!RO_MODE);

		editButton.setVisible(RO_MODE);
		removeButton.setVisible(RO_MODE);
	}

	private void updateFormFieldsEditingAllowed() {
		codeField.setReadOnly(RO_MODE);
		descriptionArea.setReadOnly(RO_MODE);
		usersSelect.setReadOnly(RO_MODE);
		rightsSelect.setReadOnly(RO_MODE);
	}

	private void createButtons() {
		initButtonsRO();
		initButtonsRW();
		buildButtons();
		switchButtons();
	}

	private void initButtonsRO() {
		addEditButton();
		addRemoveButton();
	}

	private void initButtonsRW() {
		addSaveButton();
		addCancelButton();
	}

	private void addCancelButton() {
		cancelButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.cancel"))
				.withIcon(FontAwesome.UNDO)
				.withToolTip(Messages.message("common.cancel.tooltip"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 7122307501038105007L;

					@Override
                    public void buttonClick(Button.ClickEvent event) {
                        // Drops buffered edits. An unsaved new role has no read-only state to
                        // return to, so the presenter's processBack is called; an existing role
                        // switches back to read-only.
                        binder.discard();
                        if (getBean().isNewObject()) {
                            presenter.processBack();
                        } else {
                            switchModesRORW();
						}
					}
				}).requireRight(SystemRights.SYSCONFIG_ROLES_W).build();
		addButton(cancelButton);
	}

	private void addSaveButton() {
		saveButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.save"))
				.withIcon(FontAwesome.SAVE)
				.withToolTip(Messages.message("settings.roles.tooltips.save"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = -6997907924090954300L;

					@Override
                    public void buttonClick(Button.ClickEvent event) {
						try {
							// Makes validation messages visible. commit then throws
							// CommitException if any bound field fails validation, and in that
							// case nothing reaches the presenter.
							setValidationVisible(true, binder);
							binder.commit();
							presenter.saveOrUpdate(getBean());
							// Gets the users as they were before editing (assignedUsers) and the
							// users just committed into the bean.
							presenter.saveUserRoleRelations(assignedUsers, getBean().getUsers(), getBean());
							// Updates the title and rebinds the bean; rebinding refreshes
							// assignedUsers and sets RO_MODE to true for a role that is no longer
							// new.
							refreshView();
							// The reload has already set the mode; pre-flip so the switch below applies it.
							RO_MODE = !RO_MODE;
							switchModesRORW();
							Notification.show(Messages.message("settings.roles.save.success"), Notification.Type.HUMANIZED_MESSAGE);

						} catch (SystemRoleManagementService.SystemRoleExistsException e) {
                            // The view stays in edit mode because the mode switch after the save
                            // calls is never reached; the message inserts the role code through
                            // String.format.
                            LOGGER.error("", e);
                            String message = String.format(
                                    Messages.message("settings.roles.save.errorOverwrite"), getBean().getCode());
                            Notification.show(message, Notification.Type.ERROR_MESSAGE);
                        } catch (FieldGroup.CommitException e) {
                            LOGGER.error("", e);
                            Notification.show(Messages.validationMessage("validationError"), Notification.Type.ERROR_MESSAGE);
                        }
                    }
				}).requireRight(SystemRights.SYSCONFIG_ROLES_W).build();
		addButton(saveButton);
	}

	private void addRemoveButton() {
		removeButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.remove"))
				.withIcon(FontAwesome.REMOVE)
				.withToolTip(Messages.message("settings.roles.tooltips.remove"))
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 7122307501038105007L;

					@Override
                    public void buttonClick(Button.ClickEvent event) {
                        String dialogTitle = Messages.message("settings.roles.deletePopup.title");
                        // The code is HTML-escaped so characters such as < or & show literally if
                        // the dialog renders its message as HTML.
                        String roleCode = StringEscapeUtils.escapeHtml4(getBean().getCode());
                        String dialogMessage = Messages.message("settings.roles.deletePopup.message", roleCode);
                        DialogBox.openConfirm(dialogTitle, dialogMessage,
                                (DialogBox.MessageBoxResultHandler) result -> {
                                    // Deletion runs only when the user confirms; a role the
                                    // service reports as in use is kept, and an error is shown.
                                    if (result) {
                                        try {
                                            presenter.remove(getBean());
                                            Notification.show(Messages.message("settings.roles.delete.success"), Notification.Type.HUMANIZED_MESSAGE);
                                        } catch (SystemRoleManagementService.SystemRoleIsUsedException e) {
                                            LOGGER.error("", e);
                                            Notification.show(Messages.message("settings.roles.delete.errorRoleUsed"), Notification.Type.ERROR_MESSAGE);
                                        }
                                    }
                                });
                    }
				}).requireRight(SystemRights.SYSCONFIG_ROLES_W).build();
		// The enabled state comes from the role's users at the time the button is built: a role
		// with any assigned user cannot be removed.
		removeButton.setEnabled(getBean().getUsers().isEmpty());
		addButton(removeButton);
	}

	private void addEditButton() {
		editButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.edit"))
				.withIcon(FontAwesome.PENCIL)
				.withToolTip(Messages.message("settings.roles.tooltips.edit"))
				.withWidth("100px")
				.withClickListener(new Button.ClickListener() {
					private static final long serialVersionUID = 7553350377921573367L;

					@Override
					public void buttonClick(Button.ClickEvent event) {
						switchModesRORW();
					}
				}).requireRight(SystemRights.SYSCONFIG_ROLES_W).build();
		addButton(editButton);
	}

	public SystemRole getBean() {
		// Returns the bean of the current data source, which changes each time addBean rebinds.
		return binder.getItemDataSource().getBean();
	}

	private void refreshView() {
		// An id of 0 means the role has not been stored, so the title keeps its new-role text.
		if (getBean().getId() != 0) {
			String title = getBean().getCode();
			// The label is created only to take its value, which is the role code.
			setTitle(createTitleLabel(title).getValue());

		}
		reloadBean();
	}

	private void reloadBean() {
		// Wraps the same bean in a fresh BeanItem; rebinding reloads the fields from the bean and
		// resets the snapshots and RO_MODE through addBean.
		addBean(new BeanItem<>(getBean()));
	}

	protected void setValidationVisible(boolean visible, BeanFieldGroup<?> binder) {
		for (Field<?> field :
				binder.getFields()) {
			// Every field bound here (TextField, TextArea, TwinColSelect) is an AbstractField,
			// which is what makes the cast hold.
			AbstractField<?> abstractField = (AbstractField<?>) field;
			abstractField.setValidationVisible(visible);
		}
	}

	private static Label createTitleLabel(String text) {
		Label label = new Label(text);
		label.setStyleName("title");
		return label;
	}

	/**
	 * Only sets state; it does not touch buttons or layouts, so callers must rebuild the
	 * components or call switchModesRORW afterwards. The users and rights sets must be non-null,
	 * because they are copied with addAll.
	 */
	public void addBean(BeanItem<SystemRole> bean) {
		binder.setItemDataSource(bean);
		assignUsers(bean.getBean().getUsers());
		assignRights(bean.getBean().getRights());
		RO_MODE = !bean.getBean().isNewObject();
	}

	private void assignUsers(Set<SystemUser> users) {
		// Cleared and refilled, not replaced, so the set keeps its own copy of the loaded users
		// after later commits change the bean.
		assignedUsers.clear();
		assignedUsers.addAll(users);
	}

	private void assignRights(Set<SystemRightDto> rights) {
		assignedRights.clear();
		assignedRights.addAll(rights);
	}
}
