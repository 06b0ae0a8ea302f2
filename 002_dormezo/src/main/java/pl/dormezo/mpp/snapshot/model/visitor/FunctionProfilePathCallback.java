/*
 * Writes each function body into the snapshot when a region version is visited. The functions are
 * looked up after being grouped beforehand by profile, region and version display names. Profile
 * and region events do nothing here.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionBodyWriter;
import pl.dormezo.mpp.snapshot.model.FunctionDtoAdapter;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * {@link ProfilePathCallback} that is responsible for writing functions.
 */
public class FunctionProfilePathCallback extends ProfilePathCallbackAdapter {
    /**
     * Keys must match the three display names exactly as the visitor's models report them, or the
     * version finds no functions.
     */
    private final Multimap<RegionVersionKey, FunctionDtoAdapter> functions;

    public FunctionProfilePathCallback(Multimap<RegionVersionKey, FunctionDtoAdapter> functions) {
        Preconditions.checkNotNull(functions);
        this.functions = functions;
    }

    @Override
    public void onVersion(Path path, ProfileModel profile, RegionModel region, RegionVersionModel version)
            throws IOException {
        Collection<FunctionDtoAdapter> functionInRegion = functions.get(new RegionVersionKey(profile.getDisplayName(),
                region.getDisplayName(), version.getDisplayName()));

        // Guava's Multimap.get returns an empty collection for a missing key, so a version without
        // functions returns here and produces no files.
        if (CollectionUtils.isEmpty(functionInRegion)) {
            return;
        }

        FunctionBodyWriter writer = new FunctionBodyWriter();
        for (FunctionDtoAdapter function : functionInRegion) {
            // Each function resolves its own file location below the version path; one writer
            // instance is shared across the loop.
            Path functionPath = PathUtils.createFile(function.getPath(path));
            writer.write(function.getFunction().getName(), functionPath, FunctionModelFactory.create(function.getFunction()));
        }
    }
}
