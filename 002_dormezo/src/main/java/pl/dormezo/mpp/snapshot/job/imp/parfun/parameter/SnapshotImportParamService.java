/*
 * Declares what the snapshot parameter job calls on the application, so the job relies on this
 * contract and not on an implementation. It covers running the import for one configuration,
 * turning a snapshot definition into a DTO (resolving region and version only when region info is
 * given) and handing out an ImportHelper.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.model.ParameterModel;

/**
 * What the parameter job of a snapshot import needs from the application.
 */
public interface SnapshotImportParamService {

    /**
     * Imports the parameter of the configuration with the entries of its executor.
     */
    ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration);

    /**
     * The parameter of a snapshot definition, with its categories and, when regionInfo is given,
     * its region and version resolved.
     */
    ParameterDto convertParameterModelToDto(ParameterModel model, ParFunRegionInfoModel regionInfo);

    ImportHelper getImportHelper();
}
