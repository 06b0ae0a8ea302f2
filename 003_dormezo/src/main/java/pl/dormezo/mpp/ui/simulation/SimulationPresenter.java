/*
 * Holds the editing state of one parameter simulation screen and mirrors every change into its
 * SimulationView: a list of data set definitions (the functions to chart), a list of named, typed
 * parameter values, the chart type and the last parameter check status. showView checks read
 * rights, resets that state and builds the view. After that, the other methods run their work
 * through a Sandbox filled from the current parameters. checkRequiredParameters and
 * isAllRequiredParametersFilled evaluate each data set inside a bound work session.
 * calculateSimulation runs the sampled simulation and collects its results, while save and
 * openSimulationParameters write this state to SimulationService and read it back.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.sandbox.SandboxInspector;
import pl.dormezo.mpp.mp.sandbox.SandboxProperty;
import pl.dormezo.mpp.mp.sandbox.TrackedProperty;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.sandbox.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.sandbox.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.simulation.SimulationExecutionService;
import pl.dormezo.mpp.mp.service.simulation.SimulationService;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResultBuilder;
import pl.dormezo.mpp.mp.simulation.parameter.ParameterSimulationParameters;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartColorFactory;
import pl.dormezo.mpp.ui.test.MpElementDecorator;

/**
 * One instance per UI because of the UI scope, so the lists below persist across calls within that
 * UI; most methods use view, which stays null until showView has run.
 */
@SpringComponent
@UIScope
@Navigateable("/simulation")
public class SimulationPresenter implements ShowablePresenter, SimulationSelection {

    @Autowired private SimulationExecutionService service;
    @Autowired private TestRunningService testService;
    @Autowired private SandboxTypesDefinitionService sxService;
    @Autowired private MpService mpService;
    @Autowired private SimulationService simulationService;
    @Autowired private SandboxInspector sandboxInspector;
    @Autowired private ObjectReaderWriter readerWriter;
    @Autowired private MppChartColorFactory colorFactory;
    @Autowired private WorkSessionService workSessionService;

    private SimulationView view;
    private SimulationChartType selectedChart;
    /**
     * Written by changeParametersCheckStatus once per evaluated data set, so after a check it
     * holds the status of the last data set in the list.
     */
    private EvaluationStatus parametersCheckStatus;
    private List<MpElementDecorator<?>> availableElements;

    /**
     * Name, type and value triples copied into every sandbox; lookups by name return the first
     * match, and addParameter does not reject a name already present.
     */
    protected List<ParameterFormProperty> parameters;
    List<DataSetDefinition> dataSetDefinitions;

    /**
     * Replaces each list with a new empty one, dropping all earlier state, and restores the
     * default chart type.
     */
    protected void init() {
        dataSetDefinitions = new ArrayList<>();
        parameters = new ArrayList<>();
        availableElements = new ArrayList<>();
        selectedChart = SimulationChartType.LINIOWY;
    }

    /**
     * The x property type is looked up among the current parameters, so it is null when
     * xPropertyName is not a parameter; results are gathered by the DataSetResultBuilder passed as
     * the listener and read back once executeParameterSimulation returns.
     */
    List<DataSetResult> calculateSimulation(String xPropertyName, Samples.Type samplesType, String[] samplesConfig) {

        String xTordeTraType = getParamType(xPropertyName);
        SamplesDefinition psc = new SamplesDefinition();
        psc.setPropertyType(xTordeTraType);
        psc.setPropertyName(xPropertyName);
        psc.setSamplesType(samplesType);
        psc.setSettings(Arrays.asList(samplesConfig));

        // This local shadows the parameters field; the field is still what prepareSandbox reads.
        ParameterSimulationParameters parameters = new ParameterSimulationParameters();
        parameters.setSamples(psc);
        parameters.addDataSetConfigurations(dataSetDefinitions);
        parameters.setParamContext(prepareSandbox());

        DataSetResultBuilder resultBuilder = new DataSetResultBuilder();

        service.executeParameterSimulation(parameters, new SimulationListener[]{resultBuilder});
        return resultBuilder.getSimulationResult();
    }

