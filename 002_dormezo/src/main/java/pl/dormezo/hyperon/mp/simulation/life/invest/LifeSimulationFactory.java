/*
 * Builds ready-to-run simulations: each call makes a new InvestPolicyValueSimulation on the stored
 * engine, initializes it with the parameters and only then registers the listeners, so setEngine
 * must be called before createSimulation.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamService;

/**
 * Makes policy value simulations that evaluate through the engine it was given.
 */
public class LifeSimulationFactory {

    private HyperonEngine engine;

    public void setEngine(ParamService paramService) {
        // The ParamService is stored as the HyperonEngine that every later simulation evaluates
        // through.
        this.engine = paramService;
    }

    /**
     * @return a simulation of the parameters, reporting to the listeners, ready to execute
     */
    public Simulator createSimulation(PolicyValueSimulationParameters parameters, SimulationListener... listeners) {
        Simulator simulator = new InvestPolicyValueSimulation(engine);
        simulator.initialize(parameters);
        simulator.registerListeners(listeners);
        return simulator;
    }
}
