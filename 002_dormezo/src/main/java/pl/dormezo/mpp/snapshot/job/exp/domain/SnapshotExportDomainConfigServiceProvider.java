/*
 * Chooses the DomainConfigExportService to use for a given export element configuration, which
 * must not be null.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotExportDomainConfigServiceProvider {
	DomainConfigExportService getConfigService(@NotNull ElementConfiguration elementConfiguration);
}
