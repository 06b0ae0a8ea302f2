/*
 * Listener that turns a parameter simulation's event stream into one DataSetResult per data set.
 * It relies on the simulator's call order: the start event creates the result list, each
 * before-data-set event opens a new result, after-sample events add sample/value pairs to it, and
 * the after-data-set event appends it to the list and closes it.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.mp.simulation.event.SimulationEvent;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;

public class DataSetResultBuilder implements SimulationListener {
  private List<DataSetResult> result;
  private DataSetResult currentDataSetResult;

  @Override
  public void onEvent(SimulationEvent event) {
    String operationName = event.getEventName();
    // Any event not of this type fails here with ClassCastException, before its name is checked.
    ParameterSimulationEvent parameterEvent = (ParameterSimulationEvent) event;

    if (operationName.equals(ParameterSimulationEvent.EVENT_AFTER_INITIAILZE)) {
      result = new ArrayList<DataSetResult>();
    } else if (operationName.equals(ParameterSimulationEvent.EVENT_BEFORE_DATA_SET_CALCULATION)) {
      currentDataSetResult = new DataSetResult();
      currentDataSetResult.setName(parameterEvent.getDataSet().getDataSetName());
    } else if (operationName.equals(ParameterSimulationEvent.EVENT_AFTER_DATA_SET_CALCULATION)) {
      result.add(currentDataSetResult);
      currentDataSetResult = null;
    } else if (operationName.equals(ParameterSimulationEvent.EVENT_AFTER_SAMPLE_CALCULATION)) {
      // Before-sample, finished and unknown events fall through untouched; this put needs an open
      // data set, otherwise currentDataSetResult is null.
      currentDataSetResult.put(parameterEvent.getSample(), parameterEvent.getSampleValue());
    }
  }

  /**
   * Returns null before the start event; afterwards the same list grows as each data set
   * completes.
   */
  public List<DataSetResult> getSimulationResult() {
    return result;
  }
}
