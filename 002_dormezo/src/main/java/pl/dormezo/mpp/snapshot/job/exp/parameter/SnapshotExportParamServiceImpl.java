/*
 * Exports parameters into the parameter section of a snapshot directory. process reads the
 * parameters selected by the element configuration, groups them by RegionVersionKey, and returns
 * null without creating anything when there are none. Otherwise it creates the section directory,
 * lets a profile visitor write profile-scoped parameters, and then writes global parameters under
 * the global directory, with ParamWriter doing the writing in both cases. Any IOException stops
 * the export and is logged and rethrown as ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.exp.ExportParameterizationDataProvider;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotProfileModelService;
import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.visitor.ParamProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.RelativeProfilePathCreationStrategy;

@Service
public class SnapshotExportParamServiceImpl implements SnapshotExportParamService {
	private static final Logger log = LoggerFactory.getLogger(SnapshotExportParamServiceImpl.class);
	private final ParameterizationService<ParameterDto> paramService;
	private final SnapshotProfileModelService snapshotModelService;
	/**
	 * The same writer is used by the profile callback and the global loop, so both write
	 * parameters in the same way.
	 */
	private final ParamWriter paramWriter;

	@Autowired
	public SnapshotExportParamServiceImpl(ParameterizationService<ParameterDto> paramService,
			SnapshotProfileModelService snapshotModelService, ParamWriter paramWriter) {
		this.paramService = paramService;
		this.snapshotModelService = snapshotModelService;
		this.paramWriter = paramWriter;
	}

	/**
	 * Execute param export and return path where params has been exported
	 *
	 * @param rootPath             - root path for export
	 * @param elementConfiguration - export configuration element
	 * @return section path if there were any parameters to export
	 */
	@Override
	public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
		// The stream is consumed once, by the grouping on the next line.
		Stream<ParameterDto> parameters = ExportParameterizationDataProvider.getData(paramService, elementConfiguration);
		Multimap<RegionVersionKey, ParameterDtoAdapter> groupedParams = groupByRegionVersion(parameters);
		// When no parameters are selected, no directory is created and null tells the caller there
		// is no parameter section.
		if (groupedParams.isEmpty()) {
			return null;
		}
		try {
			Path paramsPath = PathUtils.createPath(rootPath, SnapshotElement.PARAM.getRootDirectory());
			// Profile parameters are written first, then global ones, into the same section
			// directory.
			createProfileParams(paramsPath, groupedParams, elementConfiguration);
			// When no parameter is global, Guava's get returns an empty collection, which
			// createGlobalParams skips.
			createGlobalParams(paramsPath, groupedParams.get(RegionVersionKey.GLOBAL));

			return paramsPath;
		} catch (IOException e) {
			log.error("Error exporting param snapshot", e);
			throw new ExportSnapshotException("Error exporting param snapshot", e);
		}
	}

	/**
	 * Group parameters by {@link RegionVersionKey}
	 *
	 * @param params all parameters
	 * @return grouped parameters
	 */
	private Multimap<RegionVersionKey, ParameterDtoAdapter> groupByRegionVersion(Stream<ParameterDto> params) {
		Multimap<RegionVersionKey, ParameterDtoAdapter> result = ArrayListMultimap.create();
		// Parameters with equal keys are all kept, in stream order, under that one key.
		params.forEach(param -> result.put(getRegionVersionKey(param), new ParameterDtoAdapter(param)));
		return result;
	}

	/**
	 * Factory RegionVersionKey for parameter
	 *
	 * @param param parameter
	 * @return region version key
	 */
	private RegionVersionKey getRegionVersionKey(ParameterDto param) {
		// Every global parameter maps to the single GLOBAL key, so all of them end up in one
		// collection.
		if (param.isGlobalParameter()) {
			return RegionVersionKey.GLOBAL;
		}
		return new RegionVersionKey(param.getProfileCode(), param.getRegionCode(), param.getRegionVersionNumber());
	}

	/**
	 * Process parameters, create paths and export parameter files
	 * @param paramsPath - directory for export
	 * @param params     - parameters
	 * @throws IOException any file export failed
	 */
	private void createProfileParams(Path paramsPath, Multimap<RegionVersionKey, ParameterDtoAdapter> params,
			ElementConfiguration elementConfiguration) throws IOException {
		Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);
		// Without profiles, profile-scoped parameters are not written and the profiles directory
		// is not created; global ones are still exported.
		if (CollectionUtils.isEmpty(profiles)) {
			return;
		}

		// The callback receives the ParamWriter and the whole multimap, global entries included.
		ProfileVisitor visitor = new ProfilePathCreationVisitor(PathUtils.createPath(paramsPath, SnapshotPath.PROFILES.getPath()),
				new RelativeProfilePathCreationStrategy(), new ParamProfilePathCallback(paramWriter, params));
		for (ProfileModel profile : profiles) {
			profile.accept(visitor);
		}
	}

	/**
	 * Process global params
	 * @param paramsPath - directory for export
	 * @param params     - global params
	 * @throws IOException any file export failed
	 */
	private void createGlobalParams(Path paramsPath, Collection<ParameterDtoAdapter> params) throws IOException {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		// This directory is created only when at least one global parameter exists.
		Path globalFunctionPath = PathUtils.createPath(paramsPath, SnapshotPath.GLOBAL.getPath());

		for (ParameterDtoAdapter param : params) {
			// No file clash is caught here, so any IOException from one parameter ends the loop
			// and the whole export.
			paramWriter.write(globalFunctionPath, param);
		}
	}

}
