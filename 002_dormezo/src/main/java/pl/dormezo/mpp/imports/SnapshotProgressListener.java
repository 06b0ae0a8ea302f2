/*
 * Receives start and finish notifications for the import of each snapshot element.
 */
package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.snapshot.SnapshotElement;

public interface SnapshotProgressListener {
    
    void onStartElementImport(SnapshotElement element);

    void onFinishElementImport(SnapshotElement element);

}
