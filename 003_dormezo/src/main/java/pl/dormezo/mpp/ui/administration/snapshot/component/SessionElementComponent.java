/*
 * Adds a from-session checkbox, unchecked by default, and emits its state as a FromSessionFilter
 * item.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.ui.Messages;

public class SessionElementComponent extends CheckBoxedElementComponent {


	SessionElementComponent(CheckBox parentCheckBox) {
		super(Messages.message("snapshot.element.export.fromSession.label"), false, parentCheckBox);
		// Without a value provider, the user's choice survives the parent being unchecked and
		// checked again; only enablement follows the parent.
		setToolTip(Messages.message("snapshot.element.export.fromSession.tooltip"));
	}

	@Override
	public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
		return ImmutableList.of(new FromSessionFilter(isSubChecked()));
	}

}
