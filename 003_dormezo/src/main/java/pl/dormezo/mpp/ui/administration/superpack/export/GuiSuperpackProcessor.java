/*
 * Changes where the superpack processor gets the filters for steps built in the GUI. Each of the
 * three hooks checks whether the step is a GuiPackStepBean. If it is, the hook casts the step's
 * export filter to the UI type for that hook and converts it to the filter the processor needs.
 * Any other step goes to the SuperpackProcessor implementation.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import java.util.List;

import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.superpack.export.SuperpackProcessor;
import pl.dormezo.mpp.ui.administration.superpack.GuiPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.ProfileFilter;
import pl.dormezo.mpp.ui.administration.superpack.filter.FunctionFilterComponent;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParameterFilterUIComponent;

public class GuiSuperpackProcessor extends SuperpackProcessor {

    /**
     * This is the full form used by the REST download. It takes the raw pack XML, a list of step
     * beans already built and the service provider.
     */
    public GuiSuperpackProcessor(String xml, List<BasicPackStepBean> exportActions, ExportServiceProvider serviceProvider) {
        super(xml, exportActions, serviceProvider);
    }

    public GuiSuperpackProcessor(String xml) {
        super(xml);
    }

    @Override
    protected String getProfile(BasicPackStepBean stepBean) {
        // For GUI steps the export filter must be a ProfileFilter. Any other filter type fails the
        // cast with a ClassCastException.
        if (stepBean instanceof GuiPackStepBean) {
            ProfileFilter filter = (ProfileFilter) stepBean.getExportFilter();
            return filter.getValue();
        } else {
            return super.getProfile(stepBean);
        }
    }

    @Override
    protected FunctionFilter getFunctionFilter(BasicPackStepBean stepBean) {
        if (stepBean instanceof GuiPackStepBean) {
            FunctionFilterComponent filterComponent = (FunctionFilterComponent) stepBean.getExportFilter();
            // The builder combines the component's list of filters into one FunctionFilter.
            return ParamFunctionFilterBuilder.buildFunctionFilter(filterComponent.getFilters());
        } else {
            return super.getFunctionFilter(stepBean);
        }
    }

    @Override
    protected ParamFilter getParamFilter(BasicPackStepBean stepBean) {
        if (stepBean instanceof GuiPackStepBean) {
            // The pattern matches the function filter hook, but here the export filter is expected
            // to be a ParameterFilterUIComponent.
            ParameterFilterUIComponent filterComponent = (ParameterFilterUIComponent) stepBean.getExportFilter();
            return ParamFunctionFilterBuilder.buildParamFilter(filterComponent.getFilters());
        } else {
            return super.getParamFilter(stepBean);
        }
    }

}
