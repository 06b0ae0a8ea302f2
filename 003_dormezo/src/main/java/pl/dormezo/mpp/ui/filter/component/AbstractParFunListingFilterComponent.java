/*
 * Builds a filter bar with two date pickers, a text field for operators and a reset button, and
 * turns each edit into calls on a ListingFilterable. For each edited property, the old filter is
 * removed first, and an EqualPropertyFilter for the new value is then added unless the value is
 * empty. Subclasses supply the property names, the working-set codes and the captions.
 * updateWorkingSetButton adds, on demand, a button that applies the working-set codes as a filter
 * and a close button that clears the working set. updateFilter restores a saved ManyParamFunFilter
 * by clearing everything and replaying its values through the same widgets.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.mp.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSetFilterable;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public abstract class AbstractParFunListingFilterComponent extends CustomComponent {
    private CssLayout rootLayout;
    private DateFilterComponent publishedFromFilter;
    private DateFilterComponent publishedToFilter;
    private StringFilterComponent modifiedFilter;
    private Button clearFilter;
    private Button workingSetButton;
    private Button clearWorkingSetButton;
    /**
     * Shared with subclasses, which read and clear the working set through the abstract hooks.
     */
    protected transient WorkingSet workingSet;
    /**
     * Receives every filter change as a property name plus a filter, or as a removal by name.
     */
    private transient ListingFilterable listener;

    /**
     * initElements calls the abstract property getters before any subclass constructor body or
     * field initializer runs. Overrides must therefore not depend on subclass instance fields.
     */
    public AbstractParFunListingFilterComponent(final ListingFilterable listener, final WorkingSet workingSet) {
        this.listener = listener;
        this.rootLayout = new CssLayout();
        this.workingSet = workingSet;

        initElements();

        setCompositionRoot(rootLayout);
    }

    /**
     * Date pickers notify their listener on update, so passing null removes each date filter. A
     * codes filter goes too; the working-set button applies it again.
     */
    public void clearFilters() {
        publishedFromFilter.updateFilter(null);
        publishedToFilter.updateFilter(null);
        modifiedFilter.updateFilter(StringUtils.EMPTY);
        removePreviousFilter(getCodesProperty());
    }

    /**
     * Clears first, then applies operators, date-from, date-to and any codes taken from the given
     * filter.
     */
    public void updateFilter(ManyParamFunFilter manyParameters) {
        clearFilters();

        // The operators go through the text field, so the field shows them and its listener sees
        // them.
        updateModifiedFilter(manyParameters.getIncludedOperators());
        publishedFromFilter.updateFilter(manyParameters.getDateFrom());
        publishedToFilter.updateFilter(manyParameters.getDateTo());
        // Codes chosen elsewhere (an extract comparison) narrow the listing as the working set does.
        if (manyParameters.getIncludedCodes() != null && !manyParameters.getIncludedCodes().isEmpty()) {
            refreshCodeFilter(manyParameters.getIncludedCodes());
        }
    }

    private void updateModifiedFilter(Set<String> includedOperators) {
        // The operators are joined with commas into a single text value, for example {"x", "y"}
        // gives "x,y", in the set's iteration order.
        modifiedFilter.setValue(StringUtils.join(includedOperators, ','));

        // setValue fires the field's listener only when the text changes, so this direct call
        // applies the filter even when the text was already the same.
        updateModifiedFilter(getModifiedProperty(), modifiedFilter.getValue());
    }

    private void initElements() {
        publishedFromFilter = createDateFilter(getPublishedFromProperty());
        publishedToFilter = createDateFilter(getPublishedToProperty());
        modifiedFilter = createModifiedFilter(getModifiedProperty());
        createButton();

        rootLayout.addComponent(RedesignedComponentsFactory.createInlineElement(Messages.message("filter.publish.from"), publishedFromFilter));
        rootLayout.addComponent(RedesignedComponentsFactory.createInlineElement(Messages.message("filter.publish.to"), publishedToFilter));
        rootLayout.addComponent(RedesignedComponentsFactory.createInlineElement(Messages.message("filter.modified-by"), modifiedFilter));
        rootLayout.addComponent(clearFilter);
    }

    private void createButton() {
        clearFilter = RedesignedComponentsFactory.mppButton(Messages.message("filter.reset.button"));
        clearFilter.addStyleName("bottom");
        clearFilter.addStyleName("filter-button");
        clearFilter.setDescription(Messages.message("filter.reset.button"));

        // Reset does not touch the working-set buttons; clearFilters removes only the codes
        // filter.
        clearFilter.addClickListener(event -> clearFilters());
    }

    private StringFilterComponent createModifiedFilter(String property) {
        StringFilterComponent filterComponent = new StringFilterComponent();

        filterComponent.addValueChangeListener(event ->
                updateModifiedFilter(property, filterComponent.getValue()));

        return filterComponent;
    }

    /**
     * A blank value, for example "  ", leaves the property with no filter at all, because the old
     * filter is removed and nothing is added.
     */
    private void updateModifiedFilter(String property, String value) {
        removePreviousFilter(property);

        if (StringUtils.isNotBlank(value)) {
            EqualPropertyFilter<String> filter = new EqualPropertyFilter<>(property, value);

            listener.filterUpdated(property, filter);
        }
    }

    private DateFilterComponent createDateFilter(String property) {
        DateFilterComponent nameField = new DateFilterComponent();
        nameField.setStyleName("filter-date-picker");

        nameField.setFilterListener(value -> updateDateFilter(value, property));

        return nameField;
    }

    /**
     * For a null date, filterRemoved is called twice: once here and once in the else branch. The
     * listener must therefore accept repeated removals of the same name.
     */
    private void updateDateFilter(LocalDate value, String property) {
        removePreviousFilter(property);

        if (value != null) {
            EqualPropertyFilter<LocalDate> filter = new EqualPropertyFilter<>(property, value);

            listener.filterUpdated(property, filter);
        } else {
            listener.filterRemoved(property);
        }
    }

    private void removePreviousFilter(String property) {
        listener.filterRemoved(property);
    }

    /**
     * The caption and tooltip are refreshed after every call, whether or not the button was
     * created just now.
     */
    public void updateWorkingSetButton(WorkingSetFilterable workingSetFilterable) {
        createWorkingSetButton(workingSetFilterable);
        updateCaption();
    }

    private void updateCaption() {
        if (workingSetButton != null) {
            workingSetButton.setCaption(getWorkSetCaption());
            workingSetButton.setDescription(Messages.message("filter.workset.selection.tooltip", getWorkSetDescription()));
        }
    }

    private void createWorkingSetButton(final WorkingSetFilterable workingSetFilterable) {

        // Buttons are built only when none exist and the subclass reports something to show. In
        // every other case, including when the button already exists, optionalRemoval is called
        // instead.
        if(workingSetButton == null && !nothingToShow()) {
            workingSetButton = RedesignedComponentsFactory.mppButton(getWorkSetCaption());
            workingSetButton.addStyleName("select-action");
            workingSetButton.addStyleName("work-set");

            // Each click reads the working-set codes anew, so the filter follows the current
            // working set.
            workingSetButton.addClickListener(event -> refreshCodeFilter(getWorkingSetCodes()));

            rootLayout.addComponent(workingSetButton);

            clearWorkingSetButton = RedesignedComponentsFactory.mppButton("");
            clearWorkingSetButton.setIcon(VaadinIcons.CLOSE_SMALL);
            clearWorkingSetButton.addStyleName("clear-work-set");
            clearWorkingSetButton.setDescription(Messages.message("filter.workset.clear.tooltip", getWorkSetDescription()));

            // The order matters here. The selection is removed and the working set cleared first,
            // then the codes filter is dropped and rebuilt from the now-cleared working set, and
            // finally both buttons are removed.
            clearWorkingSetButton.addClickListener(event -> {
                workingSetFilterable.removeSelected();
                clearWorkingSet();
                removePreviousFilter(getCodesProperty());

                refreshCodeFilter(getWorkingSetCodes());
                removeWorkingBtn();
            });

            rootLayout.addComponent(clearWorkingSetButton);
        } else {
            optionalRemoval();
        }
    }

    /**
     * Only components still in the layout are removed, since getComponentIndex returns -1 for
     * absent ones. Setting workingSetButton to null lets the next updateWorkingSetButton call
     * build both buttons again.
     */
    protected void removeWorkingBtn() {
        if (rootLayout.getComponentIndex(workingSetButton) != -1) {
            rootLayout.removeComponent(workingSetButton);
        }

        if (rootLayout.getComponentIndex(clearWorkingSetButton) != -1) {
            rootLayout.removeComponent(clearWorkingSetButton);
        }

        workingSetButton = null;
    }

    private void refreshCodeFilter(Set<String> includingElements) {
        String codesProperty = getCodesProperty();

        // The old codes filter is not removed first. The codes are copied into a list, so later
        // changes to the caller's set do not reach the filter.
        listener.filterUpdated(codesProperty,
                new EqualPropertyFilter<>(codesProperty,
                        new ArrayList<>(includingElements)));
    }

    protected abstract void clearWorkingSet();

    protected abstract Set<String> getWorkingSetCodes();

    /**
     * Runs whenever updateWorkingSetButton does not build new buttons.
     */
    protected abstract void optionalRemoval();

    /**
     * The property getters supply the names used as keys for filterUpdated and filterRemoved.
     */
    protected abstract String getPublishedFromProperty();

    protected abstract String getPublishedToProperty();

    protected abstract String getModifiedProperty();

    protected abstract String getCodesProperty();

    protected abstract String getWorkSetDescription();

    protected abstract String getWorkSetCaption();

    /**
     * Returning true keeps the working-set buttons from being created.
     */
    protected abstract boolean nothingToShow();

}
