/*
 * Runs a function test for a profile and returns a TestResult; init receives the FunctionInvoker
 * to use.
 */
package pl.dormezo.mpp.mp.service.function;

import org.tordetra.engine.core.function.FunctionInvoker;

import pl.dormezo.hyperon.runtime.function.FunctionType;

public interface TestInvoker {

    TestResult invoke(String profile);

    void init(FunctionInvoker invoker);

    FunctionType getType();
}
