/*
 * Holds one chart series of a parameter simulation as a plain serializable bean. The simulation
 * reads the type and name to pick what to compute for each sample, and applies the override map on
 * top of its own context. The override map is handed out by reference, so edits through its getter
 * change this definition.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One series of a parameter simulation: its name on the chart, the element computed for each
 * sample (type "parameter" or "function" and its name), and the context values this series sets
 * over the simulation's own (property path to value).
 */
public class DataSetDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so the label and toString never show null for an unnamed
     * series.
     */
    private String dataSetName = "";
    private String type;
    private String name;
    /**
     * A LinkedHashMap, so overrides iterate and print in the order they were put.
     */
    private Map<String, Object> overwrittenParameters = new LinkedHashMap<>();

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live map; callers change the overrides through it.
     */
    public Map<String, Object> getOverwrittenParameters() {
        return overwrittenParameters;
    }

    @Override
    public String toString() {
        return "DataSetDefinition[" + dataSetName + ": " + type + " " + name + ", overrides=" + overwrittenParameters + "]";
    }
}
