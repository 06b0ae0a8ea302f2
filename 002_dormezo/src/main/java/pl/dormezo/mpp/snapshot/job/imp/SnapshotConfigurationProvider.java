package pl.dormezo.mpp.snapshot.job.imp;

import java.nio.file.Path;
import java.util.Map;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

/**
 * Provides configuration based on rootPath with configuration definition for each snapshot element
 */
@FunctionalInterface
public interface SnapshotConfigurationProvider {

  /**
   * Gives one configuration per snapshot element found under rootPath. The map must not be null,
   * though it may be empty.
   */
  @NotNull
  Map<SnapshotElement, ElementConfiguration> buildConfigurationForElementsFrom(@NotNull Path rootPath);
}
