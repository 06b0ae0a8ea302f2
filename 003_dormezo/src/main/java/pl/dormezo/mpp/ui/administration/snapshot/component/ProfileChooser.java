/*
 * Shows a two-column multi-select of the given profile codes, eight rows tall, with the current
 * profile preselected, and reports which codes were chosen.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.Sets;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;

public class ProfileChooser extends CustomComponent {

	/**
	 * Assigned in initLayout, which the constructor runs, so getSelectedProfiles can rely on it
	 * being set.
	 */
	private TwinColSelect<String> allProfilesComponent;

	public ProfileChooser(List<String> possibleProfilesToChooseFrom, String currentProfileCode) {
		initLayout(possibleProfilesToChooseFrom, currentProfileCode);
	}

	private void initLayout(List<String> possibleProfilesToChooseFrom, String currentProfileCode) {
		VerticalLayout layout = new VerticalLayout();
		layout.addStyleName("choose-profile");

		Label label = new Label(Messages.message("profileFilter.profile.label"));
		label.setWidth(170, Sizeable.Unit.PIXELS);
		layout.addComponent(label);

		allProfilesComponent = new TwinColSelect<>();
		allProfilesComponent.setRows(8);
		allProfilesComponent.setItems(possibleProfilesToChooseFrom);
		// Preselection is skipped for a null, empty or whitespace-only code, which leaves nothing
		// selected.
		if (StringUtils.isNotBlank(currentProfileCode)) {
			allProfilesComponent.setValue(Sets.newHashSet(currentProfileCode));
		}
		layout.addComponent(allProfilesComponent);

		setCompositionRoot(layout);
	}

	public Set<String> getSelectedProfiles() {
		// Returns the codes currently in the selected column; the set is empty if the user picked
		// none.
		return allProfilesComponent.getSelectedItems();
	}
}
