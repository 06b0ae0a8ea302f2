/*
 * Imports one function model, either as a global function or as a region-specific parameter
 * definition, and reports status and message through a FunctionImportResult.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

public interface SnapshotImportFunctionService {

    FunctionImportResult importGlobalFunction(FunctionModel function);
    FunctionImportResult importRegionParamDefinition(ParFunRegionInfoModel regionInfo, FunctionModel function);

}
