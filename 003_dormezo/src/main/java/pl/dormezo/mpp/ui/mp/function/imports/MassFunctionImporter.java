/*
 * Imports functions from an uploaded ZIP in one batch rather than entry by entry. processZipFile
 * deserializes every function in the archive against the current profile's regions, the active
 * version and the active categories. It wraps them together with a code-to-file-name map and
 * passes the whole collection to the FunctionImportFacade. For each returned result, it increments
 * the executed count and adds a done, skipped or failed file status, named after the source file,
 * to the shared importStatus. The per-entry import hooks are empty, and progress goes only to an
 * optional listener.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.AbstractImporter;
import pl.dormezo.mpp.imports.AbstractMassImporter;
import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.superpack.imports.function.FunctionDeserializer;
import pl.dormezo.mpp.superpack.imports.function.FunctionFileFormatValidator;
import pl.dormezo.mpp.ui.Messages;

public class MassFunctionImporter extends AbstractMassImporter implements MassImporter {

    /**
     * Named by getClass(), so a subclass logs under its own class name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Null until setProgressListener is called. Both status methods check it and do nothing when
     * no listener is set.
     */
    private ProgressListener progressListener;

    private CategoryManagementService categoryService;
    private RegionService regionService;
    private FunctionImportFacade functionImportFacade;

    public MassFunctionImporter(String uploadedFilename, CategoryManagementService categoryService,
                                RegionService regionService, ImportResultHandler handler, FunctionImportFacade functionImportFacade) {
        super(uploadedFilename, handler, AbstractImporter.ValidationLevel.GLOBAL);
        this.categoryService = categoryService;
        this.regionService = regionService;
        this.functionImportFacade = functionImportFacade;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean isDetailProgressActive() {
        // Detail progress is reported as off, and setDetailProgressListener ignores its argument.
        return false;
    }

    @Override
    public void setDetailProgressListener(IntegerProgressListener progressListener) {
        // empty method
    }

    @Override
    public boolean showFinishResults() {
        return true;
    }

    @Override
    public String getObjectHeader() {
        return "parametrization.functions.import.object.header";
    }


    protected void updateStatus(String name, int howManyRelations) {
        if (progressListener != null) {
            progressListener.nextFile(name, howManyRelations);
        }
    }

    protected void updateStatusDuringValidation(int activeFile, int howManyEntries, String filename) {
        if (progressListener != null) {
            // Only the base name is shown, so a path such as dir/f.xlsx is reported as f.xlsx,
            // together with the entry position and the total.
            progressListener.nextFile(Messages.message("import.validationStatus", FilenameUtils.getName(filename),
                    activeFile, howManyEntries));
        }
    }

    /**
     * This hook and the two after it are empty because processZipFile handles the whole archive
     * itself.
     */
    protected void preProcessZipFileAction() throws IOException {
        //not needed
    }

    protected void importActionZipEntry(InputStream stream, String fileNameWithPath) throws IOException {
        //not needed
    }

    protected void importAction(InputStream stream, String fileName) throws IOException {
        //not needed
    }

    /**
     * Returns true when the entry is an .xlsx file that FunctionFileFormatValidator rejects; the
     * validator also receives importStatus. Any other name returns false, so this check does not
     * flag it.
     */
    protected boolean incorrectFileFormat(InputStream stream, String filename) {
        if (filename.endsWith(".xlsx")) {
            return !new FunctionFileFormatValidator().isValidFormat(stream, filename, importStatus);
        }
        return false;
    }

    @Override
    protected Set<String> getCorrectSuffixes(List<String> additionalSuffixes) {
        // The list passed in is ignored, and the validator's accepted suffixes are handed to the
        // base method instead.
        return super.getCorrectSuffixes(new FunctionFileFormatValidator().getAcceptedSuffixes());
    }

    protected void processZipFile() throws IOException {

        // The ZIP is closed by try-with-resources. An IOException is logged and rethrown to the
        // caller.
        try (ZipFile zipFile = new ZipFile(uploadedFilename)) {
            // The whole archive is deserialized before any import starts.
            ExtractedFunctionsWrapper extractedFunctionsWrapper = getFunctionsFromZipFile(zipFile);
            // A single call imports the whole collection.
            Collection<FunctionImportResult> importResults = functionImportFacade.importFunctions(extractedFunctionsWrapper.extractedFunctions);
            for (FunctionImportResult importResult : importResults) {
                checkImportResult(extractedFunctionsWrapper, importResult);
            }
        } catch (IOException e) {
            // Logged with an empty message, then rethrown unchanged.
            logger.error("", e);
            throw e;
        }
    }

    private ExtractedFunctionsWrapper getFunctionsFromZipFile(ZipFile zipFile) throws IOException {
        // The regions are those of the current profile code from LoginHelper, and deserialize also
        // receives importStatus.
        FunctionDeserializer functionDeserializer = new FunctionDeserializer(regionService.getAllRegions(LoginHelper.getCurrentProfileCode()),
                regionService.getMyActiveVersionDto(), categoryService.getAllActiveCategories());
        return wrapFunctions(functionDeserializer.deserialize(zipFile, importStatus));
    }

    private ExtractedFunctionsWrapper wrapFunctions(Map<String, FunctionDto> fileNameToFunction) {
        ExtractedFunctionsWrapper wrapper = new ExtractedFunctionsWrapper();
        // Entries are added in the map's iteration order.
        for (Map.Entry<String, FunctionDto> entry : fileNameToFunction.entrySet()) {
            wrapper.add(entry.getKey(), entry.getValue());
        }
        return wrapper;
    }

    private void checkImportResult(ExtractedFunctionsWrapper extractedFunctionsWrapper, FunctionImportResult importResult) {
        // Counted for every result, whatever its outcome.
        importStatus.incrementHowManyExecuted();
        // If two files hold the same function code, the mapping keeps the one added last, so both
        // results name that file. A code that is absent from the mapping gives a null file name.
        String fileName = extractedFunctionsWrapper.functionCodeToFileNameMapping.get(importResult.getFunctionCode());
        String funCode = importResult.getFunctionCode();
        // OK becomes done, SKIP becomes skipped with the result message, and any other status is
        // recorded as failed with its message.
        switch (importResult.getImportStatus()) {
            case OK:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createDone(fileName, funCode));
                break;
            case SKIP:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(fileName, funCode, importResult.getMessage()));
                break;
            default:
                importStatus.addFileStatus(ImportStatus.FileImportStatus.createFailed(fileName, funCode, importResult.getMessage()));
                break;
        }
    }

    private class ExtractedFunctionsWrapper {
        private Collection<FunctionDto> extractedFunctions = new ArrayList<>();
        /**
         * Filled by add at the same time as extractedFunctions, and used to turn a result's
         * function code back into its file name.
         */
        private Map<String, String> functionCodeToFileNameMapping = new HashMap<>();

        void add(String fileName, FunctionDto function) {
            extractedFunctions.add(function);
            functionCodeToFileNameMapping.put(function.getCode(), fileName);
        }
    }
}
