package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Parameters snapshot export service interface
 */
@FunctionalInterface
public interface SnapshotExportParamService {

	/**
	 * Parameter export execution
	 * @param rootPath - root export path
	 * @param elementConfiguration - export configuration element
	 * @return export param path
	 */
	Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
