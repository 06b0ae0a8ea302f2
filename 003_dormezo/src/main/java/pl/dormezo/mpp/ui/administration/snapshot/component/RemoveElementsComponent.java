/*
 * Adds a remove-elements checkbox, unchecked by default, and emits its state as a
 * CanDeleteElementsConfigurationItem.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.ui.CheckBox;

import java.util.List;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.ui.Messages;

final class RemoveElementsComponent extends CheckBoxedElementComponent {

	RemoveElementsComponent(CheckBox parentCheckbox) {
		super(Messages.message("snapshot.element.export.removeElementsNotInSnapshot.label"), false, parentCheckbox);
		// No value provider is set, so toggling the parent only disables and re-enables this
		// checkbox and keeps whatever value the user chose.
		setToolTip(Messages.message("snapshot.element.export.removeElementsNotInSnapshot.tooltip"));
	}

	@Override
	public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
		return ImmutableList.of(new CanDeleteElementsConfigurationItem(isSubChecked()));
	}
}
