/*
 * Callback that imports the file at the given path and may throw any exception.
 */
package pl.dormezo.mpp.util.ui.exportimport;

@FunctionalInterface
public interface UploadedFileImporter {

    void startImport(String filePath) throws Exception;
}
