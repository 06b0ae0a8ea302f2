package pl.dormezo.mpp.snapshot.job.exp.function;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Functions snapshot export service interface
 */
@FunctionalInterface
public interface SnapshotExportFunctionService {

	/**
	 * Function export execution
	 * @param rootPath - root export path
	 * @param elementConfiguration - export configuration element
	 * @return export function path
	 */
	Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
