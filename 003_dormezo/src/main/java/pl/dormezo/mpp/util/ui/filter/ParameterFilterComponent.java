/*
 * Lets the user build an include list and an exclude list of element names picked from a combo box
 * over a bean container. The plus button adds the selected name to the include list and the minus
 * button to the exclude list. Each name becomes a chip with its own remove button in the matching
 * CssLayout, and each set mirrors its chips. Adding, removing or replacing both lists through
 * updateFilter notifies the single registered listener with both held sets.
 */
package pl.dormezo.mpp.util.ui.filter;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class ParameterFilterComponent extends HorizontalLayout {


    private static final long serialVersionUID = 4798065686973381007L;

    private ComboBox elementsCombo;
    private Label includingLabel = new Label(Messages.message("parametrization.parameters.filters.contains"));
    private Label excludingLabel = new Label(Messages.message("parametrization.parameters.filters.containsNot"));
    private CssLayout includingElementsLayout = new CssLayout();
    private CssLayout excludingElementsLayout = new CssLayout();
    private Set<String> includingElements;
    private Set<String> excludingElements;
    private transient FilterChangedListener filterListener;

    public ParameterFilterComponent(BeanItemContainer<?> container) {
        // The sets are created after init, which only builds components and never reads them.
        init(container);
        includingElements = new HashSet<>();
        excludingElements = new HashSet<>();
    }

    private void init(BeanItemContainer<?> container) {
        setStyleName("parameterFilter");
        // Both caption labels start hidden; the add methods show a label once its list holds a
        // name.
        includingLabel.setVisible(false);
        excludingLabel.setVisible(false);
        // The equal 90 px width makes the include and exclude chips start at the same horizontal
        // position.
        includingLabel.setWidth(90, Sizeable.Unit.PIXELS);
        excludingLabel.setWidth(90, Sizeable.Unit.PIXELS);
        elementsCombo = new ComboBox();
        elementsCombo.setWidth(200, Sizeable.Unit.PIXELS);
        elementsCombo.setContainerDataSource(container);
        // CONTAINS matches typed text anywhere in an item's caption, not only at its start.
        elementsCombo.setFilteringMode(FilteringMode.CONTAINS);
        addComponent(elementsCombo);
        addPlusElementButton();
        addMinusElementButton();
        VerticalLayout rightLayout = new VerticalLayout();
        HorizontalLayout incLayout = new HorizontalLayout();
        incLayout.setSpacing(true);
        incLayout.addComponents(includingLabel, includingElementsLayout);
        HorizontalLayout excLayout = new HorizontalLayout();
        excLayout.addComponents(excludingLabel, excludingElementsLayout);
        excLayout.setSpacing(true);
        rightLayout.addComponents(incLayout, excLayout);
        addComponent(rightLayout);
    }

    /**
     * Rebuilds both lists from the given sets: the labels are hidden, the held sets and chips are
     * cleared, and each name is re-added through the add methods, which show a label again when a
     * name lands. A name given in both sets appears in both lists, because each list checks only
     * its own set. The combo is then cleared and the listener is notified once, even when nothing
     * changed.
     */
    public void updateFilter(Set<String> includingElements, Set<String> excludingElements) {
        includingLabel.setVisible(false);
        excludingLabel.setVisible(false);
        // The arguments are copied first, so the sets from getIncludingElements or
        // getExcludingElements keep their names when the held sets are cleared.
        Set<String> included = new LinkedHashSet<>(includingElements);
        Set<String> excluded = new LinkedHashSet<>(excludingElements);
        this.includingElements.clear();
        includingElementsLayout.removeAllComponents();
        this.excludingElements.clear();
        excludingElementsLayout.removeAllComponents();
        for (String elementName : included) {
            addIncludingElement(elementName);
        }
        for (String elementName : excluded) {
            addExcludingElement(elementName);
        }
        elementsCombo.setValue(null);
        fireFilterEvent();
    }

    /**
     * Returns false without touching the layout when the name is already included, so each name
     * has at most one chip; the plus button relies on this to skip the combo reset and the event.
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
        // Setting the label visible on each add shows it again after updateFilter has hidden it.
        includingLabel.setVisible(true);
        return true;
    }

    /**
     * Same steps as addIncludingElement, for the exclude list and with excluding style names.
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
        plusElement.setIcon(FontAwesome.PLUS);
        plusElement.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -3049023269726595210L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // With no selection nothing happens. If the name is already included, the combo
                // keeps showing it and no event fires; otherwise the combo is cleared and the
                // listener is notified.
                if (elementsCombo.getValue() != null) {
                    // For a BeanItemContainer the item id is the bean itself, so the bean's
                    // toString becomes the stored name.
                    String elementName = elementsCombo.getValue().toString();
                    if (!addIncludingElement(elementName)) {
                        return;
                    }
                    elementsCombo.setValue(null);
                    fireFilterEvent();
                }
            }
        });
        addComponent(plusElement);
    }

    private void addMinusElementButton() {
        Button minusElement = RedesignedComponentsFactory.mppButton("");
        minusElement.setIcon(FontAwesome.MINUS);
        minusElement.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -7665539770961334424L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Same as the plus button, but the name goes to the exclude list.
                if (elementsCombo.getValue() != null) {
                    String elementName = elementsCombo.getValue().toString();
                    if (!addExcludingElement(elementName)) {
                        return;
                    }
                    elementsCombo.setValue(null);
                    fireFilterEvent();
                }
            }
        });
        addComponent(minusElement);
    }

    /**
     * The chip and the name are captured when the button is made, so each button removes only its
     * own entry, hides the caption when the list becomes empty and notifies the listener.
     */
    private Button createRemoveIncludingElementlButton(Component removingElement, String elemName) {
        Button b = RedesignedComponentsFactory.linkButton();
        b.setIcon(FontAwesome.REMOVE);
        b.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 5837843683732219320L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                includingElementsLayout.removeComponent(removingElement);
                includingElements.remove(elemName);
                if (includingElements.size() == 0) {
                    includingLabel.setVisible(false);
                }
                fireFilterEvent();
            }
        });
        return b;
    }

    private Button createRemoveExcludingElementlButton(Component removingElement, String elemName) {
        // Built as a plain Button with the theme cross icon and the iconButton style instead of
        // the factory link button; its click works like the include variant.
        Button b = new Button();
        b.setIcon(UITheme.ICON_CROSS);
        b.addStyleName("iconButton");
        b.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 9064861204828679225L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                excludingElementsLayout.removeComponent(removingElement);
                excludingElements.remove(elemName);
                if (excludingElements.size() == 0) {
                    excludingLabel.setVisible(false);
                }
                fireFilterEvent();
            }
        });
        return b;
    }

    /**
     * Only one listener is kept; another call replaces it, and null stops notifications.
     */
    public void setFilterListener(FilterChangedListener filterListener) {
        this.filterListener = filterListener;
    }

    private void fireFilterEvent() {
        if (filterListener != null) {
            // The held sets themselves are passed, so any change the listener makes alters this
            // component's sets but not its chips.
            filterListener.filterChanged(includingElements, excludingElements);
        }
    }

    /**
     * Returns the held set itself, not a copy.
     */
    public Set<String> getIncludingElements() {
        return includingElements;
    }

    public Set<String> getExcludingElements() {
        return excludingElements;
    }

    /**
     * Only the combo's items change; the held sets and chips stay, even for names no longer
     * offered.
     */
    public void refreshComboBoxList(BeanItemContainer<?> container) {
        elementsCombo.setContainerDataSource(container);
    }

    public interface FilterChangedListener {

        void filterChanged(Set<String> includingElements, Set<String> excludingElements);

    }

}
