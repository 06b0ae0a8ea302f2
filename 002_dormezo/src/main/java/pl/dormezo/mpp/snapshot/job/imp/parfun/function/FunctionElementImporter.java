/*
 * Imports one function from the snapshot files that share its base name. Files with an accepted
 * extension are read by FunctionFileReader and saved through SnapshotImportFunctionService, as a
 * global function or a region definition depending on whether the identifier has a profile.
 * Candidates are tried in turn, and the first one that both reads and saves successfully ends the
 * attempt; later candidates are only reported. Every read, save and rejected extension adds text
 * to an ImportMessageComposer, and the statuses seen are folded into one worst status that sets
 * the status of the returned FunctionImportResult. Its path names either the single file or the
 * shared base name with a wildcard.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.compare.Comparer;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.snapshot.constants.FileExtension;
import pl.dormezo.mpp.snapshot.job.imp.parfun.ParFunElementImporter;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

/**
 * Importer of global and region functions from snapshot.
 */
public class FunctionElementImporter implements ParFunElementImporter<FunctionImportResult> {
    private static final Logger LOG = LoggerFactory.getLogger(FunctionElementImporter.class);

    /**
     * Map keys are compared exactly as given, with no lowercasing, so only keys equal to the
     * dotless forms built here are accepted; any other key is reported as an invalid extension.
     */
    static final Set<String> VALID_LOWERCASE_EXTENSIONS
            = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(FileExtension.getDotlessExtension(".js".toLowerCase()),
            FileExtension.getDotlessExtension(".groovy".toLowerCase()))));

    /**
     * Statuses are listed from ERROR to OK; importFunction folds each read and save status into
     * the running worst status with min.
     */
    private Comparer<GeneralImportStatus> statusComparerFromWorstToBest =
            new Comparer<>(GeneralImportStatus.ERROR, GeneralImportStatus.WARNING, GeneralImportStatus.SKIP, GeneralImportStatus.OK);

    @NotNull
    private final FunctionFileReader functionFileReader;
    @NotNull
    private final SnapshotImportFunctionService functionService;

    FunctionElementImporter(@NotNull FunctionFileReader functionFileReader, @NotNull SnapshotImportFunctionService functionService) {
        this.functionFileReader = functionFileReader;
        this.functionService = functionService;
    }

    /**
     * The identifier is built from the code alone, so saveFunction later finds no profile and
     * saves a global function.
     */
    @Override
    public FunctionImportResult importGlobalElement(String code, Map<String, Path> filesByExtension) {
        return importFunction(new FunctionIdentifier(code), filesByExtension);
    }

    /**
     * The identifier carries profile, region and version, which saveFunction turns back into
     * region info to save a region definition.
     */
    @Override
    public FunctionImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        return importFunction(new FunctionIdentifier(code, regionInfo), filesByExtension);
    }

    /**
     * Functions with region info are never postponed, so ParFunImporter imports them as soon as
     * their directory has been visited.
     */
    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        return false;
    }

    private FunctionImportResult importFunction(FunctionIdentifier functionIdentifier, Map<String, Path> filesByExtension) {
        LOG.debug("importing function {} from snapshot", functionIdentifier.getFunctionCode());
        ImportMessageComposer messageComposer = new ImportMessageComposer();
        List<Map.Entry<String, Path>> filesToProcess = getFilesWithCorrectExtension(filesByExtension, messageComposer);
        // Every file had a rejected extension, or the map was empty; the result is WARNING rather
        // than ERROR.
        if (filesToProcess.isEmpty()) {
            return getNoCorrectExtensionResult(functionIdentifier, messageComposer, getPath(filesByExtension));
        }
        // Starts at WARNING whenever more than one file shares the base name, counting files with
        // rejected extensions; e.g. foo.js plus foo.txt starts at WARNING although only foo.js is
        // tried.
        GeneralImportStatus worstStatus = (filesByExtension.size() == 1) ? GeneralImportStatus.OK : GeneralImportStatus.WARNING;
        // Candidates are tried in the entry order of filesByExtension; a failed read skips the
        // save, so only the read status lowers worstStatus.
        for (int i = 0; i < filesToProcess.size(); i++) {
            Map.Entry<String, Path> element = filesToProcess.get(i);
            LOG.debug("processing file {}", element.getValue());
            FunctionReadingResult readResult = functionFileReader.readFunction(functionIdentifier.getFunctionCode(), element.getValue(),
                    element.getKey());
            FunctionImportResult saveResult = null;
            if (isSuccess(readResult.getStatus())) {
                saveResult = saveFunction(readResult, functionIdentifier);
            }
            if (saveResult == null) {
                worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus());
            } else {
                worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus(), saveResult.getImportStatus());
            }
            messageComposer.addReadSaveMessage(readResult, saveResult);
            // The first file that both reads and saves with OK or WARNING ends the loop; the files
            // after it are listed as unprocessed and not saved.
            if (saveResult != null && isSuccess(saveResult.getImportStatus())) {
                addUnprocessedFilesMessage(filesToProcess.subList(i + 1, filesToProcess.size()), messageComposer);
                return getSuccessfulSaveResult(worstStatus, functionIdentifier,
                        messageComposer.toString(), getPath(filesByExtension));
            }
        }
        // Reached only when no candidate saved with OK or WARNING; the gathered worst status is
        // returned unchanged, e.g. a single file whose save returned SKIP yields SKIP.
        return getFailedImportResult(worstStatus, functionIdentifier, messageComposer.toString(), getPath(filesByExtension));
    }

    private FunctionImportResult getNoCorrectExtensionResult(FunctionIdentifier functionIdentifier,
                                                             ImportMessageComposer messageComposer, String path) {
        LOG.debug("no files with correct extension found for function {}", functionIdentifier.getFunctionCode());
        messageComposer.addNoFileWithCorrectExtensionMessage();
        return new FunctionImportResult(GeneralImportStatus.WARNING, ImportResult.ImportAction.IMPORT,
                functionIdentifier, messageComposer.toString())
                .withPath(path);
    }

    private FunctionImportResult getSuccessfulSaveResult(GeneralImportStatus worstStatus,
                                                         FunctionIdentifier functionIdentifier, String message, String path) {
        LOG.debug("function {} read from file {} saved successfully", functionIdentifier.getFunctionCode(), path);
        // Any status worse than OK collapses to WARNING here, so a function saved after an earlier
        // candidate failed is reported as WARNING, never ERROR.
        GeneralImportStatus status = (worstStatus == GeneralImportStatus.OK) ? GeneralImportStatus.OK : GeneralImportStatus.WARNING;
        return new FunctionImportResult(status, ImportResult.ImportAction.IMPORT,
                functionIdentifier, message)
                .withPath(path);
    }

    private FunctionImportResult getFailedImportResult(GeneralImportStatus worstStatus,
                                                       FunctionIdentifier functionIdentifier, String message, String path) {
        LOG.debug("importing function {} failed for all files associated with the function", functionIdentifier.getFunctionCode());
        return new FunctionImportResult(worstStatus, ImportResult.ImportAction.IMPORT,
                functionIdentifier, message)
                .withPath(path);
    }

    private void addUnprocessedFilesMessage(List<Map.Entry<String, Path>> unprocessedFiles, ImportMessageComposer messageComposer) {
        unprocessedFiles.forEach(entry -> {
            messageComposer.addUnprocessedFileMessage(entry.getValue());
            LOG.debug("skipping file {} - function already saved", entry.getValue());
        });
    }

    /**
     * Example: only /a/foo.js gives /a/foo.js; /a/foo.js with /a/foo.groovy gives /a/foo.*; an
     * empty map gives null. The base name comes from whichever path the map yields first, which is
     * the same for every entry when they share a base name.
     */
    private String getPath(@NotNull Map<String, Path> filesByExtension) {
        if (filesByExtension.isEmpty()) {
            return null;
        }
        Path elementPath = filesByExtension.values().iterator().next();
        if (filesByExtension.size() == 1) {
            return elementPath.toString();
        }
        String baseFileName = FilenameUtils.getBaseName(elementPath.toString());
        Path parent = elementPath.getParent();
        if (parent != null) {
            return parent.resolve(baseFileName).toString() + ".*";
        }
        return baseFileName + ".*";
    }

    /**
     * The returned list keeps the map's entry order, and a message is recorded for each rejected
     * entry.
     */
    private List<Map.Entry<String, Path>> getFilesWithCorrectExtension(Map<String, Path> filesByExtension, ImportMessageComposer messageComposer) {
        List<Map.Entry<String, Path>> result = new ArrayList<>();
        filesByExtension.entrySet().forEach(entry -> {
            String extension = entry.getKey();
            LOG.debug("verifying file extension {}", extension);
            if (VALID_LOWERCASE_EXTENSIONS.contains(extension)) {
                result.add(entry);
            } else {
                messageComposer.addInvalidExtensionMessage(extension, entry.getValue());
            }
        });
        return result;
    }

    /**
     * WARNING counts as success, so a save reporting WARNING still stops further candidates.
     */
    private boolean isSuccess(GeneralImportStatus status) {
        return status == GeneralImportStatus.OK || status == GeneralImportStatus.WARNING;
    }

    /**
     * Whether the save is global or regional depends only on whether the identifier's profile code
     * is null.
     */
    private FunctionImportResult saveFunction(FunctionReadingResult readingResult, FunctionIdentifier functionIdentifier) {
        LOG.debug("saving function {} read from file {}", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        FunctionModel functionModel = readingResult.getFunctionModel();
        FunctionImportResult result;
        String profile = functionIdentifier.getProfileCode();
        if (profile == null) {
            result = functionService.importGlobalFunction(functionModel);
        } else {
            ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, functionIdentifier.getRegionCode(), functionIdentifier.getVersion());
            result = functionService.importRegionParamDefinition(regionInfo, functionModel);
        }
        if (isSuccess(result.getImportStatus())) {
            LOG.debug("function {} read from file {} saved succesfully", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        } else {
            LOG.debug("saving function {} read from file {} failed", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        }
        return result;
    }
}
