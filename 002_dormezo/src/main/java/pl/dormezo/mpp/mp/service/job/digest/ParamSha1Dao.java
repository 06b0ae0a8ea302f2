/*
 * Data access for counting parameter entries and writing recomputed SHA-1 codes in batches.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.List;

public interface ParamSha1Dao {

    int countAllEntries();

    void updateSha1Values(final List<UpdateSha1Request> buffer);
}
