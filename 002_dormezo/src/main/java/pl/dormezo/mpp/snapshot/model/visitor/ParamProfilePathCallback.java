/*
 * Writes parameters into the snapshot on each region version visit. They come from a multimap
 * keyed by profile, region and version display names. Each one is handed, with the version path,
 * to the injected writer. Profile and region events are no-ops.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.parameter.ParamWriter;
import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

/**
 * {@link ProfilePathCallback} that is responsible for writing parameters.
 */
public class ParamProfilePathCallback extends ProfilePathCallbackAdapter {
    private final ParamWriter paramWriter;

    private final Multimap<RegionVersionKey, ParameterDtoAdapter> params;

    public ParamProfilePathCallback(ParamWriter paramWriter, Multimap<RegionVersionKey, ParameterDtoAdapter> params) {
        this.paramWriter = paramWriter;
        this.params = params;
    }

    @Override
    public void onVersion(Path path, ProfileModel profile, RegionModel region, RegionVersionModel version)
            throws IOException {
        // The key is rebuilt from the current models' display names, so it must be built the same
        // way when the multimap is filled.
        Collection<ParameterDtoAdapter> paramsInRegion = params.get(new RegionVersionKey(profile.getDisplayName(),
                region.getDisplayName(), version.getDisplayName()));

        if (CollectionUtils.isEmpty(paramsInRegion)) {
            return;
        }

        // Parameters are written in the multimap's iteration order for this key.
        for (ParameterDtoAdapter param : paramsInRegion) {
            paramWriter.write(path, param);
        }
    }
}
