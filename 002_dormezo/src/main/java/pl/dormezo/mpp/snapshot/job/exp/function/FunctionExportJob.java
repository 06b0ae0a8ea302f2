/*
 * Runs the function part of a snapshot export as an ExportJob: export() hands the inherited
 * temporary path and element configuration to the injected function service and returns the path
 * that service reports.
 */
package pl.dormezo.mpp.snapshot.job.exp.function;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class FunctionExportJob extends ExportJob {
	private SnapshotExportFunctionService functionService;

	public FunctionExportJob(SnapshotExportFunctionService functionService, ElementConfiguration elementConfiguration,
			Path tmpPath, SecurityContext sc) {
		super(elementConfiguration, tmpPath, sc);
		this.functionService = functionService;
	}

	@Override
	public Path export() {
		return functionService.process(tmpPath, elementConfiguration);
	}
}
