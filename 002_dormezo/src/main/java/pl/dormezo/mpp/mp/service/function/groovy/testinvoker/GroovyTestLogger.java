/*
 * Passed to Groovy test scripts as their log argument; it adds no members to TestLogger.
 */
package pl.dormezo.mpp.mp.service.function.groovy.testinvoker;

import pl.dormezo.mpp.mp.service.function.TestLogger;

public class GroovyTestLogger extends TestLogger {

}
