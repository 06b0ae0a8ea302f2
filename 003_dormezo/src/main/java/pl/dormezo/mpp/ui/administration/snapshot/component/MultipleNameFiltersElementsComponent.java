/*
 * Lets the user build a list of code filters for one element. Text typed into the field is added
 * by the plus button as a removable row, and the set of entered names becomes a single
 * StartWithCodeFilter item. The set and the visible rows are kept in step, and the heading label
 * is shown only while at least one name is listed. The whole panel is disabled while the parent
 * element checkbox is unchecked.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.data.HasValue;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

class MultipleNameFiltersElementsComponent extends AbstractConfigCustomComponent {
	private static final String EMPTY = "";
	/**
	 * Vaadin's two-flag MarginInfo: no top or bottom margin, with left and right margins on.
	 */
	private static final MarginInfo MARGIN_HORIZONTAL = new MarginInfo(false, true);
	private final Layout rootLayout;
	private TextField codeFilter;
	private VerticalLayout includingElementsLayout;
	private Label includingLabel;
	/**
	 * Insertion-ordered and case-sensitive; it holds exactly the names currently shown as rows.
	 */
	private transient Set<String> codesFilters = new LinkedHashSet<>();

	MultipleNameFiltersElementsComponent(CheckBox parentCheckbox) {
		rootLayout = new VerticalLayout();
		((VerticalLayout) rootLayout).setMargin(MARGIN_HORIZONTAL);
		this.codeFilter = new TextField();

		Label leadingSpace = new Label(Messages.message("snapshot.element.export.byName.label"));
		HorizontalLayout filtersGroup = new HorizontalLayout();
		filtersGroup.setMargin(false);
		filtersGroup.addComponents(leadingSpace, codeFilter);

		Button plusButton = createPlusButton();

		HorizontalLayout grouped = new HorizontalLayout(filtersGroup, plusButton);
		grouped.setComponentAlignment(plusButton, Alignment.BOTTOM_CENTER);

		grouped.setSpacing(false);
		rootLayout.addComponent(grouped);

		this.includingLabel = buildIncludingLabel();
		this.includingElementsLayout = new VerticalLayout();
		this.includingElementsLayout.setSpacing(false);
		this.includingElementsLayout.setMargin(false);

		rootLayout.addComponents(includingLabel, includingElementsLayout);

		// Disabling the root layout disables the field, the plus button and every remove button
		// together.
		parentCheckbox.addValueChangeListener((HasValue.ValueChangeListener<Boolean> & Serializable) event -> rootLayout.setEnabled(event.getValue()));

		setCompositionRoot(rootLayout);
	}

	private Label buildIncludingLabel() {
		Label inclLabel = new Label(Messages.message("snapshot.element.export.startsWith.label"));
		inclLabel.setVisible(false);
		return inclLabel;
	}

	private Button createPlusButton() {
		Button plusElement = RedesignedComponentsFactory.mppButton(EMPTY);
		plusElement.setIcon(VaadinIcons.PLUS);
		plusElement.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			// Only null or empty text is skipped; whitespace-only text is accepted as a name.
			if (!StringUtils.isEmpty(codeFilter.getValue())) {
				String elementName = codeFilter.getValue();
				// The field is cleared only on success. For example, entering AB twice leaves the
				// second AB typed in the field and adds no row.
				if (addIncludingElement(elementName)) {
					codeFilter.setValue(EMPTY);
				}
			}
		});
		return plusElement;
	}

	private boolean addIncludingElement(String elementName) {
		// Checking against the set keeps the rows unique; a duplicate returns false without
		// touching the UI.
		if (codesFilters.contains(elementName)) {
			return false;
		}
		codesFilters.add(elementName);
		AbstractOrderedLayout elementLayout = new HorizontalLayout();
		elementLayout.setSpacing(false);
		elementLayout.setMargin(MARGIN_HORIZONTAL);
		elementLayout.setStyleName("includingLevel");

		Label elementlLabel = new Label(elementName);
		elementlLabel.setStyleName("includingLevelName");
		Button removeButton = createRemoveIncludingElementButton(elementLayout, elementName);

		elementLayout.addComponents(elementlLabel, removeButton);
		elementLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);

		includingElementsLayout.addComponent(elementLayout);
		this.includingLabel.setVisible(true);
		return true;
	}

	private Button createRemoveIncludingElementButton(Component removingElement, String elemName) {
		Button b = RedesignedComponentsFactory.linkButton();
		b.setIcon(VaadinIcons.CLOSE_SMALL);
		b.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			// Each button captures its own row component and name, so a click removes exactly that
			// row and that set entry.
			this.includingElementsLayout.removeComponent(removingElement);
			this.codesFilters.remove(elemName);
			if (codesFilters.isEmpty()) {
				this.includingLabel.setVisible(false);
			}
		});
		return b;
	}


	@Override
	public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
		return ImmutableList.of(getConfigurationItem());
	}

	private ConfigurationItem<SnapshotElement> getConfigurationItem() {
		// The raw cast lets the filter, built from this component's current set of names, fit the
		// element-typed item list.
		return (ConfigurationItem) new StartWithCodeFilter(this.codesFilters);
	}
}
