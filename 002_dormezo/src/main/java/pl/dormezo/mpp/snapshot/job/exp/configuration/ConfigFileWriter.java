package pl.dormezo.mpp.snapshot.job.exp.configuration;

import java.nio.file.Path;

/**
 * Writer for generating configuration files
 *
 */
@FunctionalInterface
public interface ConfigFileWriter {
    /**
     * Writes configuration to file
     *
     * @param config            - configuration for writing
     * @param snapshotDirectory - path to folder with snapshot
     * @return - path to generated config file
     */
    Path writeConfig(RootConfigModel config, Path snapshotDirectory);
}
