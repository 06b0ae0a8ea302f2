package pl.dormezo.mpp.controller.sonar;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.service.sonar.FunctionResult;

/**
 * Sonar model
 */
public class SonarModel {

  /**
   * Results keep the order in which they were added. The getter returns this same mutable list, so
   * callers share it.
   */
  private final List<FunctionResult> functions = new ArrayList<>();

  /**
   * Add sonar report
   *
   * @param f result of validation
   */
  public void addFunctionReport(FunctionResult f) {
    functions.add(f);
  }

  /**
   * Return sonar report
   *
   * @return sonar report
   */
  public List<FunctionResult> getFunctions() {
    return functions;
  }
}
