/*
 * Lets the par-fun importer stay ignorant of element kinds: per element it asks whether to
 * postpone, then imports it as global or regional. The files map is keyed by extension, e.g. a
 * parameter's definition and matrix.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import java.nio.file.Path;
import java.util.Map;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

/**
 * Imports one function or parameter found by {@link ParFunImporter}: its code and the snapshot files
 * sharing its base name, by extension.
 *
 * @param <T> type of the import result
 */
public interface ParFunElementImporter<T extends ImportResult> {

    T importGlobalElement(String code, Map<String, Path> filesByExtension);

    T importRegionParamElement(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension);

    /**
     * Whether a regional element must wait until every other element of the snapshot has been
     * imported (as an alias waits for its master).
     */
    boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension);

    /**
     * The same question for a global element, which has no region info.
     */
    default boolean shouldPostponeImport(String code, Map<String, Path> filesByExtension) {
        // A null region info stands for the global case, so implementations must accept null
        // there.
        return shouldPostponeImport(code, null, filesByExtension);
    }
}
