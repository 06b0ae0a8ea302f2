/*
 * Adapts the shared listing filter component to functions. It supplies the property names that the
 * filter fields write to and sends every working-set operation to the function part of the shared
 * WorkingSet.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import java.util.Set;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;

public class FunctionListingFilterComponent extends AbstractParFunListingFilterComponent {

    FunctionListingFilterComponent(ListingFilterable listener, WorkingSet workingSet) {
        super(listener, workingSet);
    }

    @Override
    protected String getPublishedFromProperty() {
        return "updateDateFrom";
    }

    @Override
    protected String getPublishedToProperty() {
        return "updateDateTo";
    }

    @Override
    protected String getModifiedProperty() {
        return "operator";
    }

    @Override
    protected String getCodesProperty() {
        return "functionCodes";
    }

    @Override
    protected String getWorkSetDescription() {
        return Messages.message("filter.workset.selection.tooltip.functions");
    }

    @Override
    protected String getWorkSetCaption() {
        // The caption shows how many functions the working set currently holds.
        return Messages.message("filter.workset.selection", workingSet.functionSize());
    }

    @Override
    protected void clearWorkingSet() {
        workingSet.clearFunctions();
    }

    @Override
    protected void optionalRemoval() {
        // The working-set button is removed only when the working set holds no functions.
        // Otherwise it stays.
        if (nothingToShow()) {
            removeWorkingBtn();
        }
    }

    @Override
    protected boolean nothingToShow() {
        return workingSet.functionSize() == 0;
    }

    @Override
    protected Set<String> getWorkingSetCodes() {
        return workingSet.getFunctionCodes();
    }
}
