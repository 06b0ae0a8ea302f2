/*
 * Shows one category in a form bound through a buffered BeanFieldGroup and switches between two
 * modes. Read-only mode offers navigation, edit and remove buttons; edit mode offers save and
 * cancel. Field edits stay in the binder until save commits them to the bean, which is then handed
 * to the presenter, while cancel discards them. Save first asks the presenter whether another
 * category already has the typed name. Remove asks for confirmation and then refuses if parameters
 * or functions are linked to the category. A new bean opens straight into edit mode, and
 * cancelling it navigates back instead of returning to read-only.
 */
package pl.dormezo.mpp.ui.category;

import com.google.common.collect.Lists;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.fieldgroup.BeanFieldGroup;
import com.vaadin.v7.data.fieldgroup.FieldGroup;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.category.DuplicateTagException;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.BinderUtils;

class CategoryDetailsView extends AbstractOldPanelView {
	private static final long serialVersionUID = 3586170006205978115L;
	private static final Logger log = LoggerFactory.getLogger(CategoryDetailsView.class);
	private final transient CategoryDetailsPresenter presenter;

	private final BeanFieldGroup<CategoryDto> binder;

	/**
	 * Holds the mode last set through setEditable; setFormEditable reads it through isEditable to
	 * decide the fields' read-only state.
	 */
	private boolean editable = false;
	/**
	 * Buttons are sorted into these two sets in createButtons, and setEditable shows one set while
	 * hiding the other; a button left out of both keeps its visibility in every mode.
	 */
	private Set<Button> buttonsEditModeOnly = new HashSet<>();
	private Set<Button> readOnlyModeButtons = new HashSet<>();

	private TextField nameField;
	private TextField descriptionField;
	private CheckBox securityField;

	CategoryDetailsView(CategoryDetailsPresenter presenter, BeanFieldGroup<CategoryDto> binder) {
		super(binder.getItemDataSource().getBean().isNewObject() ? Messages.message("parametrization.tags.newTag") : binder.getItemDataSource().getBean().getName());

		this.presenter = presenter;
		this.binder = binder;

		// Buffering keeps field edits out of the bean until commit, so cancel's discard can
		// restore the stored values and a failed validation leaves the bean untouched.
		binder.setBuffered(true);

		// initComponents must run first, because setEditable reads the fields and button sets it
		// fills; reversed, nameField would still be null.
		initComponents();
		setEditable(getBean().isNewObject());
	}

	private void initComponents() {
		createButtons();
		addFormLayout();
	}

	private void addFormLayout() {
		FormLayout form = new FormLayout();

		nameField = BinderUtils.createTimmedTextField(binder, Messages.message("common.column.name"), "name");
		form.addComponent(nameField);

		descriptionField = BinderUtils.createTextField(binder, Messages.message("common.column.description"), "description");
		form.addComponent(descriptionField);

		securityField = (CheckBox) BinderUtils.createCheckBox(binder, "accessControl");
		securityField.setCaption(Messages.message("parametrization.tags.tagAccessControl"));
		form.addComponent(securityField);

		// Validation markers start hidden so an empty new form shows no errors before the first
		// save attempt; savedClicked turns them on.
		BinderUtils.setValidationVisible(false, binder);

		addComponent(form);
		setContentRatio(form, 1.0f);

		// Both fields share tab index 1 and the save button has 2, so tabbing visits the fields
		// before save.
		nameField.setTabIndex(1);
		descriptionField.setTabIndex(1);
	}

	private CategoryDto getBean() {
		return binder.getItemDataSource().getBean();
	}

