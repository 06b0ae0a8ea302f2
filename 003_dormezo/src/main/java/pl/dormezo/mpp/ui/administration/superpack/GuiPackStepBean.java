/*
 * Extends the shared pack step bean with handling of its export filter, which is a profile,
 * parameter or function filter component. It reports whether a usable filter is set and turns that
 * component's state into the string saved for the step, adding the region and version choice for
 * multi-load steps.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.filter.FunctionFilterComponent;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParameterFilterUIComponent;

public class GuiPackStepBean extends PackStepBean {

    public GuiPackStepBean(Object object) {
        super(object);
    }

    /**
     * A profile filter counts as set whatever its value. Parameter and function components count
     * only when ParameterFilterDto accepts their string. Any other or null export filter gives
     * false.
     */
    public boolean isFilterSet() {
        if (this.exportFilter instanceof ProfileFilter) {
            return true;
        } else if (this.exportFilter instanceof ParameterFilterUIComponent) {
            String filterString = ((ParameterFilterUIComponent) this.exportFilter).getFilterString();
            return ParameterFilterDto.isParameters(filterString);
        } else if (this.exportFilter instanceof FunctionFilterComponent) {
            String filterString = ((FunctionFilterComponent) this.exportFilter).getFilterString();
            return ParameterFilterDto.isFunctions(filterString);
        }

        return false;
    }

    public String getFilterString() {
        StringBuilder fullFilter = new StringBuilder();
        if (this.exportFilter instanceof ProfileFilter) {
            fullFilter.append(((ProfileFilter) this.exportFilter).getFilterString());
        } else if (this.exportFilter instanceof ParameterFilterUIComponent) {
            fullFilter.append(((ParameterFilterUIComponent) this.exportFilter).getFilterString());
        } else if (this.exportFilter instanceof FunctionFilterComponent) {
            fullFilter.append(((FunctionFilterComponent) this.exportFilter).getFilterString());
        }
        // The suffix is appended straight after the component's string with no separator, e.g.
        // "{profileCode=P}" with region R1 becomes
        // "{profileCode=P}multiloadRegion=R1,multiloadVersions=" plus the versions' toString().
        // FilterFactory splits saved strings at "multiloadRegion=" to get the component part back.
        if (isMultiLoad()) {
            fullFilter.append("multiloadRegion=").append(regionCode);
            fullFilter.append(",multiloadVersions=").append(getSelectedVersions().toString());
        }
        return fullFilter.toString();
    }
}
