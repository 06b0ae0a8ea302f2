/*
 * Generic contract for writing extra outcomes of type T into a snapshot import result.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

@FunctionalInterface
public interface ResultEnricher<T> {

    void enrichResult(SnapshotImportResult result, T elementsForEnrichment);
}
