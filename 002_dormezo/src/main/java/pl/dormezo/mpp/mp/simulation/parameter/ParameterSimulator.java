/*
 * Runs a parameter simulation over data sets and samples. For each data set it resets the sandbox
 * context and writes that data set's overwritten parameters. Before each sample it resets the
 * context again, sets the sample property, and computes the data set's parameter or function
 * value. Progress is published as ParameterSimulationEvents through a listener support object, so
 * callers must call initialize, then registerListeners, then execute. A work session is bound for
 * the length of the run and unbound afterwards, even on failure.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.tordetra.engine.core.context.ParamContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.mp.simulation.Simulator;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListenerSupport;
import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.sandbox.Sandbox;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.simulation.samples.SamplesFactory;

/**
 * Prototype scope gives each lookup its own instance, because parameters and listeners are per-run
 * state held in fields.
 */
@Component
@Scope("prototype")
public class ParameterSimulator implements Simulator {

  private ParameterSimulationParameters parameters;
  private SimulationListenerSupport listenerSupport;

  @Autowired
  private MpService service;
  
  @Autowired
  private WorkSessionService workSessionService;
  
  public static final String ELEMENT_TYPE_PARAMETER = "parameter";
  public static final String ELEMENT_TYPE_FUNCTION = "function";
  
  @Override
  public void initialize(Object parameters) {
    // Creates a fresh listener support and so discards listeners from any earlier run; listeners
    // must be registered after this call.
    this.parameters = (ParameterSimulationParameters)parameters;
    this.listenerSupport = new SimulationListenerSupport();
  }

  @Override
  public void registerListeners(SimulationListener... listeners) {
    listenerSupport.registerListeners(Arrays.asList(listeners));
  }

  @Override
  public void execute() {
    try {
      WorkSession session = workSessionService.getWorkSession(false);
      SessionManager.bind(session);
      
      // Samples are built once, before the start event, and reused for every data set, so the
      // Samples object is iterated once per data set.
      Samples<?> samples = prepareSamples();
      riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_AFTER_INITIAILZE));
  
      for (DataSetDefinition dataSet : this.parameters.getDataSets()) {
        initializeBeforeDataSetCalulation(dataSet);
        calculateDataSet(dataSet, samples);
      }
      
      riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_SIMULATION_FINISHED)); 
    } finally {
      SessionManager.unbind();
    }
  }

  protected void calculateDataSet(DataSetDefinition dataSet, Samples<?> samples) {    
    riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_BEFORE_DATA_SET_CALCULATION).withDataSet(dataSet));
    
    for (Object sample : samples) {
      initializeBeforeSampleCalculation(dataSet, sample);
      caluclateSample(dataSet, sample);
    }
    
    riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_AFTER_DATA_SET_CALCULATION).withDataSet(dataSet));
  }

  private void caluclateSample(DataSetDefinition dataSet, Object sample) {
    riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_BEFORE_SAMPLE_CALCULATION).withDataSet(dataSet).withSampleValue(sample, null));
    // Only the data set's type and name drive the calculation; the sample reaches it solely
    // through the shared context set just before.
    Object value = calulateValue(dataSet.getType(), dataSet.getName(), parameters.getParamContext());
    riseEvent(ParameterSimulationEvent.newEvent(this, ParameterSimulationEvent.EVENT_AFTER_SAMPLE_CALCULATION).withDataSet(dataSet).withSampleValue(sample, value));
  }

  protected Samples<?> prepareSamples() {
    SamplesDefinition samplesDefinition = parameters.getSamples();
    // Builds concrete samples from the definition's samples type, property type and settings; a
    // null samples definition throws NullPointerException here.
    Samples<?> samples = new SamplesFactory().createSamples(samplesDefinition.getSamplesType(), samplesDefinition.getPropertyType(), samplesDefinition.getSettings());
    return samples;
  }

  private void initializeBeforeSampleCalculation(DataSetDefinition dataSet, Object sample) {
    Sandbox sctx = (Sandbox) parameters.getParamContext();
    sctx.reset();
    // Stores the current sample under the configured property name, with null as the middle
    // argument, in the context the calculation reads.
    sctx.set(parameters.getSamples().getPropertyName(), null, sample);
  }

  private void initializeBeforeDataSetCalulation(DataSetDefinition dataSet) {
    Sandbox sctx = (Sandbox) parameters.getParamContext();
    sctx.reset();
    // Writes each overwritten parameter of the data set, by key, into the freshly reset sandbox.
    for (Map.Entry<String, Object> p : dataSet.getOverwrittenParameters().entrySet()) {
      sctx.set(p.getKey(), null, p.getValue());
    }
  }

  /**
   * Chooses by element type string: "parameter" reads the value through the service using the
   * given context, while "function" runs the function in the session with an empty argument list
   * and requires the context to be a Sandbox.
   */
  public Object calulateValue(String type, String name, ParamContext context) {
    if (ELEMENT_TYPE_PARAMETER.equals(type)) {
      return service.get(name, context);   
    } else if (ELEMENT_TYPE_FUNCTION.equals(type)) {
      return service.simulateFunctionInSession(name, (Sandbox)context, Collections.emptyList());
    }
    
    // Any other type, including null, aborts the run with a RuntimeException, which leaves execute
    // after the session is unbound.
    throw new RuntimeException("unknown element type");
  }

  private void riseEvent(ParameterSimulationEvent event) {
    listenerSupport.dispatchEvent(event);
  }
}
