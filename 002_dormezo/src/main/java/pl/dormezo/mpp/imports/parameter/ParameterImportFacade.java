package pl.dormezo.mpp.imports.parameter;

import java.util.Collection;
import java.util.Set;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.imports.parameter.configuration.PreFetchedEntriesImportConfiguration;

/**
 * Interface containing all important methods from module for
 * {@code import} and {@code delete} parameters.
 *
 * @see ParameterImportFacadeImpl
 */
public interface ParameterImportFacade {

    /**
     * @param importConfiguration specifying which and how parameter should be imported
     * @return {@link ParameterImportResult} holding status of import process
     */
    ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration);

    /**
     * @param importConfiguration specifying which and how parameter should be imported
     * @return {@link ParameterImportResult} holding status of import process
     */
    ParameterImportResult importParameter(PreFetchedEntriesImportConfiguration importConfiguration);

    /**
     * Delete parameter/parameters identified by their codes (if {@code deleteGivenFunction} parameter is true).
     * Method will delete ALL parameters EXCEPT one's specified in {@code parameterCodes} (where {@code deleteGivenFunction}
     * parameter is false).
     *
     * @param parameterCodes      codes of parameters which shall be deleted/left
     * @param deleteGivenFunction indicates which parameters shall be removed
     * @return {@link ParameterRemovalResult} for each of parameters that shall be deleted
     */
    Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenFunction);

    /**
     * Delete given parameters with propagation of deletion processing elements.
     *
     * @param parameterCodes      codes of parameters which shall be deleted/left
     * @param deleteGivenFunction indicates which parameters shall be removed
     * @param progressListener    listener for propagation of remove actions
     * @return {@link ParameterRemovalResult} for each of parameters that shall be deleted
     */
    Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenFunction, ProgressListener progressListener);
}
