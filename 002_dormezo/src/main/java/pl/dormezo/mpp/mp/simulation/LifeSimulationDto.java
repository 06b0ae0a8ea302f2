/*
 * Mutable holder pairing a simulation's name with its policy value simulation parameters. Both are
 * filled through setters and read back through getters, and neither field has a default, so both
 * start null.
 */
package pl.dormezo.mpp.mp.simulation;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;

public class LifeSimulationDto {
	private String simulationName;
	private PolicyValueSimulationParameters parameters;

	public String getSimulationName() {
		return simulationName;
	}
	
	public void setSimulationName(String simulationName) {
		this.simulationName = simulationName;
	}

	public PolicyValueSimulationParameters getParameters() {
		return parameters;
	}
	
	public void setParameters(PolicyValueSimulationParameters parameters) {
		this.parameters = parameters;
	}
}
