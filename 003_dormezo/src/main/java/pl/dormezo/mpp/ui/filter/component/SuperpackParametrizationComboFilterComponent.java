/*
 * Lets a user build an include list and an exclude list of element names picked from a combo box,
 * showing each chosen name as a removable tag. The plus and minus buttons add the combo's current
 * value, as its toString, to the including or excluding set. Each tag's close button removes its
 * name, and updateFilter replaces both sets at once. Every path that changes a set ends in
 * fireFilterEvent, which hands the live internal sets, not copies, to the single listener. The
 * "contains" and "contains not" captions are shown only while their set holds at least one name.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class SuperpackParametrizationComboFilterComponent<T> extends CustomComponent {

	private HorizontalLayout rootLayout;
	private ComboBox<T> elementsCombo;
	private Label includingLabel = new Label(
			Messages.message("parametrization.parameters.filters.contains"));
	private Label excludingLabel = new Label(
			Messages.message("parametrization.parameters.filters.containsNot"));
	private CssLayout includingElementsLayout = new CssLayout();
	private CssLayout excludingElementsLayout = new CssLayout();

	/**
	 * Names currently shown as including tags. The set stays in step with includingElementsLayout
	 * because a tag is built only when add returns true, and the tag and its name are removed
	 * together.
	 */
	private Set<String> includingElements;
	private Set<String> excludingElements;

	/**
	 * Transient, so the listener is not kept when the component is serialized. Only one listener
	 * is held, and setFilterListener replaces it.
	 */
	private transient FilterChangedListener filterListener;

	public SuperpackParametrizationComboFilterComponent(Collection<T> elements) {
		super();
		// init runs before the two sets exist. That works only because init builds widgets and
		// adds no names; adding a tag from init would hit null sets.
		init(elements);
		includingElements = new HashSet<>();
		excludingElements = new HashSet<>();

	}

	private void init(Collection<T> elements) {
		rootLayout = new HorizontalLayout();
		setStyleName("parameterFilter");

		// Both captions start hidden. Adding a tag shows its caption, and removing the last tag of
		// a set hides it again.
		includingLabel.setVisible(false);
		includingLabel.setWidth(90, Sizeable.Unit.PIXELS);
		excludingLabel.setVisible(false);
		excludingLabel.setWidth(90, Sizeable.Unit.PIXELS);

		elementsCombo = new ComboBox<>();
		elementsCombo.setWidth(200, Sizeable.Unit.PIXELS);
		// The combo holds values of type T, but tags and the filter sets store each value's
		// toString, so the sets hold strings.
		elementsCombo.setItems(elements);
		rootLayout.addComponent(elementsCombo);
		// The order of the addComponent calls fixes the row order: combo, plus button, minus
		// button, then the column of tags.
		addPlusElementButton();
		addMinusElementButton();

		VerticalLayout rightLayout = new VerticalLayout();
		HorizontalLayout incLayout = new HorizontalLayout();
		incLayout.addComponents(includingLabel, includingElementsLayout);

		HorizontalLayout excLayout = new HorizontalLayout();
		excLayout.addComponents(excludingLabel, excludingElementsLayout);

		rightLayout.addComponents(incLayout, excLayout);
		rootLayout.addComponent(rightLayout);
		setCompositionRoot(rootLayout);
	}

	/**
	 * Set filter
	 *
	 * @param includingElements Including values
	 * @param excludingElements Excluding values
	 */
	public void updateFilter(Set<String> includingElements, Set<String> excludingElements) {
		// Both captions are hidden first, and each name added below shows its caption again. So
		// with two empty inputs, both captions stay hidden.
		this.includingLabel.setVisible(false);
		this.excludingLabel.setVisible(false);
		// Copied first, so passing this component's own sets keeps their names.
		Set<String> included = new LinkedHashSet<>(includingElements);
		Set<String> excluded = new LinkedHashSet<>(excludingElements);

		// The set and its layout are cleared together so that no tag outlives its name. The copies
		// made above keep the caller's iteration order, and tags are rebuilt in that order.
		this.includingElements.clear();
		this.includingElementsLayout.removeAllComponents();

		this.excludingElements.clear();
		this.excludingElementsLayout.removeAllComponents();

		for (String elementName : included) {
			addIncludingElement(elementName);
		}

		for (String elementName : excluded) {
			addExcludingElement(elementName);
		}

		// The combo selection is cleared, matching the state after a plus or minus click.
		elementsCombo.setValue(null);

		// The event fires even when the new sets equal the old ones.
		fireFilterEvent();
	}

	/**
	 * Returns false and leaves the UI untouched when the name is already included, so callers skip
	 * clearing the combo and firing the event. Example: pick "x" and press plus, and a tag
	 * appears; pick "x" again and press plus, and the combo keeps "x" with no event.
	 */
	private boolean addIncludingElement(String elementName) {
		if (!includingElements.add(elementName)) {
			return false;
		}

		HorizontalLayout elementLayout = new HorizontalLayout();
		elementLayout.setStyleName("includingLevel");
		Label elementlLabel = new Label(elementName);
		elementlLabel.setStyleName("includingLevelName");
		Button removeButton = createRemoveIncludingElementlButton(elementLayout, elementName);
		elementLayout.addComponents(elementlLabel, removeButton);
		elementLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);
		includingElementsLayout.addComponent(elementLayout);

		includingLabel.setVisible(true);

		return true;
	}

	/**
	 * Mirrors addIncludingElement for the excluding set, its layout and its own style names. It
	 * gives the same false result for a name that is already excluded.
	 */
	private boolean addExcludingElement(String elementName) {
		if (!excludingElements.add(elementName)) {
			return false;
		}

		HorizontalLayout elementLayout = new HorizontalLayout();
		elementLayout.setStyleName("excludingLevel");
		Label elementLabel = new Label(elementName);
		elementLabel.setStyleName("excludingLevelName");
		Button removeButton = createRemoveExcludingElementlButton(elementLayout, elementName);
		elementLayout.addComponents(elementLabel, removeButton);
		elementLayout.setComponentAlignment(elementLabel, Alignment.MIDDLE_LEFT);
		excludingElementsLayout.addComponent(elementLayout);

		excludingLabel.setVisible(true);

		return true;
	}

	private void addPlusElementButton() {
		Button plusElement = RedesignedComponentsFactory.mppButton("");
		plusElement.setIcon(VaadinIcons.PLUS);
		// The lambda is cast to an intersection with Serializable so that the listener object can
		// be serialized along with the component.
		plusElement.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			// The value is null when nothing is selected, and then the click does nothing.
			if (elementsCombo.getValue() != null) {
				String elementName = elementsCombo.getValue().toString();
				if (!addIncludingElement(elementName)) {
					return;
				}

				elementsCombo.setValue(null);

				fireFilterEvent();
			}
		});
		rootLayout.addComponent(plusElement);
	}

	private void addMinusElementButton() {
		Button minusElement = RedesignedComponentsFactory.mppButton("");
		minusElement.setIcon(VaadinIcons.MINUS);
		minusElement.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			if (elementsCombo.getValue() != null) {
				String elementName = elementsCombo.getValue().toString();
				if (!addExcludingElement(elementName)) {
					return;
				}

				elementsCombo.setValue(null);

				fireFilterEvent();
			}
		});
		rootLayout.addComponent(minusElement);
	}

	/**
	 * The handler captures this tag's layout and its name, so a click removes exactly that tag and
	 * name. It hides the caption once the set is empty, then fires the event.
	 */
	private Button createRemoveIncludingElementlButton(Component removingElement, String elemName) {
		Button b = RedesignedComponentsFactory.linkButton();
		b.setIcon(VaadinIcons.CLOSE_SMALL);
		b.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			includingElementsLayout.removeComponent(removingElement);
			includingElements.remove(elemName);

			if (includingElements.size() == 0) {
				includingLabel.setVisible(false);
			}

			fireFilterEvent();
		});
		return b;
	}

	/**
	 * Same removal logic as the including variant, but it builds a plain Button with the theme's
	 * cross icon and the iconButton style.
	 */
	private Button createRemoveExcludingElementlButton(Component removingElement, String elemName) {
		Button b = new Button();
		b.setIcon(UITheme.ICON_CROSS);
		b.addStyleName("iconButton");
		b.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
			excludingElementsLayout.removeComponent(removingElement);
			excludingElements.remove(elemName);

			if (excludingElements.size() == 0) {
				excludingLabel.setVisible(false);
			}

			fireFilterEvent();
		});
		return b;
	}

	public void setFilterListener(FilterChangedListener filterListener) {
		this.filterListener = filterListener;
	}

	/**
	 * Does nothing until setFilterListener has been called.
	 */
	private void fireFilterEvent() {
		if (filterListener != null) {
			filterListener.filterChanged(includingElements, excludingElements);
		}
	}

	/**
	 * Receives the component's own sets. Changing them changes the component's state without
	 * touching its tags.
	 */
	public interface FilterChangedListener {

		void filterChanged(Set<String> includingElements, Set<String> excludingElements);
	}

	/**
	 * Returns the live internal set, not a copy.
	 */
	public Set<String> getIncludingElements() {
		return includingElements;
	}

	public Set<String> getExcludingElements() {
		return excludingElements;
	}
}
