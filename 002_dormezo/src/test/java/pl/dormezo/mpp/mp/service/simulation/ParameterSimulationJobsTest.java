/*
 * Runs a parameter simulation over two listed samples of client.age, then saves, reopens and
 * removes a simulation definition built from the same samples and data set. A rate parameter is
 * first created with its rows inside a bound work session. The run fills a DataSetResultBuilder
 * whose collected values are checked only after the save, open and remove steps. The reopened DTO
 * is read before removal, so its samples and data sets can still be asserted once the stored
 * simulation is gone.
 */
package pl.dormezo.mpp.mp.service.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.mpp.BackendTest;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.sandbox.SandboxInspector;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResultBuilder;
import pl.dormezo.mpp.mp.simulation.parameter.ParameterSimulationParameters;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;

/**
 * The visualization screen on the program's backend: a data series of a parameter the user is
 * editing is computed for listed samples of a context path, and the simulation is saved, opened
 * and removed.
 */
public class ParameterSimulationJobsTest extends BackendTest {

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private SandboxInspector inspector;
    @Autowired
    private SimulationExecutionService execution;
    @Autowired
    private SimulationService simulations;

    @Test
    public void seriesIsComputedForEverySampleAndTheSimulationIsSavedOpenedAndRemoved() {
        rateParameter("vis.rate");
        // With LIST_BASED samples the settings list the sample points, and the assertion below
        // expects one series value per point, in list order: "30" first, then "50".
        SamplesDefinition samples = new SamplesDefinition();
        samples.setPropertyName("client.age");
        samples.setPropertyType("string");
        samples.setSamplesType(Samples.Type.LIST_BASED);
        samples.setSettings(Arrays.asList("30", "50"));
        // The data set named rates reads the parameter vis.rate at each sample point, and that
        // name is what the result carries back.
        DataSetDefinition series = new DataSetDefinition();
        series.setDataSetName("rates");
        series.setType("parameter");
        series.setName("vis.rate");
        ParameterSimulationParameters run = new ParameterSimulationParameters();
        run.setSamples(samples);
        run.addDataSetConfigurations(Collections.singletonList(series));
        run.setParamContext(new Sandbox(inspector));
        DataSetResultBuilder results = new DataSetResultBuilder();

        as("sam", () -> {
            execution.executeParameterSimulation(run, results);
            return null;
        });
        SimulationDto simulation = new SimulationDto();
        simulation.setSimulationName("vis1");
        simulation.setSamples(samples);
        simulation.setDataSets(Collections.singletonList(series));
        simulation.addParameter("client.age", "string", "30");
        as("sam", () -> {
            simulations.save(simulation);
            return null;
        });
        SimulationDto opened = simulations.findByName("vis1");
        // Removal goes by id, so the id is taken from the descriptor named vis1 in the available
        // list; get() throws NoSuchElementException if no such descriptor exists.
        simulations.removeById(simulations.findAvailableSimulation().stream()
                .filter(d -> "vis1".equals(d.getName())).findFirst().get().getId());

        DataSetResult rates = results.getSimulationResult().get(0);
        assertEquals("rates", rates.getName());
        // stripTrailingZeros makes the check independent of scale: a value 3.00 becomes "3" and
        // 1.50 becomes "1.5", matching ages 30 and 50.
        assertEquals(Arrays.asList("1.5", "3"), rates.getValues().stream()
                .map(v -> ((ParamValue) v).getBigDecimal().stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("30", "50"), opened.getSamples().getSettings());
        assertEquals("vis.rate", opened.getDataSets().get(0).getName());
        // Confirms the removal: the name no longer exists even though opened still holds the data
        // read before it.
        assertFalse(simulations.checkIfExistsByName("vis1"));
    }

    /** Parameter "code": client.age 30 gives 1.5, 50 gives 3, in the session of "sam". */
    private void rateParameter(String code) {
        ParameterDto parameter = ageRateParameter(code, "integer", "client.age");
        as("sam", () -> {
            // The parameter and its rows are created while the session is bound, so they belong to
            // the session of sam.
            SessionManager.bind(sessions.getWorkSession(true));
            try {
                List<String[]> rows = Arrays.asList(new String[]{"30", "1.5"}, new String[]{"50", "3"});
                crud.addRows(parameters.createParameter(parameter).getId(), rows);
                return null;
            } finally {
                // unbind runs in finally, so the binding never outlives the action, even when
                // creating the parameter or adding rows throws.
                SessionManager.unbind();
            }
        });
    }
}
