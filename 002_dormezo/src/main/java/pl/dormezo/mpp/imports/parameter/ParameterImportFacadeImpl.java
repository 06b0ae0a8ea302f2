package pl.dormezo.mpp.imports.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.parameter.configuration.PreFetchedEntriesImportConfiguration;
import pl.dormezo.mpp.imports.parameter.entry.executor.PreFetchedParameterEntriesImportExecutor;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.ImportResult;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.category.CategoryAuthFacade;
import pl.dormezo.mpp.mp.service.function.ValidationMessageType;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBindHelperService;
import pl.dormezo.mpp.utils.Messages;

/**
 * Handles specified {@link ImportConfiguration}s to validate and import parameters
 * along with their entries, and deletes parameters.
 *
 * @see ParameterImportFacade
 */
@Service
public class ParameterImportFacadeImpl implements ParameterImportFacade {

    private static final Logger log = LoggerFactory.getLogger(ParameterImportFacadeImpl.class);

    @Autowired
    private ParameterManager parameterManager;

    @Autowired
    private ImportHelper importHelper;

    @Autowired
    private CategoryAuthFacade categoryAuthFacade;

    @Autowired
    private ParameterValidator validator;

    @Autowired
    private WorkSessionBindHelperService bindHelperService;

    @Autowired
    private PerspectiveProvider perspectiveProvider;

