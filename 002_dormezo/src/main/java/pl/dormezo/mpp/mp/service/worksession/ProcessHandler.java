/*
 * One-method callback taking the decision; the force controller passes true.
 */
package pl.dormezo.mpp.mp.service.worksession;

@FunctionalInterface
public interface ProcessHandler {

	void handleProcess(boolean doProcess);
}
