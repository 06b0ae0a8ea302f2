/*
 * Contract for importing function definitions one at a time or in bulk, and for deleting stored
 * functions selected by code, with a result for each function. Overloads let callers choose the
 * validations to run, whether bulk imports validate at all, and a progress listener that is told
 * about each function in turn.
 */
package pl.dormezo.mpp.imports.function;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public interface FunctionImportFacade {

    FunctionImportResult importFunction(FunctionDto function);

    FunctionImportResult importFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration);

    Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions);

    Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, boolean validateFunction);

    Collection<FunctionImportResult> importFunctions(Collection<FunctionDto> functions, boolean validateFunction, ProgressListener progressListener);

    Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes);

    Collection<FunctionImportResult> deleteFunctions(Set<String> functionCodes, boolean deleteGivenCodes, ProgressListener progressListener);
}
