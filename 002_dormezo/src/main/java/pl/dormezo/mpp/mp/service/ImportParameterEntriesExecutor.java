package pl.dormezo.mpp.mp.service;

import pl.dormezo.mpp.imports.parameter.ParameterEntryImportResult;

/**
 * Fills an imported parameter's matrix from some source (a sheet, a CSV file, another parameter,
 * rows already read) once the parameter has been saved.
 */
public interface ImportParameterEntriesExecutor {

    /**
     * @return the result of the last {@link #importEntries(int)}, or null before it ran
     */
    ParameterEntryImportResult getResult();

    /**
     * @return the SHA-1 digest of the source's rows, to compare with the digest of the parameter's
     *         current rows (equal digests: nothing to import)
     */
    String getEntriesDigest();

    /**
     * Writes the source's rows into the parameter with the given id.
     */
    void importEntries(int pid);
}