	private void createButtons() {
		Button goToFunctionsButton = UIToolKit.newButton()
				.withCaption(Messages.message("parametrization.tags.goToFunctions"))
				.withIcon(FontAwesome.TH_LIST)
				.withClickListener((Button.ClickListener & Serializable) event -> presenter.navigateToFunctions(getBean()))
				.withToolTip(Messages.message("parametrization.tags.tooltips.goToFunctions"))
				.requireParReadRights()
				.build();
		readOnlyModeButtons.add(goToFunctionsButton);

		Button goToParametersButton = UIToolKit.newButton()
				.withCaption(Messages.message("parametrization.tags.goToParameters"))
				.withIcon(FontAwesome.LIST_ALT)
				.withClickListener((Button.ClickListener & Serializable) event -> presenter.navigateToParameters(getBean()))
				.withToolTip(Messages.message("parametrization.tags.tooltips.goToParameters"))
				.requireParReadRights()
				.build();
		readOnlyModeButtons.add(goToParametersButton);

		Button removeButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.remove"))
				.withClickListener((Button.ClickListener & Serializable) event -> removeButtonClicked())
				.withToolTip(Messages.message("parametrization.tags.tooltips.delete"))
				.requireRight(SystemRights.PAR_W.name())
				.build();
		removeButton.setIcon(FontAwesome.REMOVE);
		// Remove and edit are enabled only when the presenter reports that the category id is not
		// in use, and this is checked once when the view is built.
		removeButton.setEnabled(presenter.isNotUsed(getBean().getId()));
		readOnlyModeButtons.add(removeButton);

		Button editButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.edit"))
				.withClickListener((Button.ClickListener & Serializable) event -> setEditable(true))
				.requireRight(SystemRights.PAR_W.name())
				.build();
		editButton.setEnabled(presenter.isNotUsed(getBean().getId()));
		editButton.setIcon(FontAwesome.PENCIL);
		readOnlyModeButtons.add(editButton);

		Button cancelButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.cancel"))
				.withToolTip(Messages.message("common.cancel.tooltip"))
				.withClickListener((Button.ClickListener & Serializable) event -> {
					// Discarding comes first so the buffered edits are dropped whether the view
					// leaves or returns to read-only with the stored values.
					binder.discard();
					if (getBean().isNewObject()) {
						presenter.processBack();
					} else {
						setEditable(false);
					}
				})
				.build();
		cancelButton.setIcon(FontAwesome.UNDO);
		buttonsEditModeOnly.add(cancelButton);

		Button saveButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.save"))
				.withClickListener((Button.ClickListener & Serializable) event -> savedClicked())
				.withToolTip(Messages.message("parametrization.tags.tooltips.save"))
				.requireRight(SystemRights.PAR_W.name())
				.build();
		saveButton.setIcon(FontAwesome.SAVE);
		saveButton.setTabIndex(2);

		// The order of these addButton calls sets the order of the buttons, and buildButtons runs
		// only after all of them are added.
		addButton(saveButton);
		addButton(editButton);
		addButton(goToFunctionsButton);
		addButton(goToParametersButton);
		addButton(removeButton);
		addButton(cancelButton);

		buttonsEditModeOnly.add(saveButton);

		buildButtons();
	}

