/*
 * Empty TestLogger subclass, passed to test scripts as their log argument.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import pl.dormezo.mpp.mp.service.function.TestLogger;

class RhinoTestLogger extends TestLogger {
}
