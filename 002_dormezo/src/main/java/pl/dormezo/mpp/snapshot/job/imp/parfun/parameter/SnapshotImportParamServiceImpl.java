/*
 * Adapts parameter import for snapshot jobs. Each import is forwarded to the parameter import
 * facade, and region lookup failures come back as an error result instead of an exception.
 * Snapshot parameter models are converted into DTOs through a factory built from the region and
 * category services. The shared import helper is handed out to callers.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.snapshot.job.imp.profile.SnapshotImportProfileService;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import pl.dormezo.mpp.snapshot.model.ParameterModelFactory;

@Service
public class SnapshotImportParamServiceImpl implements SnapshotImportParamService {

    private static Logger log = LoggerFactory.getLogger(SnapshotImportProfileService.class);

    private ParameterImportFacade importFacade;
    private ParameterModelFactory factory;
    private ImportHelper helper;

    @Autowired
    public SnapshotImportParamServiceImpl(ParameterImportFacade importFacade, RegionService regionService,
                                          CategoryManagementService categoryService, ImportHelper importHelper) {
        this.importFacade = importFacade;
        // The factory is built here from the injected region and category services, which this
        // class uses only through it.
        this.factory = new ParameterModelFactory(regionService, categoryService);
        this.helper = importHelper;
    }

    @Override
    public ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration) {
        try {
            return importFacade.importParameter(importConfiguration);
        } catch (RegionNotFoundException | RegionVersionNotFoundException e) {
            // Only the two region lookup exceptions are caught; any other exception from the
            // facade reaches the caller. The result names the failed parameter by its code alone
            // and carries the exception message, so the caller gets an ERROR entry instead of a
            // thrown error.
            log.error(e.getMessage(), e);
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(importConfiguration.getParameter().getCode()), e.getMessage());
        }
    }

    private ParameterIdentifier createIdentifier(String parameterCode) {
        return new ParameterIdentifier(parameterCode);
    }

    @Override
    public ParameterDto convertParameterModelToDto(ParameterModel model, ParFunRegionInfoModel regionInfo) {
        return factory.create(model, regionInfo);
    }

    @Override
    public ImportHelper getImportHelper() {
        return helper;
    }
}
