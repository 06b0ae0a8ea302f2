/*
 * Reports the outcome of post-import cleaning inside the snapshot import result. Every blocked or
 * removable element becomes a REMOVAL entry. Blocked ones get WARNING status and their dependency
 * message, while removed ones get OK status and no message. Entries are added to the existing
 * function and parameter job results. Each job then recalculates its own status, and finally the
 * whole result recalculates its statuses.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.function.FunctionImportResult;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionIdentifier;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;

@Service
class SearchElementsResultEnricher implements ResultEnricher<SnapshotSearchResult> {

    private static final Logger log = LoggerFactory.getLogger(SearchElementsResultEnricher.class);

    /**
     * Both mappers copy code, profile, region and region version number, so each entry points at
     * the exact element version; they differ only in the identifier type they build.
     */
    private static final Function<Parameterisable, ParameterIdentifier> PARAMETER_MAPPER = parameterisable -> {
        return new ParameterIdentifier(parameterisable.getCode(), parameterisable.getProfileCode(), parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());
    };

    private static final Function<Parameterisable, FunctionIdentifier> FUNCTION_MAPPER = parameterisable -> {
        return new FunctionIdentifier(parameterisable.getCode(), parameterisable.getProfileCode(), parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());
    };


    @Override
    public void enrichResult(SnapshotImportResult result, SnapshotSearchResult elementsForEnrichment) {
        // When nothing is blocked and nothing is removable, the method returns early and no job
        // status is recalculated.
        if (CollectionUtils.isEmpty(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages()) &&
                CollectionUtils.isEmpty(elementsForEnrichment.getElementsToBeRemoved())) {
            return;
        }

        // computeIfPresent leaves the map unchanged when there is no FUNCTION job result, so
        // removals are reported only for element types that already have a job result.
        result.getJobResults().computeIfPresent(SnapshotElement.FUNCTION, (key, value) -> {
            // The blocked map holds both types, so the map overload keeps only FunctionDto keys;
            // blocked functions come first, followed by the removed ones.
            List<FunctionImportResult> functionImportResults = buildDependentFunctionsResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
            functionImportResults.addAll(buildDependentFunctionsResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.FUNCTION)));
            // The cast relies on the FUNCTION key holding a FunctionJobResult, as the PARAM key
            // must hold a ParameterJobResult below.
            FunctionJobResult jobResult = (FunctionJobResult) value;
            jobResult.addImportResults(functionImportResults);
            jobResult.recalculateOverallJobStatus();
            return jobResult;
        });

        result.getJobResults().computeIfPresent(SnapshotElement.PARAM, (key, value) -> {
            List<ParameterImportResult> parameterImportResults = buildDependentParametersResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
            parameterImportResults.addAll(buildDependentParametersResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.PARAM)));
            ParameterJobResult jobResult = (ParameterJobResult) value;
            jobResult.addImportResults(parameterImportResults);
            jobResult.recalculateOverallJobStatus();
            return jobResult;
        });
        // Runs after both job results are updated, so the overall statuses take the added entries
        // into account.
        result.recalculateStatuesAfterCleaningElements();

    }

    private List<FunctionImportResult> buildDependentFunctionsResult(List<Parameterisable> elementsToBeRemoved) {
        return elementsToBeRemoved.stream().map(this::mapSearchEntryToFunctionImportResult).collect(Collectors.toList());
    }

    private List<ParameterImportResult> buildDependentParametersResult(List<Parameterisable> elementsToBeRemoved) {
        return elementsToBeRemoved.stream().map(this::mapSearchEntryToParameterImportResult).collect(Collectors.toList());
    }

    /**
     * The map overloads handle blocked elements and filter keys by DTO type; the list overloads
     * handle removable elements already filed by type.
     */
    private List<ParameterImportResult> buildDependentParametersResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet().stream().filter(e -> e.getKey() instanceof ParameterDto).map(this::mapSearchEntryToParameterImportResult).collect(Collectors.toList());
    }

    private List<FunctionImportResult> buildDependentFunctionsResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet().stream().filter(e -> e.getKey() instanceof FunctionDto).map(this::mapSearchEntryToFunctionImportResult).collect(Collectors.toList());
    }

    private ParameterImportResult mapSearchEntryToParameterImportResult(Parameterisable parameterisable) {
        ParameterIdentifier pId = PARAMETER_MAPPER.apply(parameterisable);
        // A removed parameter gets OK status, no message, and its code passed alongside the
        // identifier.
        return new ParameterImportResult(GeneralImportStatus.OK, pId, null, parameterisable.getCode(), ImportResult.ImportAction.REMOVAL);
    }

    private ParameterImportResult mapSearchEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
        ParameterIdentifier pId = PARAMETER_MAPPER.apply(entry.getKey());
        // A blocked parameter gets WARNING status and carries the dependency message taken from
        // the map value.
        return new ParameterImportResult(GeneralImportStatus.WARNING, pId, entry.getValue(), pId.getParameterCode(), ImportResult.ImportAction.REMOVAL);
    }

    private FunctionImportResult mapSearchEntryToFunctionImportResult(Parameterisable parameterisable) {
        FunctionIdentifier fId = FUNCTION_MAPPER.apply(parameterisable);
        FunctionImportResult importResult = new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.REMOVAL, fId, null);
        // The function code is also used as the path of the entry.
        importResult.withPath(parameterisable.getCode());
        return importResult;
    }

    private FunctionImportResult mapSearchEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
        FunctionIdentifier fId = FUNCTION_MAPPER.apply(entry.getKey());
        // A blocked function gets WARNING status with the dependency message, and its code again
        // serves as the path.
        FunctionImportResult importResult = new FunctionImportResult(GeneralImportStatus.WARNING, ImportResult.ImportAction.REMOVAL, fId, entry.getValue());
        importResult.withPath(fId.getFunctionCode());
        return importResult;
    }

}
