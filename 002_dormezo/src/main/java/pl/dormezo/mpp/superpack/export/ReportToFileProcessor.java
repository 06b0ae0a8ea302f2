/*
 * Contract for a job that writes a report to one or more files, taking a progress listener, and
 * that can be cancelled while running.
 */
package pl.dormezo.mpp.superpack.export;

import java.io.IOException;
import java.util.List;

import pl.dormezo.mpp.imports.ProgressListener;

public interface ReportToFileProcessor {
  /**
   * @return The list of names of stored files
   */
  List<String> createReportAsFile(String sessionUID, ProgressListener progressListener) throws IOException, InterruptedException;

  int howManyPositions();

  void setCancelled();

  String getFileName();

  boolean isMultiProgress();
}
