/*
 * Empty TestResult subclass that RhinoTestInvoker fills per test run.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import pl.dormezo.mpp.mp.service.function.TestResult;

public class RhinoTestResult extends TestResult {
}
