/*
 * Wraps one snapshot element as a checkbox, checked by default, stacked above any attached
 * sub-components. It also gathers their configuration items into one list.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.ui.Messages;

public final class ElementConfigurationComponent extends CustomComponent {

	private final VerticalLayout rootLayout = new VerticalLayout();
	private final CheckBox checkBox;

	/**
	 * Kept alongside the layout so configuration items can be collected in the order the
	 * components were added.
	 */
	private final transient List<AbstractConfigCustomComponent> extraConfigComponents = new ArrayList<>();

	ElementConfigurationComponent(SnapshotElement element) {
		checkBox = createCheckBox(element);
		rootLayout.addComponent(checkBox);
		setCompositionRoot(rootLayout);
	}

	void addConfiguration(AbstractConfigCustomComponent configurationComponent) {
		this.extraConfigComponents.add(configurationComponent);
		this.rootLayout.addComponent(configurationComponent);
	}

	private CheckBox createCheckBox(SnapshotElement element) {
		// The caption key is built from the lower-cased element name, e.g. PROFILE gives
		// snapshot.element.profile.
		CheckBox elementCheckBox = new CheckBox(Messages.message("snapshot.element." + element.toString().toLowerCase()));
		// The element is stored as the checkbox's data, so code holding only the checkbox can
		// recover which element it belongs to.
		elementCheckBox.setData(element);
		elementCheckBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
		elementCheckBox.setValue(true);
		return elementCheckBox;
	}

	public boolean isChecked() {
		return checkBox.getValue();
	}

	public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
		// Flattens each sub-component's list in insertion order. The root checkbox state is not
		// consulted, so items are returned even when isChecked is false.
		return extraConfigComponents.stream().map(ConfigurableComponent::getConfigurationItems).flatMap(Collection::stream).collect(Collectors.toList());
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

}
