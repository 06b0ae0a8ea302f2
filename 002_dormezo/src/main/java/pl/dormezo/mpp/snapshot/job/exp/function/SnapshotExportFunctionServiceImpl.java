/*
 * Exports functions into the function section of a snapshot directory. process reads the functions
 * selected by the element configuration and groups them by RegionVersionKey, using the shared
 * GLOBAL key or a key built from profile, region and region version. When nothing is found, it
 * returns null without creating anything. Otherwise it creates the section directory, writes
 * profile-scoped functions through a profile visitor, and then writes global functions with
 * FunctionBodyWriter. An IOException is logged and rethrown as ExportSnapshotException, except a
 * file clash for one global function, which is only logged.
 */
package pl.dormezo.mpp.snapshot.job.exp.function;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.exp.ExportParameterizationDataProvider;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotProfileModelService;
import pl.dormezo.mpp.snapshot.model.FunctionDtoAdapter;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.visitor.FunctionProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.RelativeProfilePathCreationStrategy;

@Service
public class SnapshotExportFunctionServiceImpl implements SnapshotExportFunctionService {
	private static final Logger log = LoggerFactory.getLogger(SnapshotExportFunctionServiceImpl.class);
	/**
	 * Source of the functions to export, read through ExportParameterizationDataProvider.
	 */
	private final ParameterizationService<FunctionDto> functionService;
	/**
	 * Supplies the profile models that are walked when writing profile-scoped functions.
	 */
	private final SnapshotProfileModelService snapshotModelService;

	@Autowired
	public SnapshotExportFunctionServiceImpl(ParameterizationService<FunctionDto> functionService,
			SnapshotProfileModelService snapshotModelService) {
		this.functionService = functionService;
		this.snapshotModelService = snapshotModelService;
	}

	/**
	 * Export functions in function snapshot path.
	 *  @param rootPath                 - root path for export
	 * @param elementConfiguration - export configuration element
	 * @return section path if there were any elements to export
	 */
	@Override
	@Transactional
	public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
		// The stream is consumed once, by the grouping on the next line.
		Stream<FunctionDto> functions = ExportParameterizationDataProvider.getData(functionService, elementConfiguration);
		Multimap<RegionVersionKey, FunctionDtoAdapter> groupedFunctions = groupByRegionVersion(functions);
		// An empty selection leaves the root path untouched, and null tells the caller there is no
		// function section.
		if (groupedFunctions.isEmpty()) {
			return null;
		}
		try {
			Path functionsPath = PathUtils.createPath(rootPath, SnapshotElement.FUNCTION.getRootDirectory());
			// Profile functions are written before global ones, and both go into the same section
			// directory.
			createProfileFunctions(functionsPath, groupedFunctions, elementConfiguration);
			// Guava's get returns an empty collection, not null, when no function is global, and
			// createGlobalFunctions then returns at once.
			createGlobalFunctions(functionsPath, groupedFunctions.get(RegionVersionKey.GLOBAL));

			return functionsPath;
		} catch (IOException e) {
			log.error("Error exporting function snapshot", e);
			throw new ExportSnapshotException("Error exporting function snapshot", e);
		}
	}

	/**
	 * Group functions by region key (global, profile/snapshot)
	 * @param functions list of all functions
	 * @return grouped functions
	 */
	private Multimap<RegionVersionKey, FunctionDtoAdapter> groupByRegionVersion(Stream<FunctionDto> functions) {
		Multimap<RegionVersionKey, FunctionDtoAdapter> result = ArrayListMultimap.create();
		// ArrayListMultimap keeps every function in stream order, including those with equal keys.
		// For example, two functions of profile P, region R, version 3 share one key and both are
		// kept.
		functions.forEach(function -> result.put(getRegionVersionKey(function), new FunctionDtoAdapter(function)));
		return result;
	}

	/**
	 * Map {@link FunctionDto} to its region version key
	 * @param function - function
	 * @return {@link RegionVersionKey} key
	 */
	private RegionVersionKey getRegionVersionKey(FunctionDto function) {
		// All global functions share the GLOBAL constant, whatever their profile or region fields
		// hold.
		if (function.isGlobalFunction()) {
			return RegionVersionKey.GLOBAL;
		}
		return new RegionVersionKey(function.getProfileCode(), function.getRegionCode(),
				function.getRegionVersionNumber());
	}

	/**
	 * Process functions, create paths and export profile/snapshot function files
	 * @param functionsPath - directory for export
	 * @param functions     - functions
	 * @throws IOException any file export failed
	 */
	private void createProfileFunctions(Path functionsPath, Multimap<RegionVersionKey, FunctionDtoAdapter> functions,
			ElementConfiguration elementConfiguration) throws IOException {
		Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);
		// With no profiles, nothing profile-scoped is written and the profiles directory is never
		// created; global functions are still exported.
		if (CollectionUtils.isEmpty(profiles)) {
			return;
		}
		// The callback gets the whole multimap, global entries included, and the profiles
		// directory is created before any profile is visited.
		ProfileVisitor visitor = new ProfilePathCreationVisitor(PathUtils.createPath(functionsPath, SnapshotPath.PROFILES.getPath()),
				new RelativeProfilePathCreationStrategy(), new FunctionProfilePathCallback(functions));
		for (ProfileModel profile : profiles) {
			profile.accept(visitor);
		}
	}

	/**
	 * Process global functions
	 * @param functionsPath - directory for export
	 * @param functions     - global functions
	 * @throws IOException any file export failed
	 */
	private void createGlobalFunctions(Path functionsPath, Collection<FunctionDtoAdapter> functions) throws IOException {
		if (CollectionUtils.isEmpty(functions)) {
			return;
		}
		Path globalFunctionPath = PathUtils.createPath(functionsPath, SnapshotPath.GLOBAL.getPath());
		// One writer serves all global functions; its only fields are the escaper and the TOML
		// writer it builds itself.
		FunctionBodyWriter writer = new FunctionBodyWriter();
		for (FunctionDtoAdapter function : functions) {
			try {
				String functionName = function.getFunction().getName();
				// A name clash here surfaces as FileAlreadyExistsException, which the catch below
				// handles.
				Path functionPath = PathUtils.createFile(function.getPath(globalFunctionPath));
				FunctionModel functionModel = FunctionModelFactory.create(function.getFunction());
				writer.write(functionName, functionPath, functionModel);
			} catch (FileAlreadyExistsException e) {
				log.error("Error exporting function with code '{}' - file already exists. Possible cause: another existing function with first different code segment differing only by letter case", function.getFunction().getCode(), e);
			}
		}
	}

}
