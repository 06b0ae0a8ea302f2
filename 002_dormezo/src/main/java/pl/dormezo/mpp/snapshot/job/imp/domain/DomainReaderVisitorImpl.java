/*
 * Builds a tree of domain elements while a file-tree walk descends through a snapshot directory.
 * Entering a collection directory creates one element for each subdirectory, both the direct ones
 * and those nested under region and version directories, and records each wrapper in a map keyed
 * by that element directory's path. When the walk later enters those element directories, it finds
 * their wrapper in the map. Files are routed to the wrapper of their nearest registered ancestor
 * and handed to the import processors. Lookups rely on a directory being pre-visited before its
 * subdirectories, so that their keys already exist.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import static java.lang.String.format;
import static java.nio.file.FileVisitResult.CONTINUE;
import static java.util.stream.Collectors.toList;
import static pl.dormezo.mpp.snapshot.PathUtils.removeLastSeparatorFrom;
import static pl.dormezo.mpp.snapshot.constants.SnapshotPath.DOMAIN_CONF;
import static pl.dormezo.mpp.snapshot.constants.SnapshotPath.REGIONS_WITH_SEPARATOR;
import static pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper.createWrapperForChildElement;
import static pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper.createWrapperForRootElement;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.DomainElementAttributesWrapper;
import pl.dormezo.mpp.snapshot.job.DomainElementWrapper;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.job.imp.ImportSnapshotException;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.AttributeProcessor;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.DomainImportFilesProcessor;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.InfoProcessor;
import pl.dormezo.mpp.snapshot.job.imp.domain.processor.ReferenceProcessor;

public class DomainReaderVisitorImpl extends DomainReaderVisitor<Path> {

    private static final Logger log = LoggerFactory.getLogger(DomainReaderVisitorImpl.class);

    /**
     * Each message template takes one %s, filled through format with the offending directory name
     * or path when an exception is thrown.
     */
    private static final String MISSING_DER_FOR_ROOT_ERROR_MSG = "Missing domain type collection code for %s in root type definition";
    private static final String MISSING_DOMAIN_WRAPPER_DEFINITION_MSG = "Missing domain wrapper definition for dir: %s";
    private static final String FILE_IS_NOT_SUPPORTED_MSG = "File is not supported: %s";
    private static final String PROCESSING_CHILDREN_ERROR_MSG = "There was a problem while processing children: %s";

    private final SnapshotFileHelper fileHelper;
    private final DomainDirectoryAnalyzer domainDirectoryAnalyzer;
    private final DomainDefinitionXmlHelper xmlHelper;
    private DomainImportFilesProcessor domainImportFilesProcessor;
    /**
     * Passed to DomainElementFactory for every element this visitor creates.
     */
    private String profile;

    /**
     * Shared state of the walk: maps a directory path, stored without a trailing separator, to the
     * wrapper of the element that directory represents. Entries are only ever added, never
     * removed.
     */
    private Map<String, DomainWrapper> dirPathAndDomainWrapper = new HashMap<>();

    /**
     * fileHelper and xmlHelper are assigned before the processor chain is built because the
     * ReferenceProcessor receives those fields. A separate parser and converter is created for
     * attribute files and for info files.
     */
    public DomainReaderVisitorImpl(String profile, SnapshotFileHelper fileHelper, DomainDefinitionXmlHelper domainDefinitionXmlHelper, DomainDirectoryAnalyzer domainDirectoryAnalyzer) {
        this.profile = profile;
        this.fileHelper = fileHelper;
        this.xmlHelper = domainDefinitionXmlHelper;
        this.domainDirectoryAnalyzer = domainDirectoryAnalyzer;
        this.domainImportFilesProcessor
                = new DomainImportFilesProcessor(
                new AttributeProcessor(
                        new SnapshotModelConverter<>(
                                new SnapshotTomlFileParser(),
                                DomainElementAttributesWrapper.class
                        )
                ),
                new ReferenceProcessor(this.fileHelper, this.xmlHelper),
                new InfoProcessor(
                        new SnapshotModelConverter<>(
                                new SnapshotTomlFileParser(),
                                DomainElementWrapper.class
                        )
                )
        );
    }

    /**
     * Returns only root-level elements. Child elements are reachable through the children lists
     * that addChildTo filled in their parents, so calling this before the walk ends yields only
     * the roots registered so far.
     */
    @Override
    public Collection<DomainElement> getDomainElements() {
        return dirPathAndDomainWrapper.values().stream().filter(DomainWrapper::isRootElement).map(DomainWrapper::getDomainElement).collect(toList());
    }

    /**
     * Takes one of three paths: skipped directories; collection directories directly under the
     * global config directory, which start root elements; and deeper directories, which look up
     * the nearest registered wrapper and create children when that wrapper's type defines a
     * collection with this directory's name.
     */
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Checked first, so the config directory itself and the regions, region-code and version
        // levels never reach the lookups below.
        if (shouldDirectoryBeOmitted(dir)) {
            log.debug("Skipped path: {}", dir);
            return CONTINUE;
        }

        if (isGlobalConfigDir(dir.getParent())) {
            log.debug("Processing root level for: {}", dir);
            processRootLevel(dir);
            return CONTINUE;
        }

        // Any directory that gets here must lie under a registered element directory. If none is
        // found before reaching the config directory, the import fails with
        // IllegalArgumentException.
        DomainWrapper domainWrapper = findDomainWrapperWithElement(dir)
                .orElseThrow(() -> new IllegalArgumentException(format(MISSING_DOMAIN_WRAPPER_DEFINITION_MSG, dir.toString())));

        String directoryName = fileHelper.getDirectoryName(dir);
        Optional<DomainTypeCollection> domainTypeCollection
                = xmlHelper.getDomainTypeCollection(domainWrapper.getDomainType(), directoryName);

        // A missing collection definition is not an error: the directory registers no children,
        // but accepted files below it still go to the nearest registered ancestor.
        domainTypeCollection.ifPresent(dtc -> processDirectory(dir, domainWrapper, dtc));
        return CONTINUE;
    }

    /**
     * Throws for any file the processors do not accept, which ends the walk. An accepted file with
     * no registered ancestor wrapper is skipped without error.
     */
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (domainImportFilesProcessor.isFileAcceptable(file)) {
            log.debug("Start processing file: {}", file);
            findDomainWrapperWithElement(file)
                    .ifPresent(domainWrapper -> domainImportFilesProcessor.process(domainWrapper, file));
            return CONTINUE;
        }
        throw new ImportSnapshotException(format(FILE_IS_NOT_SUPPORTED_MSG, file.toString()));
    }

    private boolean shouldDirectoryBeOmitted(Path dir) {
        return isGlobalConfigDir(dir) || isPartOfRegionVersionPath(dir);
    }

    private boolean isGlobalConfigDir(Path dir) {
        return dir.endsWith(DOMAIN_CONF.getPath());
    }

    /**
     * True for the regions directory, its region-code subdirectories and their version
     * subdirectories, i.e. up to two levels below it. The element directory at the third level is
     * processed normally.
     */
    private boolean isPartOfRegionVersionPath(Path dir) {
        return dir.endsWith(REGIONS_WITH_SEPARATOR.getPath()) || dir.getParent().endsWith(REGIONS_WITH_SEPARATOR.getPath()) || dir.getParent().getParent().endsWith(REGIONS_WITH_SEPARATOR.getPath());
    }

    /**
     * Unlike deeper levels, the collection definition is looked up on the root type, and a missing
     * one throws ImportSnapshotException. The children are created with a null parent, so they
     * become root wrappers.
     */
    private void processRootLevel(Path dir) throws IOException {
        DomainType root = xmlHelper.findRoot();
        String directoryName = fileHelper.getDirectoryName(dir);
        DomainTypeCollection colTypeDef = xmlHelper
                .getDomainTypeCollection(root, directoryName)
                .orElseThrow(() -> new ImportSnapshotException(format(MISSING_DER_FOR_ROOT_ERROR_MSG, directoryName)));
        DomainType domainType = xmlHelper.getDomainTypeBasedOnTypeCode(colTypeDef);
        Map<String, DomainWrapper> rootProcessResult = processChildrenBasedOnCollectionTypeDefinition(dir, null, colTypeDef, domainType);
        dirPathAndDomainWrapper.putAll(rootProcessResult);
    }

    /**
     * Logs the analyzer's IOException and rethrows it as the unchecked ImportSnapshotException,
     * because this runs inside the ifPresent lambda, which cannot throw checked exceptions.
     */
    private void processDirectory(Path dir, DomainWrapper domainWrapper, DomainTypeCollection dtc) {
        String collectionTypeCode = dtc.getCollectionTypeCode();
        DomainType domainType = xmlHelper.getDomainType(collectionTypeCode);
        Map<String, DomainWrapper> processDirResult;
        try {
            processDirResult = processChildrenBasedOnCollectionTypeDefinition(dir, domainWrapper, dtc, domainType);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new ImportSnapshotException(format(PROCESSING_CHILDREN_ERROR_MSG, dir));
        }
        dirPathAndDomainWrapper.putAll(processDirResult);
    }

    /**
     * Merges direct and region children. Region results are put last, so a region key equal to a
     * direct key would replace it.
     */
    private Map<String, DomainWrapper> processChildrenBasedOnCollectionTypeDefinition(Path dir, DomainWrapper parentDomainWrapper, DomainTypeCollection dtc, DomainType domainType) throws IOException {
        Map<String, DomainWrapper> result = new HashMap<>();
        result.putAll(processDirectChildren(dir, parentDomainWrapper, dtc, domainType));
        result.putAll(processChildrenFromRegion(dir, parentDomainWrapper, dtc, domainType));
        log.debug("Created children for dir: {}, children: {}", dir, result);
        return result;
    }

    /**
     * Each region entry becomes an element carrying its region code and version, keyed by its
     * nested path so that preVisitDirectory finds it on reaching that directory. Collectors.toMap
     * throws IllegalStateException if two entries resolve to the same key.
     */
    private Map<String, DomainWrapper> processChildrenFromRegion(Path dir, DomainWrapper parentDomainWrapper, DomainTypeCollection dtc, DomainType domainType) throws IOException {
        log.debug("Start analyzing possible children directories with region and version of: {}", dir);
        List<ElementWithRegionVersion> namesFromRegionVersionDirectory = domainDirectoryAnalyzer.getNamesFromRegionVersionDirectory(dir);
        log.debug("Found possible children directories with region and version: {}", namesFromRegionVersionDirectory);
        log.debug("Found possible number of children: {}", namesFromRegionVersionDirectory.size());
        return namesFromRegionVersionDirectory.stream()
                .map(regionElement -> DomainElementFactory.create(profile, regionElement.getName(), dtc, regionElement.getRegionCode(), regionElement.getVersion()))
                .collect(Collectors.toMap(
                        domainElement -> removeLastSeparatorFrom(resolvePathForRegion(dir, domainElement)),
                        element -> getDomainWrapper(parentDomainWrapper, domainType, element)
                ));
    }

    /**
     * Keys are built from the created element's code rather than the raw subdirectory name, so the
     * directory is found later only when the two match. Duplicate keys make toMap throw.
     */
    private Map<String, DomainWrapper> processDirectChildren(Path dir, DomainWrapper parentDomainWrapper, DomainTypeCollection dtc, DomainType domainType) throws IOException {
        log.debug("Start analyzing direct directories of: {}", dir);
        List<String> subDirNames = domainDirectoryAnalyzer.getSubDirNames(dir);
        log.debug("Found direct children directories: {}", subDirNames);
        log.debug("Found direct number of children: {}", subDirNames.size());
        return subDirNames
                .stream()
                .map(subDirName -> DomainElementFactory.create(profile, subDirName, dtc))
                .collect(Collectors.toMap(
                        element -> removeLastSeparatorFrom(dir.resolve(element.getCode())),
                        element -> getDomainWrapper(parentDomainWrapper, domainType, element)
                ));
    }

    /**
     * With a parent, the element is also appended to the parent's children, taking on the parent's
     * region and version, and a child wrapper is returned. With a null parent, a root wrapper is
     * returned.
     */
    private DomainWrapper getDomainWrapper(DomainWrapper domainWrapper, DomainType domainType, DomainElement element) {
        return Optional.ofNullable(domainWrapper)
                .map(parent -> {
                    parent.addChildTo(element);
                    return createWrapperForChildElement(element, domainType);
                }).orElse(createWrapperForRootElement(element, domainType));
    }

    /**
     * For example, dir D with region code R, version V and code C resolves to D, then the regions
     * directory name, then R, V and C.
     */
    private Path resolvePathForRegion(Path dir, DomainElement element) {
        return dir
                .resolve(SnapshotPath.REGIONS.getPath())
                .resolve(element.getRegionCode())
                .resolve(element.getVersionNumber())
                .resolve(element.getCode());
    }

    /**
     * Walks up from the given path to the first ancestor registered in the map. For file D/A/B/x
     * with only D/A registered, it tries D/A/B/x, then D/A/B, then D/A, and returns that wrapper.
     * It returns empty at the config directory, or past the filesystem root where getParent
     * returns null.
     */
    private Optional<DomainWrapper> findDomainWrapperWithElement(Path directory) {
        if (directory != null && !isGlobalConfigDir(directory)) {
            // keys in dirPathAndDomainWrapper are stored without a trailing separator
            String key = removeLastSeparatorFrom(directory);
            if (dirPathAndDomainWrapper.containsKey(key)) {
                return Optional.of(dirPathAndDomainWrapper.get(key));
            }
            return findDomainWrapperWithElement(directory.getParent());
        }
        return Optional.empty();
    }
}
