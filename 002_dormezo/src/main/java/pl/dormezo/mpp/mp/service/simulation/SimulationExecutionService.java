/*
 * Runs simulations by two routes. A parameter simulation fetches the Simulator bean named
 * parameterSimulator from the Spring context, then initializes it with the parameters, registers
 * the listeners and executes, in that order. A policy-value simulation goes through a
 * LifeSimulationFactory. That factory is created on first use, wired to ParamService as its engine
 * and reused for every later call.
 */
package pl.dormezo.mpp.mp.service.simulation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.LifeSimulationFactory;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.simulation.parameter.ParameterSimulationParameters;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;

@Service
public class SimulationExecutionService {

    private static final String PARAMETER_SIMULATOR_NAME = "parameterSimulator";

    @Autowired
    private MpService service;

    @Autowired
    private ParamService paramService;

    @Autowired
    private ApplicationContext applicationContext;

    private LifeSimulationFactory lifeSimulationFactory;

    public void executeParameterSimulation(ParameterSimulationParameters parameters, SimulationListener... listeners) {
        // getBean is called on every run; whether a new instance comes back depends on that bean's
        // scope.
        Simulator simulator = getSimulatorInstance(PARAMETER_SIMULATOR_NAME);
        simulator.initialize(parameters);
        simulator.registerListeners(listeners);
        simulator.execute();
    }

    public void executeSimulation(PolicyValueSimulationParameters parameters, SimulationListener... listeners) {
        Simulator simulator = prepareSimulatorInstance(parameters, listeners);
        simulator.execute();
    }

    /**
     * Protected, so subclasses can obtain a prepared simulator with its listeners without
     * executing it.
     */
    protected Simulator prepareSimulatorInstance(PolicyValueSimulationParameters parameters, SimulationListener... listeners) {
        // The factory field stays null until the first policy-value simulation needs it.
        if (lifeSimulationFactory == null) {
            setupLifeSimulation();
        }
        return lifeSimulationFactory.createSimulation(parameters, listeners);
    }

    protected Simulator getSimulatorInstance(final String simulatorName) {
        Simulator simulator = applicationContext.getBean(simulatorName, Simulator.class);
        return simulator;
    }


    private void setupLifeSimulation() {
        lifeSimulationFactory = new LifeSimulationFactory();
        lifeSimulationFactory.setEngine(paramService);
    }
}
