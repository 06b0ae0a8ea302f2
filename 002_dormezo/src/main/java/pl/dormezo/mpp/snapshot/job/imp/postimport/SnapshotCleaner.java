/*
 * Contract for deleting the elements a search result marks as removable.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

@FunctionalInterface
interface SnapshotCleaner {
    void deleteElements(SnapshotSearchResult elementsToBeRemoved);
}
