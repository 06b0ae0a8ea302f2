/*
 * Runs the parameter part of a snapshot export as an ExportJob: export() passes the inherited
 * temporary path and element configuration to the injected parameter service and returns the path
 * that service reports.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class ParamExportJob extends ExportJob {
	private SnapshotExportParamService paramService;

	public ParamExportJob(SnapshotExportParamService paramService, ElementConfiguration elementConfiguration, Path tmpPath,
			SecurityContext securityContext) {
		super(elementConfiguration, tmpPath, securityContext);
		this.paramService = paramService;
	}

	@Override
	public Path export() {
		return paramService.process(tmpPath, elementConfiguration);
	}
}
