/*
 * Builds an indented sub checkbox that follows a parent checkbox. A listener registered on the
 * parent disables the sub checkbox whenever the parent is unchecked. If a value provider has been
 * set, the listener also overwrites the sub value from the parent's new value. Subclasses read the
 * resulting state through isSubChecked to build their configuration items.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.function.Predicate;

abstract class CheckBoxedElementComponent extends AbstractConfigCustomComponent {

	private CheckBox subCheckBox;
	/**
	 * Optional; when null, parent changes leave the sub value untouched and only toggle
	 * enablement.
	 */
	private transient Predicate<Boolean> getCheckedIfMainChanged;

	CheckBoxedElementComponent(String subCheckBoxCaption, boolean subChecked, CheckBox parentCheckbox) {
		subCheckBox = new CheckBox(subCheckBoxCaption, subChecked);
		subCheckBox.setStyleName("snapshot-export-element-sub-checkbox");

		parentCheckbox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event -> {
			// The provider is read at event time, so setting it after construction still takes
			// effect.
			if (getCheckedIfMainChanged != null) {
				subCheckBox.setValue(getCheckedIfMainChanged.test(event.getValue()));
			}
			subCheckBox.setEnabled(event.getValue());
		});

		Label leadingSpace = new Label("    ");
		leadingSpace.setContentMode(ContentMode.HTML);
		HorizontalLayout subCheckBoxLayout = new HorizontalLayout();
		subCheckBoxLayout.setMargin(false);
		subCheckBoxLayout.addComponents(new Component[]{leadingSpace, subCheckBox});
		setCompositionRoot(subCheckBoxLayout);
	}

	void setSubValueProviderOnMainChange(Predicate<Boolean> subValueOnNewMainValue) {
		this.getCheckedIfMainChanged = subValueOnNewMainValue;
	}

	void setToolTip(String toolTip) {
		this.subCheckBox.setDescription(toolTip);
	}

	boolean isSubChecked() {
		return this.subCheckBox.getValue();
	}

}
