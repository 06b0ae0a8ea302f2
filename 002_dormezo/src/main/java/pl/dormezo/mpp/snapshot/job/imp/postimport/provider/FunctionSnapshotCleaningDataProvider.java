/*
 * Supplies the function-specific parts of snapshot cleaning: the FUNCTION kind, a stream of
 * function heads from the parameterization service, and an identifier for each imported function
 * result. The "functionDataProvider" qualifier is the name under which the composite provider
 * injects this bean.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;

@Service
@Qualifier("functionDataProvider")
public class FunctionSnapshotCleaningDataProvider extends AbstractSnapshotCleaningDataProvider<FunctionImportResult, FunctionJobResult> {

    private final ParameterizationService<FunctionDto> functionService;

    FunctionSnapshotCleaningDataProvider(ParameterizationService<FunctionDto> functionService) {
        this.functionService = functionService;
    }

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.FUNCTION;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // The lambda queries the service each time the supplier is invoked, so every call gets a
        // fresh stream.
        return () -> functionService.getAllHeads(true);
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(FunctionImportResult result) {
        ElementIdentifier functionIdentifier;
        // A null or empty profile code gives a code-only identifier. Otherwise the identifier is
        // built from function code, profile code, region code and version, and is compared with
        // ELEMENT_MAPPER's output for system functions.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            functionIdentifier = new ElementIdentifier(result.getFunctionCode());
        } else {
            functionIdentifier = new ElementIdentifier(result.getFunctionCode(), result.getProfileCode(), result.getRegionCode(), result.getVersion());
        }
        return functionIdentifier;
    }
}
