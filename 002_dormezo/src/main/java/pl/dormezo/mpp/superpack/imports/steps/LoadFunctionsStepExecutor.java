/*
 * Imports function definitions and bodies from a step's zip archive in four stages. validate
 * checks each entry's suffix and the format of definition files. extractFunctionsFromZip
 * deserialises the archive into FunctionDto objects using the profile's regions, the active
 * version and the active categories. importFunctions sends these to the function import facade,
 * and the results are scanned for errors and skips. Problems in each stage go to
 * breakOrOnlyRegister under the onBusinessError policy, while caught exceptions go under the
 * onSystemError policy; counters and statuses live on the shared spImportStatus.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.function.CorrectFileSuffixes;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.function.FunctionDeserializer;
import pl.dormezo.mpp.superpack.imports.function.FunctionFileFormatValidator;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class LoadFunctionsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadFunctions> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadFunctionsStepExecutor.class);

    public static final String STEP_NAME = "loadFunctions";

    LoadFunctionsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

    @Override
    public void execute(Node node) {
        try (ZipFile zipFile = openStepZip(node, MppPack.LoadFunctions.class)) {
            detailProgressListener.nextStep(0, -1);
            int totalFiles = countEntries(zipFile);
            // The expected count is one less than the number of entries, so 5 entries give 4.
            // incrementHowManyExecuted is later called once for each import result that is not an
            // ERROR.
            spImportStatus.setHowManyToExecute(totalFiles - 1);
            String errors = validate(zipFile);
            // Validation errors are passed on with the joined per-file list as detail; whether the
            // step continues to extraction depends on breakOrOnlyRegister and the onBusinessError
            // policy.
            if (StringUtils.isNotBlank(errors)) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), "loadFunctions", Messages.message("superpack.loadFunctions.validationError"), errors);
            }
            // The deserializer records problems directly in spImportStatus, so this method detects
            // failed definitions by a change in the error count. The errors are cleared afterwards
            // so that they are not reported again by later checks.
            int errorsBefore = spImportStatus.getErrorsCount();
            Map<String, FunctionDto> fileNameToFunctionMapping = extractFunctionsFromZip(zipFile);
            if (errorsBefore != spImportStatus.getErrorsCount()) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), "loadFunctions", Messages.message("superpack.loadFunctions.definitionError"));
                spImportStatus.clearErrors();
            }
            Collection<FunctionImportResult> importResults = importFunctions(fileNameToFunctionMapping.values());
            if (containsError(importResults)) {
                breakOrOnlyRegister(nodeObject.getOnBusinessError(), "loadFunctions", Messages.message("superpack.loadFunctions.importError"));
            }
            // Each SKIP result gets its own skipped file status, with the function code used as
            // both names and "skipped" as the message.
            for (FunctionImportResult funResult : importResults) {
                if (funResult.getImportStatus() == GeneralImportStatus.SKIP) {
                    String code = funResult.getFunctionCode();
                    spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(code, code, "skipped"));
                }
            }

            markFinished("loadFunctions");
        } catch (ImportException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), "loadFunctions", e.getMessage());
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), "loadFunctions", Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), "loadFunctions", Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        }
    }

    private Map<String, FunctionDto> extractFunctionsFromZip(ZipFile zipFile) throws IOException {
        RegionService regionService = serviceProvider.getRegionService();
        CategoryManagementService categoryManagementService = serviceProvider.getCategoryManagementService();
        // The deserializer is given the regions visible to the current profile, the active version
        // and all active categories, and it reports its errors into spImportStatus.
        FunctionDeserializer functionDeserializer = new FunctionDeserializer(regionService.getAllRegions(LoginHelper.getCurrentProfileCode()),
                regionService.getMyActiveVersionDto(), categoryManagementService.getAllActiveCategories());
        return functionDeserializer.deserialize(zipFile, spImportStatus);
    }

    private Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions) {
        return serviceProvider.getFunctionImportFacade().importFunctions(functions, true, progressListener);
    }

    /**
     * Every result is checked without stopping at the first error, because the loop also
     * increments the executed counter for each non-ERROR result, SKIP included. For example,
     * results OK, ERROR, SKIP give true and two increments.
     */
    private boolean containsError(Collection<FunctionImportResult> importResults) {
        boolean error = false;
        for (FunctionImportResult importResult : importResults) {
            if (importResult.getImportStatus() == GeneralImportStatus.ERROR) {
                error = true;
            } else {
                spImportStatus.incrementHowManyExecuted();
            }
        }
        return error;
    }

    /**
     * może być albo pliki z zapisem groovy, albo jsem a potem definicja
     */
    private String validate(ZipFile zipFile) throws IOException {
        // Directories are skipped. A file passes if it ends with the JS or GROOVY body suffix, or
        // if it ends with the DEFINITION suffix and its content passes
        // FunctionFileFormatValidator. Each passing entry adds a positive validation, and each
        // failing entry adds a name-message item.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        StringBuilder errors = new StringBuilder();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            if (endsWithCorrectBodySuffix(entry.getName())) {
                spImportStatus.addPositiveValidation();
            } else if (endsWithCorrectDefinitionSuffix(entry)) {
                if (isValidDefinitionFormat(zipFile, entry)) {
                    spImportStatus.addPositiveValidation();
                } else {
                    append(errors, entry.getName(), Messages.message("superpack.loadFunctions.definitionValidationError"));
                }
            } else {
                append(errors, entry.getName(), Messages.message("superpack.loadFunctions.invalidFileFormat"));
            }
        }
        return errors.toString();
    }

    private boolean endsWithCorrectBodySuffix(String entryName) {
        return entryName.endsWith(CorrectFileSuffixes.JS.getSuffix()) || entryName.endsWith(CorrectFileSuffixes.GROOVY.getSuffix());
    }

    private boolean endsWithCorrectDefinitionSuffix(ZipEntry entry) {
        return entry.getName().endsWith(CorrectFileSuffixes.DEFINITION.getSuffix());
    }

    private boolean isValidDefinitionFormat(ZipFile zipFile, ZipEntry entry) throws IOException {
        // The stream is closed after validation, so each definition entry is opened here
        // separately from the later deserialisation.
        try (InputStream stream = zipFile.getInputStream(entry)) {
            return new FunctionFileFormatValidator().isValidFormat(stream, entry.getName(), spImportStatus);
        }
    }



    /**
     * Builds name-msg items separated by <br>; for example, a.txt then b.bin give
     * a.txt-X<br>b.bin-Y. An empty builder gets no leading separator.
     */
    private void append(StringBuilder errors, String name, String msg) {
        if (errors.length() > 0) {
            errors.append("<br>");
        }
        errors.append(name);
        errors.append("-");
        errors.append(msg);
    }
}
