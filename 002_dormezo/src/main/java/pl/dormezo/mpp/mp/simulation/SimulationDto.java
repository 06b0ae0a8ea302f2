/*
 * Mutable holder for a named simulation: the data sets to compute, the samples definition to
 * iterate over, and a list of sandbox arguments. The arguments can be replaced as a whole through
 * setParameters or appended one at a time through addParameter.
 */
package pl.dormezo.mpp.mp.simulation;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.simulation.parameter.DataSetDefinition;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;

public class SimulationDto {
	private String simulationName;
	
	/**
	 * Starts null, unlike parameters, so getDataSets returns null until setDataSets is called.
	 */
	private List<DataSetDefinition> dataSets;
	/**
	 * Initialised empty so addParameter works without a prior setter; after setParameters, later
	 * additions go into the list the caller passed in.
	 */
	private List<SandboxArgument> parameters = new ArrayList<>();
	private SamplesDefinition samples;
	
	public String getSimulationName() {
		return simulationName;
	}
	
	public void setSimulationName(String simulationName) {
		this.simulationName = simulationName;
	}
	
	public List<DataSetDefinition> getDataSets() {
		return dataSets;
	}
	
	public void setDataSets(List<DataSetDefinition> dataSets) {
		this.dataSets = dataSets;
	}

    public List<SandboxArgument> getParameters() {
        return parameters;
    }

    public void setParameters(List<SandboxArgument> parameters) {
        this.parameters = parameters;
    }

    public SamplesDefinition getSamples() {
		return samples;
	}
	
	public void setSamples(SamplesDefinition samples) {
		this.samples = samples;
	}

    /**
     * Wraps code, type and value in a new SandboxArgument and appends it; this throws
     * NullPointerException if setParameters was given null.
     */
    public void addParameter(String code, String type, String value) {
        SandboxArgument newParameter = new SandboxArgument(code, type, value);
        parameters.add(newParameter);
    }
}
