/*
 * Serializable description of the samples a parameter simulation iterates over: the context
 * property that receives each sample, the kind of Samples to build, the value type, and string
 * settings passed to the factory.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.io.Serializable;
import java.util.List;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;

public class SamplesDefinition implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Name under which the simulator stores each sample in the sandbox before computing a value.
   */
  private String propertyName;

  private Samples.Type samplesType;

  private String propertyType;

  /**
   * Passed unchanged to SamplesFactory together with samplesType and propertyType; how it is read
   * depends on the factory.
   */
  private List<String> settings;

  public String getPropertyType() {
    return propertyType;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public List<String> getSettings() {
    return settings;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public void setPropertyType(String propertyType) {
    this.propertyType = propertyType;
  }

  public void setSamplesType(Samples.Type samplesType) {
    this.samplesType = samplesType;
  }

  public Samples.Type getSamplesType() {
    return samplesType;
  }

  public void setSettings(List<String> settings) {
    this.settings = settings;
  }

}
