/*
 * Imports and deletes function definitions one by one, turning validation failures, missing rights
 * and runtime failures into FunctionImportResult values. An import runs the configured
 * validations, then checks write access, then saves through FunctionManager, and each outcome,
 * including multi-profile conflicts and skips, maps to its own result. The bulk methods reuse the
 * single-function path in input order and notify the listener before each function. Deletion
 * selects stored function heads by code and marks each one for deletion.
 */
package pl.dormezo.mpp.imports.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.exception.ElementInManyProfilesException;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthFacade;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class FunctionImportFacadeImpl implements FunctionImportFacade {

    /**
     * The logger is named after the interface, not this class.
     */
    private static Logger log = LoggerFactory.getLogger(FunctionImportFacade.class);

    private RegionService regionService;
    private CategoryManagementService categoryService;
    private FunctionManager functionManager;
    private CategoryAuthFacade categoryAuthFacade;
    private ParameterizationService<FunctionDto> functionService;

    @Autowired
    public FunctionImportFacadeImpl(
			RegionService regionService,
			CategoryManagementService categoryService,
			FunctionManager functionManager,
			CategoryAuthFacade categoryAuthFacade,
			ParameterizationService<FunctionDto> functionService
	) {
        this.regionService = regionService;
        this.categoryService = categoryService;
        this.functionManager = functionManager;
        this.categoryAuthFacade = categoryAuthFacade;
        this.functionService = functionService;
    }

    /**
     * Runs every validation before the import.
     */
    @Override
    public FunctionImportResult importFunction(FunctionDto function) {
        return importFunction(function, new FunctionValidator.Configuration().withAllValidations());
    }

    @Override
    public FunctionImportResult importFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration) {
        log.debug("importing function:{} with the following validations: {}", function.getCode(), validatorConfiguration);
        log.trace("function details:{}", function);
        // With an empty configuration no validation runs and the function goes straight to the
        // write-access check.
        if (validatorConfiguration.hasValidations()) {
            log.debug("validating function:{}", function.getCode());
            ValidationResult validationResult = validateFunction(function, validatorConfiguration);
            // An invalid function returns at once, before the access check and without saving.
            if (!validationResult.isValid()) {
                return createValidationErrorImportResult(function, validationResult);
            }
        }
        // Any RuntimeException from the access check or the save becomes an ERROR result with a
        // generic message, so a bulk import continues with the next function.
        try {
            if (functionManager.isWriteAccess(function)) {
                return saveFunction(function);
            }
            return createMissingRightsImportResult(function);
        } catch (RuntimeException e) {
            log.error("failed to import function: " + function, e);
            return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT, createIdentifier(function),
                    Messages.message("parametrization.functions.import.failed"));
        }
    }

    private ValidationResult validateFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration) {
        // A new validator is built for every call from the region and category services.
        FunctionValidator validator = new FunctionValidator(regionService, categoryService);
        return validator.validate(function, validatorConfiguration);
    }

    private FunctionImportResult createValidationErrorImportResult(FunctionDto function, ValidationResult validationResult) {
        // Only ERROR and INFO messages are joined, one per line, and the outer whitespace is
        // trimmed.
        String errorMessage = validationResult.getMessage(EnumSet.of(ValidationMessageType.ERROR, ValidationMessageType.INFO), "\n").trim();
        log.debug("returning validation error:{} for function:{}", errorMessage, function.getCode());
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT, createIdentifier(function),
                errorMessage);
    }

    /**
     * Maps the manager's outcome to a result. A multi-profile conflict gives ERROR with the
     * function code and the conflicting profiles, SKIP gives SKIP with a skipped message, and
     * anything else gives OK.
     */
    private FunctionImportResult saveFunction(FunctionDto f) {
        FunctionIdentifier funIdentifier = createIdentifier(f);
        // This is the service-level ImportResult, separate from the imports ImportResult whose
        // ImportAction is used below.
        pl.dormezo.mpp.mp.service.ImportResult result;
        try {
            result = functionManager.importFunction(f);
        } catch (ElementInManyProfilesException e) {
            log.error("Attempt to attach Hyperon function to more than 1 profile", e);
            String message = Messages.message("parametrization.functions.import.manyProfiles", e.getCode(), String.join(", ", e.getProfiles()));
            return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT,
					funIdentifier, message);
        }
        log.debug("function [{}] imported: [{}]", f.getCode(), result);
        if (result == pl.dormezo.mpp.mp.service.ImportResult.SKIP) {
            String msg = Messages.message("import.progressWindow.elementWasSkipped");
            return new FunctionImportResult(GeneralImportStatus.SKIP, ImportResult.ImportAction.IMPORT, funIdentifier, msg);
        }
        return new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.IMPORT, funIdentifier);
    }

    private FunctionImportResult createMissingRightsImportResult(FunctionDto function) {
        // Asks the category facade which rights the user lacks and puts them in the ERROR message.
        Set<String> missingRightsNames = categoryAuthFacade.getUserMissingRightsToModifyFunction(function);
        log.debug("missing rights:{} for import function:{}", missingRightsNames, function.getCode());
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT, createIdentifier(function),
                getMissingRightsErrorMessage(function, missingRightsNames));
    }

    private String getMissingRightsErrorMessage(FunctionDto function, Set<String> missingRightsNames) {
        // Rights are formatted by Arrays.toString, so rights A and B appear as [A, B].
        return Messages.message("parametrization.functions.import.noRights", function.getCode(), Arrays.toString(missingRightsNames.toArray()));
    }

    @Override
    public Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions) {
        // Bulk import validates by default.
        return importFunctions(functions, true);
    }

    @Override
    public Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, boolean validateFunction) {
        // Uses a FakeProgressListener when the caller supplies no listener.
        return importFunctions(functions, validateFunction, new FakeProgressListener());
    }

    @Override
    public Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, boolean validateFunction, ProgressListener progressListener) {
        int functionsToImportCount = functions.size();
        log.debug("importing {} functions, validation:{}", functionsToImportCount, validateFunction);
        // The stop watch only feeds the closing debug log.
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<FunctionImportResult> importResults = new ArrayList<>(functionsToImportCount);
        FunctionValidator.Configuration validatorConfiguration = new FunctionValidator.Configuration();
        if (validateFunction) {
            validatorConfiguration.withAllValidations();
        }
        for (FunctionDto function : functions) {
            progressListener.nextFile(function.getCode(), functionsToImportCount);
            importResults.add(importFunction(function, validatorConfiguration));
        }
        watch.stop();
        log.debug("importing {} functions finished, executionTime:{}", functionsToImportCount, watch.getTotalTimeSeconds());
        return importResults;
    }

    @Override
    public Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes) {
        return deleteFunctions(functionCodes, deleteGivenCodes, new FakeProgressListener());
    }

    @Override
    public Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes, ProgressListener progressListener) {
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<FunctionImportResult> deleteResults = new ArrayList<>();
        Collection<FunctionDto> functionsToDelete = getFunctionsToDelete(functionCodes, deleteGivenCodes);
        for (FunctionDto function : functionsToDelete) {
            progressListener.nextFile(function.getCode(), functionsToDelete.size());
            deleteResults.add(deleteFunction(function));
        }
        watch.stop();
        log.debug("deleting functions finished, executionTime:{}", watch.getTotalTimeSeconds());
        return deleteResults;
    }

    /**
     * Filters every head returned by getAllHeads(false) through isFunctionToDelete.
     */
    private Collection<FunctionDto> getFunctionsToDelete(Set<String> functionCodes, boolean deleteGivenCodes) {
        return functionService.getAllHeads(false)
                .filter(function -> isFunctionToDelete(functionCodes, deleteGivenCodes, function.getCode()))
                .collect(Collectors.toList());
    }

    /**
     * deleteGivenCodes chooses the meaning of the set. With codes {A} and stored A and B, true
     * selects A and false selects B; with false and an empty set, every head is selected.
     */
    private boolean isFunctionToDelete(Set<String> functionCodes, boolean deleteGivenCodes, String functionCode) {
        return deleteGivenCodes == functionCodes.contains(functionCode);
    }

    /**
     * Marks the function for deletion by id; a RuntimeException becomes an ERROR result carrying
     * the exception message, so the remaining deletions still run.
     */
    private FunctionImportResult deleteFunction(FunctionDto function) {
        log.debug("deleting function:{}, region:{}", function.getCode(), function.getRegionString());
        try {
            functionManager.markFunctionToDelete(function.getId());
            log.debug("function:{}, region:{} marked to delete", function.getCode(), function.getRegionString());
            return new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.REMOVAL, createIdentifier(function));
        } catch (RuntimeException e) {
            log.error("", e);
            return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.REMOVAL, createIdentifier(function),
                    e.getMessage());
        }
    }

    /**
     * Without a region the identifier holds only the code; otherwise it adds the profile code,
     * region code and region version number.
     */
    private FunctionIdentifier createIdentifier(FunctionDto function) {
        RegionDto region = function.getRegion();
        if (region == null) {
            return new FunctionIdentifier(function.getCode());
        }
        return new FunctionIdentifier(function.getCode(), region.getProfileCode(), region.getCode(), function.getRegionVersionNumber());
    }
}
