/*
 * Contract for loading the domain element configuration of one profile, looked up by profile code.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import pl.dormezo.mpp.snapshot.model.DomainElementsModel;

@FunctionalInterface
public interface DomainConfigExportService {
	DomainElementsModel getDomainConfiguration(String profileCode);
}
