/*
 * Input for a parameter simulation: the data sets to compute, the definition of the samples to
 * iterate over, and the parameter context in which each value is computed.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.tordetra.engine.core.context.ParamContext;

public class ParameterSimulationParameters {
    /**
     * Starts empty and only grows; addDataSetConfigurations appends, so calling it twice keeps
     * both batches.
     */
    private List<DataSetDefinition> dataSets = new ArrayList<>();
    private SamplesDefinition samples;
    /**
     * Excluded from JSON, so it must be set in code through setParamContext; the simulator casts
     * it to Sandbox.
     */
    @JsonIgnore
    private ParamContext paramContext;

    public List<DataSetDefinition> getDataSets() {
        return dataSets;
    }

    public SamplesDefinition getSamples() {
        return samples;
    }

    /**
     * Appends rather than replaces; passing a null list throws NullPointerException from addAll.
     */
    public void addDataSetConfigurations(List<DataSetDefinition> dataSets) {
        this.dataSets.addAll(dataSets);
    }

    public void setSamples(SamplesDefinition samples) {
        this.samples = samples;
    }

    public ParamContext getParamContext() {
        return paramContext;
    }

    public void setParamContext(ParamContext paramContext) {
        this.paramContext = paramContext;
    }
}
