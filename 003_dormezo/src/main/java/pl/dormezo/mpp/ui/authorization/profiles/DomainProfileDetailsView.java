/*
 * Read-only details page for one domain profile, showing its code and description with Edit and
 * Remove buttons. Button clicks go to the presenter: Edit passes the bound bean to the editor, and
 * Remove asks for confirmation before calling presenter.remove.
 */
package pl.dormezo.mpp.ui.authorization.profiles;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;
import static pl.dormezo.mpp.ui.DialogBox.openConfirm;
import static pl.dormezo.mpp.ui.Messages.message;
import static pl.dormezo.mpp.ui.UIToolKit.newButton;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.v7.data.util.BeanItem;

import java.io.Serializable;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.ui.Messages;

public class DomainProfileDetailsView extends AbstractDomainProfileView {
	private static final long serialVersionUID = -3519853733579428207L;
	private transient DomainProfileDetailsPresenter presenter;

	DomainProfileDetailsView(DomainProfileDetailsPresenter presenter, BeanItem<DomainProfileDto> bean) {
		super(bean);
		// Set before initComponents, whose button listeners call the presenter.
		this.presenter = presenter;

		initComponents();
	}

	@Override
	protected void initComponents() {
		// The parent creates mainLayout and the buttons; details are then added to mainLayout, and
		// mainLayout is added to the panel.
		super.initComponents();
		initProfileDetails();
		addComponent(mainLayout);
	}

	private void initProfileDetails() {
		// Two columns for caption and value, and one row per shown property.
		GridLayout profileFields = new GridLayout(2, 2);
		profileFields.setSpacing(true);

		addInfoValue(profileFields, Messages.message("settings.profiles.properties.code"), getBean().getCode());
		addInfoValue(profileFields, Messages.message("settings.profiles.properties.description"), getBean().getDescription());

		// Fixed height, 75px in total.
		profileFields.setHeight(3 * 25 + "px");
		mainLayout.addComponent(profileFields);
		mainLayout.setComponentAlignment(profileFields, Alignment.TOP_LEFT);
		mainLayout.setExpandRatio(profileFields, 1);
	}

	@Override
	protected void createButtons() {
		addEditButton();
		addRemoveButton();
		buildButtons();
	}

	private void addEditButton() {
		Button editButton = newButton()
				.withCaption(Messages.message("common.edit"))
				.withToolTip(Messages.message("settings.profiles.tooltips.edit"))
				.withWidth("100px")
				.withIcon(VaadinIcons.PENCIL)
				.withClickListener((Button.ClickListener & Serializable) event -> presenter.editProfile(binder.getItemDataSource().getBean()))
				.build();
		addButton(editButton);
	}

	private void addRemoveButton() {
		Button removeButton = newButton()
				.withDefaultWidth()
				.withCaption(Messages.message("common.remove"))
				.withToolTip(Messages.message("settings.profiles.tooltips.delete"))
				.withIcon(VaadinIcons.CLOSE)
				.withClickListener((Button.ClickListener & Serializable) event -> showDeleteConfirmDialog())
				.build();
		// A profile that is in use cannot be removed from here.
		removeButton.setEnabled(!getBean().isUsed());
		addButton(removeButton);
	}

	private void showDeleteConfirmDialog() {
		// The code is HTML-escaped so it shows as text inside the formatted confirmation message.
		String confirmMessage = message("settings.profiles.deletePopup.message", escapeHtml4(getBean().getCode()));
		String windowTitle = message("settings.profiles.deletePopup.title");

		openConfirm(windowTitle, confirmMessage, result -> {
			if (result) {
				presenter.remove();
			}
		});
	}

	private void addInfoValue(GridLayout layout, String caption, String value) {
		Label captionLabel = new Label(caption);
		Label valueLabel = new Label(value);
		valueLabel.addStyleName("boldLabel");

		// Undefined width lets the caption shrink to its text, so right alignment puts it next to
		// its value.
		captionLabel.setSizeUndefined();
		layout.addComponents(captionLabel, valueLabel);
		layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
		layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
	}

}
