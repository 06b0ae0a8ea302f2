/*
 * Export job for domain elements that passes its inherited element configuration and temporary
 * path to a SnapshotExportDomainService and returns the path that service reports.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

/**
 * Export job class for domain elements based on configuration
 */
public class DomainExportJob extends ExportJob {

	private SnapshotExportDomainService domainService;

	public DomainExportJob(SnapshotExportDomainService domainService,
						   ElementConfiguration elementConfiguration,
						   Path tmpPath,
						   SecurityContext securityContext) {
		super(elementConfiguration, tmpPath, securityContext);
		this.domainService = domainService;
	}

	@Override
	public Path export() {
		// With SnapshotExportDomainServiceImpl this is the domain root directory under tmpPath,
		// not a per-profile directory.
		return domainService.process(tmpPath, elementConfiguration);
	}
}
