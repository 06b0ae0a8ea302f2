/*
 * Contract for importing one tag file found at a path as a category, given an access-control flag
 * and an element configuration.
 */
package pl.dormezo.mpp.snapshot.job.imp.tag;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.imports.category.CategoryImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotImportTagService {

    CategoryImportResult importTag(Path path, boolean accessControl, ElementConfiguration configuration) throws IOException;
}