    /**
     * Appends an empty definition so the view can edit it in place through the same object.
     */
    public void createAndAddDataSetConiguration() {
        DataSetDefinition config = new DataSetDefinition();
        dataSetDefinitions.add(config);
        view.dataSetConfigurationAdded(config);
    }

    /**
     * Removal uses equals; the view is notified even when the definition was not in the list.
     */
    void removeDataSetConiguration(DataSetDefinition config) {
        dataSetDefinitions.remove(config);
        view.dataSetConfigurationRemoved(config);
    }

    private void addParameter(ParameterFormProperty parameter) {
        parameters.add(parameter);
        view.parameterAdded(parameter);
    }

    private void changeParametersCheckStatus(EvaluationResult result) {
        parametersCheckStatus = result.getStatus();
        view.parametersCheckStatusChanged(parametersCheckStatus);
    }

    void refreshDataSetConfigurations() {
        view.refreshDataSetConfiguration();
    }

    /**
     * The work session is bound for the whole loop and unbound in finally even if evaluation
     * throws. Each data set gets a fresh sandbox from the current parameters; if its result is
     * INVALID, every tracked property marked MISSING becomes a new parameter seeded with its
     * sandbox value.
     */
    void checkRequiredParameters() {
        try {
            WorkSession session;
            session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);

            for (DataSetDefinition conf : dataSetDefinitions) {
                Sandbox sandbox = prepareSandbox();
                testService.simulateValueNoFunctionArguments(conf.getType(), conf.getName(), sandbox);

                EvaluationResult result = sandbox.getResult();
                changeParametersCheckStatus(result);

                if (result.getStatus() == EvaluationStatus.INVALID) {
                    for (TrackedProperty tp : sandbox.getResult().getTrackedProperties()) {
                        if (tp.getStatus() == PropertyEvaluationStatus.MISSING) {
                            SandboxProperty sp = tp.getProperty();
                            FormProperty fp = sxService.getFormPropertyOrDefault(sp.getName(), sp.getType());
                            ParameterFormProperty parameter = new ParameterFormProperty(fp);
                            // String.valueOf turns a null value into the text "null".
                            parameter.setValue(String.valueOf(sp.getValue()));
                            // A property missing in two data sets is added once per data set.
                            addParameter(parameter);
                        }
                    }
                }
            }
        } finally {
            SessionManager.unbind();
        }
    }

    /**
     * Builds a new Sandbox on each call, setting every parameter in list order with its current
     * form value.
     */
    private Sandbox prepareSandbox() {
        Sandbox sandbox = new Sandbox(sandboxInspector);
        for (ParameterFormProperty parameter : parameters) {
            sandbox.set(parameter.getProperty().getName(), parameter.getProperty().getType(), parameter.getValue());
        }
        return sandbox;
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        // Without read rights the view is left untouched and navigation is marked forbidden.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        // init runs before the view is built, so the new view starts from empty lists.
        init();
        view = new SimulationView(this);
        UIUtils.setMainContent(view);
        availableElements = MpElementDecorator.getAvailableElements(mpService);
        view.resetView();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters event) {
        return UpdateTreeParameters.createUnchangedPath();
    }

    List<MpElementDecorator<?>> getAvailableElements() {
        return availableElements;
    }

    /**
     * Linear scan returning the type of the first parameter whose name matches, or null;
     * StringUtils.equals treats two nulls as equal.
     */
    public String getParamType(String name) {
        for (ParameterFormProperty pfp : parameters) {
            FormProperty fp = pfp.getProperty();
            if (StringUtils.equals(name, fp.getName())) {
                return fp.getType();
            }
        }
        return null;
    }

    public SimulationChartType getSelectedChart() {
        return selectedChart;
    }

    /**
     * Changing the chart type re-runs the simulation at once through the view.
     */
    void setSelectedChart(SimulationChartType selectedChart) {
        this.selectedChart = selectedChart;
        view.refreshChartType(Messages.enumMessage(selectedChart));
        view.calculateAndDisplaySimulation();
    }

    List<ParameterFormProperty> getParameters() {
        return parameters;
    }

    /**
     * Same first-match scan as getParamType, returning the whole form property.
     */
    FormProperty getParameter(String name) {
        for (ParameterFormProperty pfp : parameters) {
            if (StringUtils.equals(pfp.getProperty().getName(), name))
                return pfp.getProperty();
        }
        return null;
    }

    /**
     * True for an empty list; a data set name that is null or "" makes it false.
     */
    public boolean isFilledNameForAllSeries() {
        boolean allFilled = true;
        for (DataSetDefinition serie : dataSetDefinitions) {
            if (StringUtils.isEmpty(serie.getDataSetName())) {
                allFilled = false;
                break;
            }
        }
        return allFilled;
    }

    /**
     * Checks the function name of each definition, not the data set name; also true for an empty
     * list.
     */
    public boolean isFilledFunctionForAllSeries() {
        boolean allFilled = true;
        for (DataSetDefinition serie : dataSetDefinitions) {
            if (StringUtils.isEmpty(serie.getName())) {
                allFilled = false;
                break;
            }
        }
        return allFilled;
    }

    /**
     * Runs the same evaluation as checkRequiredParameters but changes no state and stops at the
     * first INVALID result; with no data sets it returns true.
     */
    public boolean isAllRequiredParametersFilled() {
        try {
            WorkSession session;
            session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);

            boolean allFilled = true;

            for (DataSetDefinition conf : dataSetDefinitions) {
                Sandbox sandbox = prepareSandbox();
                testService.simulateValueNoFunctionArguments(conf.getType(), conf.getName(), sandbox);

                EvaluationResult result = sandbox.getResult();
                if (result.getStatus() == EvaluationStatus.INVALID) {
                    allFilled = false;
                    break;
                }
            }
            return allFilled;
        } finally {
            SessionManager.unbind();
        }

    }

    /**
     * Parameters are stored as name, type and value; the data set list is handed to the DTO as it
     * stands.
     */
    public void save(SamplesDefinition psc, String name) {
        SimulationDto objectToSave = new SimulationDto();
        objectToSave.setSimulationName(name);
        objectToSave.setSamples(psc);
        objectToSave.setDataSets(dataSetDefinitions);
        for (ParameterFormProperty parameter : parameters) {
            objectToSave.addParameter(parameter.getProperty().getName(), parameter.getProperty().getType(), parameter.getValue());
        }
        simulationService.save(objectToSave);
        UIToolKit.showInfo(Messages.message("common.success"),
                Messages.message("simulation.save.success", name));
    }

    /**
     * Clears the view, then takes the loaded data sets as the new list and rebuilds parameters
     * from the saved arguments. selected ends as the form property whose code equals the samples
     * property name; the last such match wins, and it is null when none matches.
     */
    @Override
    public void openSimulationParameters(String name) {
        view.clearData();
        SimulationDto simulation = simulationService.findByName(name);
        dataSetDefinitions = simulation.getDataSets();
        for (DataSetDefinition dataSet : dataSetDefinitions) {
            view.dataSetConfigurationAdded(dataSet);
        }
        FormProperty selected = null;
        parameters = new ArrayList<>();
        for (TestArgument sp : simulation.getParameters()) {
            FormProperty fp = sxService.getFormPropertyOrDefault(sp.getCode(), sp.getType());
            ParameterFormProperty parameter = new ParameterFormProperty(fp);
            parameter.setValue(String.valueOf(sp.getValue()));

            addParameter(parameter);
            if (sp.getCode().equals(simulation.getSamples().getPropertyName())) {
                selected = fp;
            }
        }
        // Samples are restored before the simulation is recalculated, because the calculation
        // reads them through the view.
        view.reloadSamples(simulation, selected);
        view.calculateAndDisplaySimulation();
    }

    public boolean existsSimulationWithName(String simulationName) {
        return simulationService.checkIfExistsByName(simulationName);
    }

    @Override
    public List<SimulationDescriptorDto> getAvailableSimulations() {
        return simulationService.findAvailableSimulation();
    }

    @Override
    public void removeSimulation(Integer id) {
        simulationService.removeById(id);
    }

    public ObjectReaderWriter getObjectReaderWriter() {
        return readerWriter;
    }

    /**
     * Delegates to the color factory, giving each data set index its chart color.
     */
    public String getColor(int index) {
        return colorFactory.getColor(index);
    }

}
