/*
 * Reads a file's bytes like FileInputStream and removes the file from disk when the stream is
 * closed.
 */
package pl.dormezo.mpp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input stream over a temporary file (an export, a snapshot) that deletes the file once the stream
 * is closed.
 */
public class DeleteOnCloseFileInputStream extends FileInputStream {

    private static final Logger log = LoggerFactory.getLogger(DeleteOnCloseFileInputStream.class);

    private final File file;

    public DeleteOnCloseFileInputStream(String fileName) throws FileNotFoundException {
        this(new File(fileName));
    }

    public DeleteOnCloseFileInputStream(File file) throws FileNotFoundException {
        // The file is opened first, so a missing file throws FileNotFoundException and no stream
        // exists to delete anything.
        super(file);
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // In finally, so the file is deleted even when closing the stream throws; on a second
            // close the file is gone, deleteIfExists returns false and nothing is logged.
            if (Files.deleteIfExists(file.toPath())) {
                log.debug("deleted file after reading: {}", file);
            }
        }
    }
}
