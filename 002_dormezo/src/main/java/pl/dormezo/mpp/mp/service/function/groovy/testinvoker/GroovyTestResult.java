/*
 * Result type returned by GroovyTestInvoker; it adds no members to TestResult.
 */
package pl.dormezo.mpp.mp.service.function.groovy.testinvoker;

import pl.dormezo.mpp.mp.service.function.TestResult;

public class GroovyTestResult extends TestResult {

}
