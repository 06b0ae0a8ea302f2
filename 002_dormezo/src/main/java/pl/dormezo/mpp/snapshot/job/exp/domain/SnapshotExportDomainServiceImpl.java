/*
 * Exports the domain snapshot. Under a domain root directory it handles each selected profile in
 * turn: it writes the profile's type definition as XML into a definition subdirectory, then writes
 * the profile's element configuration as a directory tree into a configuration subdirectory. The
 * definition step runs first because it also builds the type map that the configuration step needs
 * to lay out reference directories. All file writing goes through one DomainWriter and all path
 * creation goes through PathUtils. An IOException at any point aborts the whole export as an
 * ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.model.DomainCollectionModel;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;
import pl.dormezo.mpp.snapshot.model.DomainElementRefModel;
import pl.dormezo.mpp.snapshot.model.DomainElementsModel;
import pl.dormezo.mpp.snapshot.model.DomainModelFactory;
import pl.dormezo.mpp.snapshot.model.DomainTypeModel;
import pl.dormezo.mpp.snapshot.model.DomainTypesModel;

/**
 * Snapshot service class responsible for creating directory structure definition and
 * processing domain element snapshots
 */
@Service
public class SnapshotExportDomainServiceImpl implements SnapshotExportDomainService {
	private static final Logger log = LoggerFactory.getLogger(SnapshotExportDomainServiceImpl.class);
	public static final String DOMAIN_ROOT_PATH = "/";

	private final DomainExpImpService exportService;
	private final SnapshotExportDomainConfigServiceProvider domainConfigExportServiceProvider;
	private final DomainProfileService profileService;
	/**
	 * Built in the constructor rather than injected, and shared by all profiles and calls.
	 */
	private DomainWriter domainWriter;

	@Autowired
	public SnapshotExportDomainServiceImpl(DomainExpImpService exportService,
										   SnapshotExportDomainConfigServiceProvider domainConfigExportServiceProvider,
										   DomainProfileService profileService) {
		this.exportService = exportService;
		this.domainConfigExportServiceProvider = domainConfigExportServiceProvider;
		this.profileService = profileService;
		this.domainWriter = new DomainWriter();
	}

	/**
	 * Process domain element snapshot
	 *
	 * @param rootPath             - path to export root location
	 * @param elementConfiguration - for which profiles create snapshot
	 */
	@Override
	public Path process(Path rootPath, ElementConfiguration elementConfiguration) {
		try {
			final Path domainsPath = PathUtils.createPath(rootPath, SnapshotElement.DOMAIN.getRootDirectory());
			// Profiles come from the ProfileFilter item when the configuration has one, otherwise
			// from every profile known to DomainProfileService; because orElse takes a ready
			// value, getAllProfileCodes runs on every call even when the filter is used.
			final Collection<String> profilesToExport =
					elementConfiguration.getConfigurationItem(ProfileFilter.class)
							.map(ProfileFilter::getProfilesToExport).orElse(getAllProfileCodes());
			// One config service is resolved per call and reused for every profile.
			final DomainConfigExportService configService =
					domainConfigExportServiceProvider.getConfigService(elementConfiguration);
			// Profiles are processed one after another; the first IOException stops the loop, and
			// profiles already written stay on disk.
			for (String profileCode : profilesToExport) {
				processProfileDomain(domainsPath, profileCode, configService);
			}
			return domainsPath;
		} catch (IOException e) {
			log.error("Error exporting domain snapshot", e);
			throw new ExportSnapshotException("Error exporting domain snapshot", e);
		}
	}

	/**
	 * Collecting into a set drops duplicate profile codes.
	 */
	private Set<String> getAllProfileCodes() {
		return this.profileService.getAll().stream().map(DomainProfileDto::getCode).collect(Collectors.toSet());
	}

