/*
 * Adds an include checkbox, checked by default, under the profile element and emits its state as a
 * ContextExportConfiguration.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContextExportConfiguration;
import pl.dormezo.mpp.ui.Messages;

public class ProfileElementComponent extends CheckBoxedElementComponent {

	ProfileElementComponent(CheckBox parentCheckBox) {
		super(Messages.message("snapshot.element.context.include.label"), true, parentCheckBox);
		setToolTip(Messages.message("snapshot.element.context.include.tooltip"));
		// Identity provider: the sub checkbox mirrors the parent, so unchecking the parent
		// unchecks it and checking the parent again checks it again.
		setSubValueProviderOnMainChange(newMainValue -> newMainValue);
	}

	@Override
	public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
		return ImmutableList.of(new ContextExportConfiguration(isSubChecked()));
	}
}
