/*
 * Common base joining a Vaadin custom component with the configuration-item contract.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.ui.CustomComponent;

abstract class AbstractConfigCustomComponent extends CustomComponent implements ConfigurableComponent {
}
