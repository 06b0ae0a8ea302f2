/*
 * Holds a set of codes and shows a label with a close button only while that set is non-empty.
 * updateFilter replaces the codes and then notifies the listener with the held set. The close
 * button empties the set the same way, which hides the label and reports an empty set.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class MultiCodeFilterComponent extends CustomComponent {
    private transient FilterChangedListener filterListener;

    /**
     * This set object lasts for the component's lifetime. The getter and the listener both receive
     * this set itself, so later updates change what they hold.
     */
    private Set<String> includingElements;

    private HorizontalLayout filterLayout;

    private String label;

    /**
     * The codes are added without making the layout visible or notifying the listener. The label
     * stays hidden until updateFilter is called.
     */
    public MultiCodeFilterComponent(Set<String> codes, String label) {
        this(label);

        includingElements.addAll(codes);
    }

    public MultiCodeFilterComponent(String label) {
        includingElements = new HashSet<>();

        this.label = label;

        this.init();
    }

    private void init() {
        setStyleName("parameterFilter");

        filterLayout = new HorizontalLayout();
        filterLayout.setStyleName("includingLevel");

        Label elementlLabel = new Label(label);
        elementlLabel.setStyleName("includingLevelName");

        Button removeButton = RedesignedComponentsFactory.linkButton("");
        removeButton.setIcon(VaadinIcons.CLOSE_SMALL);

        removeButton.addClickListener((Button.ClickListener) clickEvent -> updateFilter(Collections.emptySet()));

        filterLayout.addComponents(elementlLabel, removeButton);
        filterLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);

        filterLayout.setVisible(false);

        setCompositionRoot(filterLayout);
    }

    public void updateFilter(Set<String> includingElements) {
        // The argument is copied into the held set. Passing this component's own set keeps its
        // codes, as they are copied before the held set is cleared.
        Set<String> codes = new HashSet<>(includingElements);
        this.includingElements.clear();
        this.includingElements.addAll(codes);

        // This reads the parameter, not the field, but after the copy both have the same size.
        filterLayout.setVisible(includingElements.size() > 0);

        fireFilterEvent();
    }

    public void setFilterListener(FilterChangedListener filterListener) {
        this.filterListener = filterListener;
    }

    private void fireFilterEvent() {
        if (filterListener != null) {
            // The listener gets the held set itself, not a copy.
            filterListener.filterChanged(includingElements);
        }
    }

    public Set<String> getIncludingElements() {
        return includingElements;
    }

    public interface FilterChangedListener {
        void filterChanged(Set<String> includingElements);
    }
}
