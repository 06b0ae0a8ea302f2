/*
 * Vaadin panel listing configuration parameters in either a read-only mode or an edit mode. Every
 * mode switch discards the current ConfigParamsTable and builds a fresh one from the presenter,
 * resets the unsaved-changes flag and shows the buttons for that mode. In edit mode Save stays
 * disabled until the table reports its first change, and Cancel asks for confirmation only after
 * such a change. A successful save returns the view to read-only.
 */
package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

class ConfigParamsListView extends AbstractOldPanelView {

	private static final long serialVersionUID = -3673589082948794595L;

	private final transient ConfigParamsPresenter presenter;
	/**
	 * Replaced on every mode switch by updateMode. It is null only until the first
	 * switchToReadOnly in initView.
	 */
	private ConfigParamsTable table;

	private final VerticalLayout rootLayout = new VerticalLayout();

	private Button refreshButton;
	private Button saveButton;
	private Button addButton;
	private Button editButton;
	private Button cancelButton;
	/**
	 * Set by the table's first-change callback and cleared whenever a new table is built. It
	 * decides whether Cancel needs a confirmation.
	 */
	private boolean changesWereAlreadyMade;

	private boolean editMode;

	ConfigParamsListView(ConfigParamsPresenter presenter) {
		super(Messages.message("treeMenu.settings.config-params"));
		this.presenter = presenter;
		initView();
	}

	private void initView() {
		setSizeFull();
		rootLayout.setMargin(true);
		rootLayout.setSizeFull();
		addComponent(rootLayout);
		// Buttons are created before any table exists. Their listeners read the table field only
		// when clicked, so the following switchToReadOnly can build the table afterwards.
		createButtons();
		switchToReadOnly();
	}

	private void createButtons() {
		refreshButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.refresh"))
				.withDefaultWidth()
				.withClickListener((Button.ClickListener & Serializable) clickEvent -> table.refresh())
				.withIcon(VaadinIcons.REFRESH)
				.build();

		saveButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.save"))
				.withClickListener((Button.ClickListener & Serializable) clickEvent -> table.save())
				.withDefaultWidth()
				.withIcon(FontAwesome.SAVE)
				.requireRight(SystemRights.CONF_PARAMS_W)
				.build();

		addButton = UIToolKit.newButton()
				.withDefaultWidth()
				.withCaption(Messages.message("common.new"))
				.requireRight(SystemRights.CONF_PARAMS_W)
				.withClickListener((Button.ClickListener & Serializable) clickEvent -> table.newParam())
				.withIcon(VaadinIcons.PLUS)
				.build();

		editButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.edit"))
				.requireRight(SystemRights.CONF_PARAMS_W)
				.withDefaultWidth()
				.withIcon(VaadinIcons.PENCIL)
				.withClickListener((Button.ClickListener & Serializable) event -> switchToEditable())
				.build();

		cancelButton = UIToolKit.newButton()
				.withCaption(Messages.message("common.cancel"))
				.withToolTip(Messages.message("common.cancel.tooltip"))
				.withDefaultWidth()
				.withIcon(VaadinIcons.ROTATE_LEFT)
				.withClickListener((Button.ClickListener & Serializable) event -> checkChangesAndSwitchToReadOnly())
				.build();

		addButton(refreshButton);
		addButton(editButton);
		addButton(addButton);
		addButton(saveButton);
		addButton(cancelButton);
		buildButtons();
		// editMode is still false here, so only Refresh and Edit become visible.
		switchButtons();
	}

	private void checkChangesAndSwitchToReadOnly() {
		// With no change made, there is nothing to lose, so the view switches back without asking.
		if (changesWereAlreadyMade) {
			DialogBox.openConfirm(
					Messages.message("common.confirm"),
					Messages.message("common.cancelConfirmation"),
					(DialogBox.MessageBoxResultHandler) result -> {
						// Declining leaves the editable table and its pending changes in place.
						if (result) {
							switchToReadOnly();
						}
					}
			);
		} else {
			switchToReadOnly();
		}
	}

	private void switchButtons() {
		refreshButton.setVisible(!editMode);
		editButton.setVisible(!editMode);
		addButton.setVisible(editMode);
		saveButton.setVisible(editMode);
		cancelButton.setVisible(editMode);
	}

	private void switchToReadOnly() {
		editMode = false;
		updateMode();
		table.initReadOnly();
	}

	private void switchToEditable() {
		// Checked here as well as through the Edit button's required right. Without CONF_PARAMS_W
		// the switch ends in an IllegalStateException before editMode changes.
		if (!presenter.isEditingAllowed()) {
			throw new IllegalStateException("system right " + SystemRights.CONF_PARAMS_W + " required for editing");
		}

		editMode = true;
		updateMode();

		// The fresh editable table has no edits yet, so saving stays off until afterFirstChange
		// enables it.
		saveButton.setEnabled(false);

		Runnable afterFirstChange = () -> {
			this.saveButton.setEnabled(true);
			this.changesWereAlreadyMade = true;
		};

		// After a successful save, the view rebuilds a read-only table through switchToReadOnly.
		Runnable afterSaveSuccess = () -> switchToReadOnly();
		table.initEditable(afterFirstChange, afterSaveSuccess);
	}

	private void updateMode() {
		// On the first call, from initView, no table exists yet, so there is nothing to remove.
		if (table != null) {
			rootLayout.removeComponent(table);
		}
		table = new ConfigParamsTable(presenter);
		rootLayout.addComponent(table);
		// The table is the layout's only child, so the expand ratio gives it all the space.
		rootLayout.setExpandRatio(table, 100f);
		// A new table starts without edits. switchToEditable re-arms the flag through
		// afterFirstChange.
		changesWereAlreadyMade = false;
		switchButtons();
	}
}
