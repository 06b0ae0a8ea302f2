/*
 * Builds the Vaadin filter widgets for one pack step, choosing by the step's name which kind of
 * filter applies. Each builder first reuses the component already held as the step bean's export
 * filter, or creates one and stores it there, so later calls for the same step get the same
 * instance with its edits intact. It then loads any non-blank filter string saved in the step's
 * pack entry into that component. Multi-load steps also get a freshly built RegionVersionTable,
 * and for the multi-load domain step each profile change is pushed into that table.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.ui.Component;
import com.vaadin.v7.data.Property;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.administration.superpack.filter.FunctionFilterComponent;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParameterFilterUIComponent;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.filter.data.ParameterFilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.FunctionFilters;
import pl.dormezo.mpp.ui.mp.parameter.filter.ParameterFilters;

public class FilterFactory {

    /**
     * Only static builders are offered, so instantiation is blocked.
     */
    private FilterFactory() {
    }

    /**
     * Returns the components to show for the step in display order, or an empty array for any step
     * name not listed. Parameter steps require a ParameterFilterDataProvider and throw
     * IllegalArgumentException otherwise, while function steps accept any FilterDataProvider.
     * allProfiles is used only by the profile-based steps and regionService only by the multi-load
     * steps.
     */
    public static Component[] createFilter(GuiPackStepBean stepBean, FilterDataProvider dataProvider,
                                           List<String> allProfiles, RegionService regionService) {
        switch (stepBean.getName()) {
            case "DeleteParams":
            case "LoadParams":
                if (dataProvider instanceof ParameterFilterDataProvider) {
                    return createParamFilter(stepBean, (ParameterFilterDataProvider) dataProvider);
                }
                throw new IllegalArgumentException(
                        "data provider must be an instance of parameterFilterDataProvider");
            case "DeleteFunctions":
            case "LoadFunctions":
                return createFunctionFilter(stepBean, dataProvider);
            case "LoadDomain":
            case "LoadSandbox":
            case "LoadRegions":
                // LoadRegions also gets a profile filter, but createProfileFilter restores a saved
                // value only for LoadSandbox and LoadDomain.
                return createProfileFilter(stepBean, allProfiles);
            case "MultiLoadParams":
                if (dataProvider instanceof ParameterFilterDataProvider) {
                    return createMultiLoadParamsFilter(stepBean,
                            (ParameterFilterDataProvider) dataProvider, regionService);
                }
                throw new IllegalArgumentException(
                        "data provider must be an instance of parameterFilterDataProvider");
            case "MultiLoadFunctions":
                return createMultiLoadFunctionFilter(stepBean, dataProvider, regionService);
            case "MultiLoadDomain":
                return createMultiProfileFilter(stepBean, allProfiles, dataProvider, regionService);
            default:
                return new Component[]{};
        }
    }

    private static Component[] createMultiProfileFilter(GuiPackStepBean stepBean, List<String> allProfiles,
                                                        FilterDataProvider dataProvider, RegionService regionService) {
        String profileFilterString = null;
        // An export filter already on the bean must be a ProfileFilter, as stored by this builder
        // or by createProfileFilter.
        ProfileFilter profileFilter = (ProfileFilter) stepBean.getExportFilter();
        if (profileFilter == null) {
            profileFilter = new ProfileFilter(allProfiles);
            stepBean.setExportFilter(profileFilter);
        }

        // The saved filter is handed whole to ProfileFilter.setValue, which takes the text between
        // the first '=' and the last character as the profile code.
        if (StringUtils.isNotBlank(((MppPack.MultiLoadDomain) stepBean.getStep()).getFilter())) {
            profileFilterString = ((MppPack.MultiLoadDomain) stepBean.getStep()).getFilter();
        }

        if (StringUtils.isNotBlank(profileFilterString)) {
            profileFilter.setValue(profileFilterString);
        }

        // The table is created anew on every call, unlike the filter component, which is reused.
        RegionVersionTable regionTable = new RegionVersionTable(stepBean, regionService,
                dataProvider.getVersions());

        // Keeps the table in line with the combo: each selection change passes the new profile
        // code to setNewProfile. The intersection cast makes the lambda serializable, as the
        // listener is stored inside a Vaadin component.
        profileFilter.addChangeProfileListener(
                (Property.ValueChangeListener & Serializable) event -> regionTable.setNewProfile(
                        (String) event.getProperty().getValue()));
        return new Component[]{profileFilter, regionTable};
    }

    private static Component[] createMultiLoadFunctionFilter(GuiPackStepBean stepBean,
                                                             FilterDataProvider dataProvider, RegionService regionService) {
        // An export filter already on the bean must be a FunctionFilterComponent.
        FunctionFilterComponent multiFunctionFilter = (FunctionFilterComponent) stepBean
                .getExportFilter();
        if (multiFunctionFilter == null) {
            multiFunctionFilter = new FunctionFilterComponent(dataProvider);
            stepBean.setExportFilter(multiFunctionFilter);
        }
        if (StringUtils.isNotBlank(((MppPack.MultiLoadFunctions) stepBean.getStep()).getFilter())) {
            // Saved multi-load strings end with the region and versions suffix written by
            // GuiPackStepBean.getFilterString, so only the text before "multiloadRegion=" is
            // deserialized; "<functions>multiloadRegion=R1,multiloadVersions=..." yields
            // "<functions>". A non-blank saved filter must contain that marker, or substring
            // receives -1 and throws.
            int secondPartIndex = ((MppPack.MultiLoadFunctions) stepBean.getStep()).getFilter()
                    .indexOf("multiloadRegion=");
            FunctionFilters filter = dataProvider.getFilterSerializator()
                    .deserializeFun(
                            ((MppPack.MultiLoadFunctions) stepBean.getStep()).getFilter().substring(0, secondPartIndex));
            // Only the functions list of the deserialized filters is copied into the component.
            multiFunctionFilter.updateFilter(filter.getManyFunctions());
        }

        RegionVersionTable versionTable = new RegionVersionTable(stepBean, regionService,
                dataProvider.getVersions());
        return new Component[]{multiFunctionFilter, versionTable};
    }

    private static Component[] createMultiLoadParamsFilter(GuiPackStepBean stepBean,
                                                           ParameterFilterDataProvider dataProvider, RegionService regionService) {
        // An export filter already on the bean must be a ParameterFilterUIComponent.
        ParameterFilterUIComponent multiParamFilter = (ParameterFilterUIComponent) stepBean
                .getExportFilter();
        if (multiParamFilter == null) {
            // Unlike createParamFilter, this passes false as the second constructor argument.
            multiParamFilter = new ParameterFilterUIComponent(dataProvider, false);
            stepBean.setExportFilter(multiParamFilter);
        }

        if (StringUtils.isNotBlank(((MppPack.MultiLoadParams) stepBean.getStep()).getFilter())) {
            // Same split as for multi-load functions: the text from "multiloadRegion=" onward is
            // dropped before deserializing, so that marker must be present.
            int secondPartIndex = ((MppPack.MultiLoadParams) stepBean.getStep()).getFilter()
                    .indexOf("multiloadRegion=");
            ParameterFilters filter = dataProvider.getFilterSerializator().deserializeParam(
                    ((MppPack.MultiLoadParams) stepBean.getStep()).getFilter().substring(0, secondPartIndex));
            // Only the parameters list of the deserialized filters is copied into the component.
            multiParamFilter.updateFilter(filter.getManyParameters());
        }

        return new Component[]{multiParamFilter,
                new RegionVersionTable(stepBean, regionService, dataProvider.getVersions())};
    }

    private static Component[] createProfileFilter(GuiPackStepBean stepBean,
                                                   List<String> allProfiles) {
        String profileFilterString = null;
        ProfileFilter profileFilter = (ProfileFilter) stepBean.getExportFilter();
        if (profileFilter == null) {
            profileFilter = new ProfileFilter(allProfiles);
            stepBean.setExportFilter(profileFilter);
        }

        // The name check guards the cast to the matching pack class. For LoadRegions neither
        // branch runs, so the combo keeps its initial selection, the current login profile.
        if (stepBean.getName().equals("LoadSandbox") && StringUtils
                .isNotBlank(((MppPack.LoadSandbox) stepBean.getStep()).getFilter())) {
            profileFilterString = ((MppPack.LoadSandbox) stepBean.getStep()).getFilter();
        } else if (stepBean.getName().equals("LoadDomain") && StringUtils
                .isNotBlank(((MppPack.LoadDomain) stepBean.getStep()).getFilter())) {
            profileFilterString = ((MppPack.LoadDomain) stepBean.getStep()).getFilter();
        }

        if (StringUtils.isNotBlank(profileFilterString)) {
            profileFilter.setValue(profileFilterString);
        }

        return new Component[]{profileFilter};
    }

    private static Component[] createFunctionFilter(GuiPackStepBean stepBean,
                                                    FilterDataProvider dataProvider) {
        FunctionFilterComponent functionFilter = (FunctionFilterComponent) stepBean.getExportFilter();
        if (functionFilter == null) {
            functionFilter = new FunctionFilterComponent(dataProvider);
            stepBean.setExportFilter(functionFilter);
        }
        // Load and delete steps share one component type; the step's runtime type chooses which
        // pack class supplies the saved filter, and any step that is not LoadFunctions is cast to
        // DeleteFunctions.
        if (stepBean.getStep() instanceof MppPack.LoadFunctions) {
            if (StringUtils.isNotBlank(((MppPack.LoadFunctions) stepBean.getStep()).getFilter())) {
                FunctionFilters filter = dataProvider.getFilterSerializator()
                        .deserializeFun(((MppPack.LoadFunctions) stepBean.getStep()).getFilter());
                functionFilter.updateFilter(filter.getManyFunctions());
            }
        } else if (StringUtils.isNotBlank(((MppPack.DeleteFunctions) stepBean.getStep()).getFilter())) {
            FunctionFilters filter = dataProvider.getFilterSerializator()
                    .deserializeFun(((MppPack.DeleteFunctions) stepBean.getStep()).getFilter());
            functionFilter.updateFilter(filter.getManyFunctions());
        }

        return new Component[]{functionFilter};
    }

    private static Component[] createParamFilter(GuiPackStepBean stepBean,
                                                 ParameterFilterDataProvider dataProvider) {
        ParameterFilterUIComponent paramFilter = (ParameterFilterUIComponent) stepBean.getExportFilter();
        if (paramFilter == null) {
            paramFilter = new ParameterFilterUIComponent(dataProvider);
            stepBean.setExportFilter(paramFilter);
        }
        // As with functions, anything that is not LoadParams is read as DeleteParams.
        if (stepBean.getStep() instanceof MppPack.LoadParams) {
            if (StringUtils.isNotBlank(((MppPack.LoadParams) stepBean.getStep()).getFilter())) {
                ParameterFilters filter = dataProvider.getFilterSerializator()
                        .deserializeParam(((MppPack.LoadParams) stepBean.getStep()).getFilter());
                paramFilter.updateFilter(filter.getManyParameters());
            }
        } else if (StringUtils.isNotBlank(((MppPack.DeleteParams) stepBean.getStep()).getFilter())) {
            ParameterFilters filter = dataProvider.getFilterSerializator()
                    .deserializeParam(((MppPack.DeleteParams) stepBean.getStep()).getFilter());
            paramFilter.updateFilter(filter.getManyParameters());
        }
        return new Component[]{paramFilter};
    }
}
