/*
 * Contract for finding where removal candidates are still used, limited to the given profiles and
 * optionally searching within matrices.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;

@FunctionalInterface
interface SnapshotGlobalSearcher {
    SnapshotSearchResult searchUsagesOf(List<Parameterisable> elementsForRemoval, Set<String> profilesToImport, boolean canSearchWithinMatrix) throws ExecutionException, InterruptedException;
}
