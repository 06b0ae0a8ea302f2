package pl.dormezo.mpp.snapshot.job.imp;

import java.util.concurrent.ExecutionException;

import javax.validation.constraints.NotNull;

import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

/**
 * Responsible for processing data after import.
 */
@FunctionalInterface
public interface PostImportProcessor {

  /**
   * Process all actions directly after import.
   *
   * @param configuration import configuration
   * @param importResult  result of importing
   */
  void afterImport(@NotNull ImportConfiguration configuration, @NotNull SnapshotImportResult importResult)
      throws ExecutionException, InterruptedException;
}
