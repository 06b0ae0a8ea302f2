/*
 * Binds the shared listing filter to parameters. It names the parameter property ids used for the
 * date range, operator and code filters, and reads, counts and clears the parameter part of the
 * WorkingSet.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import java.util.Set;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;

public class ParameterListingFilterComponent extends AbstractParFunListingFilterComponent {

    public ParameterListingFilterComponent(ListingFilterable listener, WorkingSet workingSet) {
        super(listener, workingSet);
    }

    @Override
    protected String getPublishedFromProperty() {
        return ParameterPropertyName.DATE_FROM;
    }

    @Override
    protected String getPublishedToProperty() {
        return ParameterPropertyName.DATE_TO;
    }

    @Override
    protected String getModifiedProperty() {
        return ParameterPropertyName.OPERATOR;
    }

    @Override
    protected String getCodesProperty() {
        return ParameterPropertyName.CODES;
    }

    @Override
    protected String getWorkSetDescription() {
        return Messages.message("filter.workset.selection.tooltip.parameters");
    }

    @Override
    protected String getWorkSetCaption() {
        // The caption includes the current number of parameters in the working set.
        return Messages.message("filter.workset.selection", workingSet.parameterSize());
    }

    @Override
    protected Set<String> getWorkingSetCodes() {
        // Only the parameter side of the working set supplies codes here.
        return workingSet.getParameterCodes();
    }

    @Override
    protected void optionalRemoval() {
        // The working-set button is removed only when the working set holds no parameters.
        if (nothingToShow()) {
            removeWorkingBtn();
        }
    }

    @Override
    protected boolean nothingToShow() {
        return workingSet.parameterSize() == 0;
    }

    @Override
    protected void clearWorkingSet() {
        workingSet.clearParameters();
    }
}