    /**
     * Import parameter specified by configuration, with entries imported by the configuration's entries executor.
     *
     * @param importConfiguration specifying which parameter and what validations should be imported
     * @return whole import result stating success or failure along with error details
     * @see EntriesFetchExecutorImportConfiguration
     */
    @Override
    public ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration) {
        log.debug("importing parameter:{} with entries executor", importConfiguration.getParameter());
        // The configuration's own executor imports the entries unchanged.
        return importParameter(importConfiguration, importConfiguration.getEntriesExecutor());
    }

    /**
     * Import parameter with pre-fetched entries given in {@link PreFetchedEntriesImportConfiguration}.
     * <p>Note: import configuration must specify parameter and provide also collection of entries to be imported,
     * each of type String[].</p>
     *
     * @param importConfiguration configuration specifying that parameter shall be imported, with all information that
     *                            is needed to properly import them
     * @return pretty information with general status of import result along with separate details about tasks results.
     * @see PreFetchedEntriesImportConfiguration
     */
    @Override
    public ParameterImportResult importParameter(PreFetchedEntriesImportConfiguration importConfiguration) {
        ParameterDto parameter = importConfiguration.getParameter();
        Collection<String[]> entries = importConfiguration.getEntries();
        log.debug("importing parameter:{} with {} entries", parameter, entries);
        log.trace("entries:{}", entries);
        // Wraps the raw entries in an executor that imports through importHelper and reports to
        // the configuration's progress listener.
        return importParameter(importConfiguration,
                new PreFetchedParameterEntriesImportExecutor(importHelper, entries, importConfiguration.getProgressListener()));
    }

    /**
     * Steps run in order: optional validation, then the write-access check, then saving. A
     * validation failure returns before rights are checked or anything is saved.
     */
    private ParameterImportResult importParameter(ImportConfiguration importConfiguration,
                                                  ImportParameterEntriesExecutor entriesExecutor) {
        ParameterDto parameter = importConfiguration.getParameter();
        if (importConfiguration.isValidateParameter()) {
            log.debug("validating parameter:{}", parameter.getCode());
            ValidationResult validationResult = validateFor(parameter, importConfiguration);
            log.debug("validation result:{}", validationResult);
            if (validationResult.isNotValid()) {
                return createValidationErrorImportResult(parameter, validationResult);
            }
        }
        // Without write access nothing is saved. The result lists the rights the user is missing.
        if (parameterManager.hasWriteAccess(parameter))
            return saveParameter(parameter, entriesExecutor);
        return createMissingRightsImportResult(parameter);
    }

    private ValidationResult validateFor(ParameterDto parameter, ImportConfiguration importConfiguration) {
        // When the flag is true the full validation runs; otherwise validateForSuperpack is used.
        if (importConfiguration.isValidateMasterBeforeAlias()) {
            return validator.validate(parameter);
        } else {
            return validator.validateForSuperpack(parameter);
        }
    }

    /**
     * Every exception becomes an ERROR result that still carries the entries result, so entries
     * already imported stay visible.
     */
    private ParameterImportResult saveParameter(ParameterDto parameter, ImportParameterEntriesExecutor entriesExecutor) {
        try {
            log.debug("importing parameter: {}", parameter);
            ImportResult result = parameterManager.importParameter(parameter, entriesExecutor);
            // A skipped parameter gets a message but no entries result.
            if (result == ImportResult.SKIP) {
                String msg = Messages.message("import.progressWindow.elementWasSkipped");
                return new ParameterImportResult(GeneralImportStatus.SKIP, createIdentifier(parameter), msg);
            }
            return new ParameterImportResult(GeneralImportStatus.OK, createIdentifier(parameter))
                    .withEntriesImportResult(entriesExecutor.getResult());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage())
                    .withEntriesImportResult(entriesExecutor.getResult());
        }
    }

    private ParameterImportResult createValidationErrorImportResult(ParameterDto parameter,
                                                                    ValidationResult validationResult) {
        StringBuilder sb = new StringBuilder();
        // Only non-INFO messages are joined, one per line, using the platform line separator.
        for (ValidationResult.ValidationMessage validationMessage : validationResult.getMessages()) {
            if (validationMessage.getType() != ValidationMessageType.INFO)
                sb.append(validationMessage.getMessage()).append(System.lineSeparator());
        }
        log.debug("returning validation error:{} for parameter:{}", sb, parameter.getCode());
        return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), sb.toString());
    }

    private ParameterImportResult createMissingRightsImportResult(ParameterDto parameter) {
        Set<String> missingRightsNames = categoryAuthFacade.getUserMissingRightsToModifyParameter(parameter);
        log.debug("missing rights:{} for import parameter:{}", missingRightsNames, parameter.getCode());
        // Rights names are shown as [a, b].
        return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter),
                Messages.message("parametrization.functions.import.noRights",
                        parameter.getCode(), Arrays.toString(missingRightsNames.toArray())));
    }

    /**
     * Marks selected parameters to delete through {@code parameterManager}.
     *
     * @param parameterCodes      codes of parameters which shall be deleted/left
     * @param deleteGivenFunction indicates which parameters shall be removed
     * @return removal results of all parameters selected to delete
     */
    @Override
    public Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes,
                                                               boolean deleteGivenFunction) {
        // Deletes without progress reporting.
        return deleteParameters(parameterCodes, deleteGivenFunction, new FakeProgressListener());
    }

    /**
     * Marks selected parameters to delete through {@code parameterManager}, reporting each of them
     * to the progress listener.
     *
     * @param parameterCodes      codes of parameters which shall be deleted/left
     * @param deleteGivenFunction indicates which parameters shall be removed
     * @param progressListener    listener for propagation of remove actions
     * @return removal results of all parameters selected to delete
     */
    @Override
    public Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes,
                                                               boolean deleteGivenFunction,
                                                               ProgressListener progressListener) {
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<ParameterRemovalResult> deleteResults = new ArrayList<>();
        // The full list is built before any deletion, so the total passed to the listener stays
        // the same throughout.
        Collection<ParameterDto> paramsToDelete = getParamsToDelete(parameterCodes, deleteGivenFunction);
        paramsToDelete.forEach(parameter -> {
            // Progress is reported before each deletion, with the total count of parameters to
            // delete.
            progressListener.nextFile(parameter.getCode(), paramsToDelete.size());
            deleteResults.add(deleteParameter(parameter));
        });
        watch.stop();
        log.debug("deleting functions finished, executionTime:{}", watch.getTotalTimeSeconds());
        return deleteResults;
    }

    private Collection<ParameterDto> getParamsToDelete(Set<String> parameterCodes, boolean deleteGivenFunction) {
        return bindHelperService.computeWithBoundSession(false, () ->
                perspectiveProvider.getParameterView()
                        .stream()
                        .filter(paramDto -> isParamToDelete(parameterCodes, deleteGivenFunction, paramDto.getCode()))
                        .collect(Collectors.toList())
        );
    }

    /**
     * With codes {A}: when the flag is true only A is deleted; when it is false every parameter
     * except A is. With an empty set, true deletes nothing and false deletes everything.
     */
    private boolean isParamToDelete(Set<String> functionCodes, boolean deleteGivenCodes, String functionCode) {
        return deleteGivenCodes == functionCodes.contains(functionCode);
    }

    private ParameterRemovalResult deleteParameter(ParameterDto parameter) {
        log.debug("deleting parameter:{}, region:{}", parameter.getCode(), parameter.getRegionString());
        try {
            // Marks the parameter for deletion by id. A RuntimeException becomes an ERROR result,
            // so the remaining parameters are still processed.
            parameterManager.markParameterToDelete(parameter.getId());
            log.debug("parameter:{}, region:{} marked to delete", parameter.getCode(), parameter.getRegionString());
            return new ParameterRemovalResult(GeneralImportStatus.OK, createIdentifier(parameter));
        } catch (RuntimeException e) {
            log.error("", e);
            return new ParameterRemovalResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage());
        }
    }

    /**
     * Identifies the parameter by code, profile, region code and region version.
     */
    private ParameterIdentifier createIdentifier(ParameterDto parameter) {
        return new ParameterIdentifier(parameter.getCode(), parameter.getProfileCode(), parameter.getRegionCode(),
                parameter.getRegionVersionNumber());
    }

}
