/*
 * Supplies the parameter-specific parts of snapshot cleaning: the PARAM kind, a stream of
 * parameter heads from the parameterization service, and an identifier for each imported parameter
 * result. The "parameterDataProvider" qualifier is the name under which the composite provider
 * injects this bean.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport.provider;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

@Service
@Qualifier("parameterDataProvider")
public class ParameterSnapshotCleaningDataProvider extends AbstractSnapshotCleaningDataProvider<ParameterImportResult, ParameterJobResult> {

    private final ParameterizationService<ParameterDto> parameterService;

    ParameterSnapshotCleaningDataProvider(ParameterizationService<ParameterDto> parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    protected SnapshotElement getSnapshotElement() {
        return SnapshotElement.PARAM;
    }

    @Override
    protected Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem() {
        // The lambda queries the service each time the supplier is invoked, so every call gets a
        // fresh stream.
        return () -> parameterService.getAllHeads(true);
    }

    @Override
    protected ElementIdentifier buildElementIdFrom(ParameterImportResult result) {
        ElementIdentifier elementIdentifier;
        // A null or empty profile code gives a code-only identifier. Otherwise the identifier is
        // built from parameter code, profile code, region code and version, and is compared with
        // ELEMENT_MAPPER's output for system parameters.
        if (StringUtils.isEmpty(result.getProfileCode())) {
            elementIdentifier = new ElementIdentifier(result.getParameterCode());
        } else {
            elementIdentifier = new ElementIdentifier(result.getParameterCode(), result.getProfileCode(), result.getRegionCode(), result.getVersion());
        }
        return elementIdentifier;
    }
}
