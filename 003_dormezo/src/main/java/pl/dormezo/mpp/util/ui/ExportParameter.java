/*
 * Groups a security context, a files provider, a file name prefix and a file type so they can be
 * passed together as one argument. All fields are final, set once in the constructor and exposed
 * only through getters.
 */
package pl.dormezo.mpp.util.ui;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FilesProvider;

public class ExportParameter {

    private final SecurityContext sc;
    private final FilesProvider filesProvider;
    private final String filePrefix;
    /**
     * Type taken from BasicExporter.FileType; nothing here checks it for null.
     */
    private final BasicExporter.FileType fileType;

    public ExportParameter(SecurityContext sc, FilesProvider filesProvider, String filePrefix, BasicExporter.FileType fileType) {
        this.sc = sc;
        this.filesProvider = filesProvider;
        this.filePrefix = filePrefix;
        this.fileType = fileType;
    }

    public SecurityContext getSc() {
        return sc;
    }

    public FilesProvider getFilesProvider() {
        return filesProvider;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public BasicExporter.FileType getFileType() {
        return fileType;
    }
}
