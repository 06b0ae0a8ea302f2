/*
 * Assembles the configuration UI for one snapshot element: a root checkbox component plus zero or
 * more sub-components, each chosen by an independent check. Every sub-component is wired to that
 * root checkbox, so it is disabled, or reset, together with it.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.ui.CheckBox;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;

public class ConfigurationComponentFactory {

	/**
	 * Creates component that will be placed in configuration panel, related to one {@link pl.dormezo.mpp.snapshot.SnapshotElement}
	 *
	 * @param element item for which component will be created
	 * @return UI component to configure only one item {@link pl.dormezo.mpp.snapshot.SnapshotElement}
	 */
	public ElementConfigurationComponent createComponentWithProperOrder(SnapshotElement element) {
		// CONTEXT has no configuration component and is rejected with IllegalArgumentException.
		if (SnapshotElement.CONTEXT == element) {
			throw new IllegalArgumentException("Configuration component for " + element + " is not available");
		}
		ElementConfigurationComponent rootComponent = new ElementConfigurationComponent(element);
		// Every sub-component below receives this same checkbox, so unchecking the root disables
		// all of them.
		CheckBox rootElementCheckbox = rootComponent.getCheckBox();

		// The checks are not exclusive, so one element can get several sub-components. Their order
		// here fixes both the on-screen order and the order of the combined configuration items.
		if (element == SnapshotElement.PROFILE) {
			rootComponent.addConfiguration(new ProfileElementComponent(rootElementCheckbox));
		}

		if (StartWithCodeFilter.appliesTo(element)) {
			MultipleNameFiltersElementsComponent multipleNameFiltersElementsComponent = new MultipleNameFiltersElementsComponent(rootElementCheckbox);
			rootComponent.addConfiguration(multipleNameFiltersElementsComponent);
		}

		if (FromSessionFilter.appliesTo(element)) {
			SessionElementComponent sessionElementComponent = new SessionElementComponent(rootElementCheckbox);
			rootComponent.addConfiguration(sessionElementComponent);
		}


		if (CanDeleteElementsConfigurationItem.appliesTo(element)) {
			RemoveElementsComponent removeElementsComponent = new RemoveElementsComponent(rootElementCheckbox);
			rootComponent.addConfiguration(removeElementsComponent);
		}
		return rootComponent;
	}

}
