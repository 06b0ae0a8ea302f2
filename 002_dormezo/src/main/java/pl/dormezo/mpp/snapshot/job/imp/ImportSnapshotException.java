/*
 * Unchecked exception the import jobs throw when a snapshot path or file cannot be read.
 */
package pl.dormezo.mpp.snapshot.job.imp;

public class ImportSnapshotException extends RuntimeException {

  public ImportSnapshotException(String msg) {
    super(msg);
  }

  public ImportSnapshotException(String msg, Exception e) {
    super(msg, e);
  }
}
