/*
 * Spring service that converts a FunctionModel into a FunctionDto through FunctionModelFactory. It
 * passes the DTO to FunctionImportFacade with a validator configuration that enables every
 * validation except the region one. Global imports let any exception propagate to the caller.
 * Region imports catch every exception and turn it into an ERROR result whose message depends on
 * the exception's exact class.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.function.FunctionValidator;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.utils.Messages;

@Service
class SnapshotImportFunctionServiceImpl implements SnapshotImportFunctionService {
    /**
     * Log output is named after the interface class rather than this implementation.
     */
    private static Logger log = LoggerFactory.getLogger(SnapshotImportFunctionService.class);
    private final FunctionImportFacade functionImportFacade;
    private FunctionModelFactory functionFactory;
    
    @Autowired
    SnapshotImportFunctionServiceImpl(
            FunctionImportFacade functionImportFacade,
            RegionService regionService,
            CategoryManagementService categoryService) {
        this.functionImportFacade = functionImportFacade;
        // The region and category services are used only to build this factory; the class keeps no
        // other reference to them.
        functionFactory = new FunctionModelFactory(regionService, categoryService);
    }

    @Override
    public FunctionImportResult importGlobalFunction(FunctionModel function) {
        log.debug("importing global function:{}", function.getCode());
        FunctionValidator.Configuration validatorConfiguration = new FunctionValidator.Configuration()
                .withAllValidations().exceptRegion();
        // No try here, so failures from create or importFunction reach the caller as exceptions
        // instead of an ERROR result.
        return functionImportFacade.importFunction(functionFactory.create(function), validatorConfiguration);
    }

    @Override
    public FunctionImportResult importRegionParamDefinition(@NotNull ParFunRegionInfoModel regionInfo, FunctionModel function) {
        log.debug("importing function:{} with region:{}", function.getCode(), regionInfo);
        try {
            // Creation is inside the try because region lookups made while building the DTO can
            // throw the exceptions handled below.
            FunctionDto dto = functionFactory.create(function, regionInfo);
            FunctionValidator.Configuration validatorConfiguration = new FunctionValidator.Configuration()
                    .withAllValidations().exceptRegion();
            return functionImportFacade.importFunction(dto, validatorConfiguration);
        } catch (Exception e) {
            return getFunctionExceptionResult(function, regionInfo, e);
        }
    }

    private FunctionImportResult getFunctionExceptionResult(FunctionModel function, ParFunRegionInfoModel regionInfo, Exception e) {
        // The full stack trace goes to the log, while the returned result carries only a message.
        log.error("Error creating function", e);
        String message;
        // Uses exact class comparison, so subclasses of these exceptions fall through to the
        // generic creation-error message.
        if (e.getClass() == RegionNotFoundException.class) {
            message = Messages.message(
                    "parametrization.functions.import.regionProfileNotFound",
                    function.getCode(),
                    regionInfo.getProfileCode(),
                    regionInfo.getRegionCode());
        } else if (e.getClass() == RegionVersionNotFoundException.class) {
            message = Messages.message(
                    "parametrization.functions.import.versionNotFound",
                    function.getCode(),
                    regionInfo.getVersionNumber(),
                    regionInfo.getRegionCode());
        } else {
            // The generic message also carries the profile, region and version number, because the
            // cause is not narrowed down.
            message = Messages.message(
                    "parametrization.function.import.saving.error.create",
                    function.getCode(),
                    regionInfo.getProfileCode(),
                    regionInfo.getRegionCode(),
                    regionInfo.getVersionNumber());
        }
        // The action is reported as IMPORT even on failure, and the identifier combines the
        // function code with the region info.
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.IMPORT, new FunctionIdentifier(function.getCode(), regionInfo), message);
    }
}