	private void processProfileDomain(Path path,
									  String profileCode,
									  DomainConfigExportService configService) throws IOException {
		log.debug("processing snapshot domain for profile {}", profileCode);
		// PathUtils.createPath runs for the profile, definition and configuration paths before any
		// emptiness check, so whatever it creates exists even for a profile with no types and no
		// elements.
		Path profilePath = createProfilePath(path, profileCode);
		//Profile definition probably could be filtered here but for now export all definition from profile
		DomainTypesModel domainDefinition = processDomainDefinition(profileCode, profilePath);
		processDomainConfiguration(profileCode, profilePath, domainDefinition, configService);
	}

	private void processDomainConfiguration(String profileCode,
											Path profilePath,
											DomainTypesModel domainDefinition,
											DomainConfigExportService configService) throws IOException {
		log.debug("creating domain configuration for profile:{}", profileCode);
		Path configurationRootPath = createRootConfigurationPath(profilePath);
		// The elements exported depend on which service the provider chose for this export.
		DomainElementsModel domainConfiguration = configService.getDomainConfiguration(profileCode);
		if (!domainConfiguration.isEmpty()) {
			saveConfiguration(configurationRootPath, domainDefinition, domainConfiguration);
		}
	}

	private DomainTypesModel processDomainDefinition(String profileCode,
													 Path profilePath) throws IOException {
		log.debug("creating domain definition for profile:{}", profileCode);
		Path rootDefinitionPath = createRootDefinitionPath(profilePath);
		DomainTypesModel domainDefinition = getDomainDefinition(profileCode);
		// The definition file is written only when the profile has at least one type. The XML
		// comes from the exporter reading the export service, and the model built here is returned
		// only for its type map.
		if (!domainDefinition.isEmpty()) {
			saveDefinition(profileCode, rootDefinitionPath);
		}
		return domainDefinition;
	}

	private Path createProfilePath(Path path, String profileCode) throws IOException {
		return PathUtils.createPath(path, profileCode);
	}

	private void saveDefinition(String profileCode, Path definitionPath) throws IOException {
		domainWriter.writeDefinition(definitionPath, profileCode, exportService);
		log.debug("creating domain definition for profile:{} finished", profileCode);
	}

	private DomainTypesModel getDomainDefinition(final String profileCode) {
		// Each type is stored under its code; saveConfigurationTree uses this map to find the
		// collections of an element's type.
		DomainTypes domainTypes = exportService.findTypes(profileCode);
		DomainTypesModel result = new DomainTypesModel(profileCode);
		for (DomainType domainType : domainTypes.getDomainType()) {
			result.addType(domainType.getCode(), DomainModelFactory.create(domainType));
		}
		return result;
	}

	private void saveConfiguration(Path configurationRootPath, DomainTypesModel domainDefinition,
			DomainElementsModel domainConfiguration) throws IOException {
		// Root elements and other versions of elements are written into the same configuration
		// root, each as its own recursive tree.
		saveConfigurationTree(configurationRootPath, domainConfiguration.getRootElements(),
				domainDefinition.getTypes());
		saveConfigurationTree(configurationRootPath, domainConfiguration.getOtherVersionsOfElements(),
				domainDefinition.getTypes());
		log.debug("creating domain configuration for profile:{} finished", domainConfiguration.getProfileCode());
	}

	private Path createRootConfigurationPath(Path profilePath) throws IOException {
		return PathUtils.createPath(profilePath, SnapshotPath.DOMAIN_CONF.getPath());
	}

	private Path createRootDefinitionPath(Path profilePath) throws IOException {
		return PathUtils.createPath(profilePath, SnapshotPath.DOMAIN_DEF.getPath());
	}

	private void saveConfigurationTree(Path parentPath, Collection<DomainElementModel> elements,
									   Map<String, DomainTypeModel> typeCodeToTypeMapping) throws IOException {
		// Each element gets its directory first, then its attributes, info and reference files,
		// and only then are its children written beneath that directory, so the nesting on disk
		// mirrors the element tree.
		for (DomainElementModel element : elements) {
			Path elementPath = createStartingPath(parentPath, element);
			saveElementAttributes(elementPath, element);
			saveElementInformation(elementPath, element);
			for (DomainElementRefModel reference : element.getReferences()) {
				// The element's collection type code must be a key of the type map; otherwise
				// saveElementReference receives null.
				saveElementReference(elementPath,
						typeCodeToTypeMapping.get(element.getCollectionTypeCode()), reference);
			}
			saveConfigurationTree(elementPath, element.getChildren(), typeCodeToTypeMapping);
		}
	}