	/**
	 * Failure paths depend on the exception. A name clash or a CommitException from failed
	 * validators shows a notice and leaves edit mode on. A DuplicateTagException from the service
	 * shows the overwrite error without a name, and any other exception shows a generic save
	 * error.
	 */
	private void savedClicked() {
		try {
			BinderUtils.setValidationVisible(true, binder);
			// The check reads nameField directly because the bean still holds the old name until
			// commit.
			if (categoryWithGivenNameExists()) {
				Notification.show(Messages.message("parametrization.tags.save.overwriteError", nameField.getValue()), Notification.Type.ERROR_MESSAGE);
				return;
			}

			binder.commit();
			// The bean already holds the committed values here, so if save throws, the bean keeps
			// them while the form stays in edit mode.
			presenter.save(getBean());
			setEditable(false);
			Notification.show(Messages.message("parametrization.tags.save.success"), Notification.Type.HUMANIZED_MESSAGE);
		} catch (FieldGroup.CommitException e) {
			log.error("", e);
			BinderUtils.showValidationErrorNotification();
		} catch (DuplicateTagException e) {
			log.error("error while saving {}", getBean().getName());
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("parametrization.tags.save.overwriteError"), Notification.Type.ERROR_MESSAGE);
		} catch (Exception e) {
			log.error("error while saving {}", getBean().getName());
			log.error(e.getMessage(), e);
			Notification.show(Messages.message("parametrization.tags.save.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	private void removeButtonClicked() {
		// The confirmation dialog passes the user's yes/no to handleConfirmRemove.
		DialogBox.openConfirm(Messages.message("parametrization.tags.deletePopup.title"),
				Messages.message("parametrization.tags.deletePopup.confirmationMessage",
						StringEscapeUtils.escapeHtml4(getBean().getName())),
				this::handleConfirmRemove);
	}

	/**
	 * A declined dialog (false) does nothing. Parameters are checked before functions. The first
	 * check that finds links shows its own notice and throws, which skips removal and navigation,
	 * so when both kinds exist only the parameter codes are reported.
	 */
	private void handleConfirmRemove(boolean result) {
		try {
			if (result) {
				checkIfCategoryIsUsedByParameters();
				checkIfCategoryIsUsedByFunctions();

				presenter.removeCategory(getBean());

				presenter.processBack();
				Notification.show(Messages.message("parametrization.tags.delete.success"), Notification.Type.HUMANIZED_MESSAGE);
			}
		} catch (CategoryIsUsedException ex) {
			// The user has already been notified inside the check, so this path only logs.
			log.error("", ex);
			log.info("user tried to delete used category {}", getBean().getName());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			Notification.show(Messages.message("parametrization.tags.delete.error"), Notification.Type.ERROR_MESSAGE);
		}
	}

	/**
	 * A message-less checked exception that serves only to abort handleConfirmRemove once a usage
	 * notice has been shown.
	 */
	private class CategoryIsUsedException extends Exception {
		private static final long serialVersionUID = -2095279095548037284L;
	}

	private void checkIfCategoryIsUsedByParameters() throws CategoryIsUsedException {
		List<ParameterDto> parametersLinkedTo = presenter.getParametersLinkedTo(getBean().getId());
		// Guava's Lists.transform gives a lazy view, so the codes are read only when isEmpty and
		// join walk it.
		final List<String> usedParameterNames = Lists.transform(parametersLinkedTo, ParameterDto::getCode);

		if (!usedParameterNames.isEmpty()) {
			Notification.show(Messages.message("common.error"),
					Messages.message("parametrization.tags.delete.errorUsedByParameters", StringUtils.join(usedParameterNames, ", ")),
					Notification.Type.ERROR_MESSAGE);
			throw new CategoryIsUsedException();
		}
	}

	private void checkIfCategoryIsUsedByFunctions() throws CategoryIsUsedException {
		List<FunctionDto> functionsLinkedTo = presenter.getFunctionsLinkedTo(getBean().getId());
		final List<String> usedFunctionsNames = Lists.transform(functionsLinkedTo, FunctionDto::getCode);

		if (!usedFunctionsNames.isEmpty()) {
			Notification.show(Messages.message("common.error"),
					Messages.message("parametrization.tags.delete.errorUsedByFunctions", StringUtils.join(usedFunctionsNames, ", ")),
					Notification.Type.ERROR_MESSAGE);
			throw new CategoryIsUsedException();
		}
	}

	/**
	 * True only when the typed name belongs to a category with a different id. For example,
	 * editing id 5 named "A" when getByName("A") returns id 5 gives false, and typing "B" held by
	 * id 7 gives true. For a bean with a null id, equals returns false, so any match counts as a
	 * clash.
	 */
	private boolean categoryWithGivenNameExists() {
		final CategoryDto existing = presenter.getByName(nameField.getValue());
		return existing != null && !existing.getId().equals(getBean().getId());
	}

	public void setEditable(boolean editable) {
		// Must be assigned before setFormEditable runs, because that method reads the flag through
		// isEditable.
		this.editable = editable;

		for (Button b : readOnlyModeButtons) {
			b.setVisible(!editable);
		}

		for (Button b : buttonsEditModeOnly) {
			b.setVisible(editable);
		}

		setFormEditable();
		if (editable) {
			nameField.focus();
		}
	}

	private void setFormEditable() {
		// Markers are hidden again on every mode switch, so errors left by a failed save vanish
		// after cancel or a successful save.
		BinderUtils.setValidationVisible(false, binder);

		nameField.setReadOnly(!isEditable());
		descriptionField.setReadOnly(!isEditable());
		securityField.setReadOnly(!isEditable());
	}

	public boolean isEditable() {
		return editable;
	}

}
