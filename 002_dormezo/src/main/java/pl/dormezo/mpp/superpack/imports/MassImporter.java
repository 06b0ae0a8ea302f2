/*
 * The methods fit one sequence: set both listeners, call processUploadedFile, then read
 * getImportStatus, show the summary when showFinishResults says so, and call handleResult.
 */
package pl.dormezo.mpp.superpack.imports;

import java.io.IOException;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * An import of one uploaded file (or zip of files) that an import progress window can run: it
 * reports progress per file and, optionally, per row, and leaves its outcome in an
 * {@link ImportStatus}.
 */
public interface MassImporter {

    void setProgressListener(ProgressListener progressListener);

    void setDetailProgressListener(IntegerProgressListener progressListener);

    /**
     * Whether the per-row progress is reported, so the window shows a second bar.
     */
    boolean isDetailProgressActive();

    /**
     * I/O, interruption and missing-rights failures leave as checked exceptions to the caller.
     */
    void processUploadedFile() throws IOException, InterruptedException, MissingRightsException;

    /**
     * Read once processing ends, for the summary and for handleResult.
     */
    ImportStatus getImportStatus();

    /**
     * Whether the window shows the summary of the import status when the import ends.
     */
    boolean showFinishResults();

    /**
     * Caption of the column naming the imported objects in the summary.
     */
    String getObjectHeader();

    /**
     * Hands the finished import status on (to a result handler, a view that must refresh, ...).
     */
    void handleResult();
}
