/*
 * Shows one removable chip for a set of codes held by the component. The chip carries a fixed
 * label, is visible only while the set is non-empty, and its remove button clears the set. Every
 * change goes through updateFilter, which replaces the set's contents, toggles the chip and
 * notifies the registered listener with the held set.
 */
package pl.dormezo.mpp.util.ui.filter;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;

import java.util.HashSet;
import java.util.Set;

import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class MultiCodeFilterComponent extends HorizontalLayout {

    private static final long serialVersionUID = -7233909351654682833L;

    private Set<String> includingElements = new HashSet<>();
    private transient FilterChangedListener filterListener;
    private HorizontalLayout filterLayout;
    private String label;

    public MultiCodeFilterComponent(String label) {
        this.label = label;
        init();
    }

    /**
     * Fills the set without firing an event; the chip stays hidden until updateFilter runs.
     */
    public MultiCodeFilterComponent(Set<String> codes, String label) {
        this(label);
        includingElements.addAll(codes);
    }

    private void init() {
        setStyleName("parameterFilter");
        filterLayout = new HorizontalLayout();
        filterLayout.setStyleName("includingLevel");
        Label elementlLabel = new Label(label);
        elementlLabel.setStyleName("includingLevelName");
        Button removeButton = RedesignedComponentsFactory.linkButton("");
        removeButton.setIcon(FontAwesome.REMOVE);
        removeButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -4922968353297378838L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Passing an empty set hides the chip and hands the listener an empty set.
                updateFilter(new HashSet<>());
            }
        });
        filterLayout.addComponents(elementlLabel, removeButton);
        filterLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);
        filterLayout.setVisible(false);
        addComponent(filterLayout);
    }

    public void updateFilter(Set<String> includingElements) {
        // The set passed in is copied into the owned set. Passing the set from
        // getIncludingElements keeps its codes, as they are copied before the owned set is cleared.
        Set<String> codes = new HashSet<>(includingElements);
        this.includingElements.clear();
        this.includingElements.addAll(codes);
        // The parameter shadows the field here, but both hold the same codes at this point, so
        // either size gives the same visibility.
        filterLayout.setVisible(includingElements.size() > 0);
        fireFilterEvent();
    }

    /**
     * Package-private, so only code in this package can register the single listener; a later call
     * replaces the earlier one.
     */
    void setFilterListener(FilterChangedListener filterListener) {
        this.filterListener = filterListener;
    }

    private void fireFilterEvent() {
        if (filterListener != null) {
            // The listener gets the held set itself, so it sees later updates, and any change it
            // makes alters this component's set.
            filterListener.filterChanged(includingElements);

        }
    }

    /**
     * Returns the held set itself, not a copy.
     */
    public Set<String> getIncludingElements() {
        return includingElements;
    }

    public interface FilterChangedListener {

        void filterChanged(Set<String> elements);

    }
}