	/**
	 * Region and version levels are added only when the element has both codes and the regions
	 * path is not already inside the given path. createElementPath passes the parent's path here,
	 * so the children of a region-versioned element are placed directly under it without a second
	 * regions level.
	 */
	private boolean canCreateRegionAndVersionPath(DomainElementModel element, Path elementPath) {
		return element.getRegionCode() != null && element.getVersionCode() != null &&
				!regionDirWasCreatedByParent(elementPath);
	}

	private boolean regionDirWasCreatedByParent(Path path) {
		return PathUtils.containsPath(path, Paths.get(SnapshotPath.REGIONS.getPath()));
	}

	/**
	 * Delegates to createElementPath; the returned directory receives the element's files and its
	 * children.
	 */
	private Path createStartingPath(Path parentPath, DomainElementModel element) throws IOException {
		return createElementPath(parentPath, element);
	}

	private void saveElementInformation(Path elementPath, DomainElementModel element) throws IOException {
		log.debug("saving element info for path:{}", elementPath);
		domainWriter.writeElementInformation(elementPath, element);
		log.debug("saving element info for path:{} finished", elementPath);
	}

	private Path createElementPath(Path parentPath, DomainElementModel element)
			throws IOException {
		return PathUtils.createPath(parentPath,
				getElementCollectionPath(canCreateRegionAndVersionPath(element, parentPath), element));
	}

	private Path getElementCollectionPath(boolean isRegionAndVersion, DomainElementModel elementModel) {
		Path effectivePath;
		if (isRegionAndVersion) {
			// For collection "C", region "R", version "V" and code "E" this yields C/<regions
			// path>/R/V/E; otherwise it yields C/E.
			effectivePath = Paths.get(elementModel.getCollectionCode(), SnapshotPath.REGIONS.getPath(),
					elementModel.getRegionCode(), elementModel.getVersionCode(), elementModel.getCode());
		} else {
			effectivePath = Paths.get(elementModel.getCollectionCode(), elementModel.getCode());
		}

		return effectivePath;
	}

	private void saveElementAttributes(Path elementPath, DomainElementModel element) throws IOException {
		log.debug("saving element attributes for path:{}", elementPath);
		domainWriter.writeElementAttributes(elementPath, element);
		log.debug("saving element attributes for path:{} finished", elementPath);
	}

	private void saveElementReference(Path elementPath,
									  DomainTypeModel elementTypeModel,
									  DomainElementRefModel reference) throws IOException {
		// The referenced collection is looked up in the referring element's own type, and its
		// multiple flag decides whether the reference gets a per-element directory.
		DomainCollectionModel referenceCollection = elementTypeModel.getCollection(reference.getCollectionCode());
		Path referencePath = createReferencePath(elementPath, referenceCollection.isMultiple(), reference);
		saveElementReference(reference, referencePath);
	}

	private void saveElementReference(DomainElementRefModel reference, Path referencePath) throws IOException {
		log.debug("saving element reference for path:{}", referencePath);
		domainWriter.writeElementReference(referencePath, reference.getPath());
		log.debug("saving element reference for path:{} finished", referencePath);
	}

	private Path createReferencePath(Path elementPath, boolean multiple, DomainElementRefModel reference)
			throws IOException {
		return PathUtils
				.createPath(elementPath, getElementCollectionPath(multiple, reference.getCollectionCode(),
						reference.getElementCode()));
	}

	private Path getElementCollectionPath(boolean multiple, String collectionCode, String elementCode) {
		// A multiple collection "C" with element "E" gives C/E, and a single one gives just C, so
		// a single reference's file sits directly in the collection directory.
		return multiple ? Paths.get(collectionCode, elementCode) : Paths.get(collectionCode);
	}
}
