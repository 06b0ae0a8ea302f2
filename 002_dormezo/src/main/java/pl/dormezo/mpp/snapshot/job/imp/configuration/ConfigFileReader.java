/*
 * Declares the single operation that turns a configuration file path into a RootConfigModel.
 */
package pl.dormezo.mpp.snapshot.job.imp.configuration;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.job.exp.configuration.RootConfigModel;

@FunctionalInterface
public interface ConfigFileReader {
    RootConfigModel readConfigFile(Path configPath);
}
