package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Snapshot export service definition for domain elements
 */
@FunctionalInterface
public interface SnapshotExportDomainService {
	/**
	 * Exports domain elements to the specified path
	 *
	 * @param rootPath - export path
	 * @param elementConfiguration - snapshot element export configuration
	 */
	Path process(Path rootPath, ElementConfiguration elementConfiguration);
}
