/*
 * Event raised by the parameter simulator at each stage of a run, identified by one of the name
 * constants below. It can optionally carry the data set, and a sample with its computed value.
 * Instances are made through newEvent and then filled fluently with withDataSet and
 * withSampleValue, which mutate and return the same object.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;

public class ParameterSimulationEvent extends SimulationEvent {
  private static final long serialVersionUID = 1L;

  /**
   * The constant's name differs from its string value; listeners compare by value, so this marks
   * the start of a run.
   */
  public static final String EVENT_AFTER_INITIAILZE = "SIMULATION_STARTED";
  public static final String EVENT_SIMULATION_FINISHED = "SIMULATION_FINISHED";

  public static final String EVENT_BEFORE_SAMPLE_CALCULATION = "BEFORE_SAMPLE_CALCULATION";
  public static final String EVENT_AFTER_SAMPLE_CALCULATION = "AFTER_SAMPLE_CALCULATION";

  public static final String EVENT_BEFORE_DATA_SET_CALCULATION = "BEFORE_DATA_SET_CALCULATION";
  public static final String EVENT_AFTER_DATA_SET_CALCULATION = "AFTER_DATA_SET_CALCULATION";

  /**
   * Transient, so serializing an event keeps its name and source but drops this payload.
   */
  private transient DataSetDefinition dataSet;
  private transient Object sample;
  private transient Object sampleValue;

  ParameterSimulationEvent(Object source, String eventName) {
    super(source, eventName);
  }

  public DataSetDefinition getDataSet() {
    return dataSet;
  }

  public Object getSample() {
    return sample;
  }

  public Object getSampleValue() {
    return sampleValue;
  }

  public static ParameterSimulationEvent newEvent(Object source, String eventName) {
    return new ParameterSimulationEvent(source, eventName);
  }

  public ParameterSimulationEvent withDataSet(DataSetDefinition dataSet) {
    this.dataSet = dataSet;
    return this;
  }

  /**
   * Before-sample events pass null as the value, since the value is only known after the
   * calculation.
   */
  public ParameterSimulationEvent withSampleValue(Object sample, Object sampleValue) {
    this.sample = sample;
    this.sampleValue = sampleValue;
    return this;
  }
}
