/*
 * Receives a browser file upload into a freshly created work directory and, once the upload
 * succeeds, hands the saved file's path to the importer given at construction. The upload
 * component calls receiveUpload first, which stores the directory in tmpWorkDirectory.
 * uploadSucceeded later rebuilds the same path from that directory and the bare file name, so the
 * two calls must come in that order on one instance. Failures thrown by the importer are logged
 * and shown to the user as an error notification.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.FileUploadListener;
import pl.dormezo.mpp.utils.WorkDirUtils;

@Slf4j
public class UploadListener implements FileUploadListener {


    private static final long serialVersionUID = 5729787719232623380L;

    private transient UploadedFileImporter importer;
    /**
     * Set by each receiveUpload call and read by the next uploadSucceeded; it links the two steps
     * of one upload.
     */
    private String tmpWorkDirectory;
    private transient FileOutputStream outputStream;

    public UploadListener(UploadedFileImporter importer) {
        this.importer = importer;
    }

    public void uploadSucceeded(Upload.SucceededEvent event) {
        try {
            if (StringUtils.isEmpty(event.getFilename())) {
                log.info("no file sent for import - aborting");
                Notification.show(Messages.message("import.fileNotChosen"), Notification.Type.WARNING_MESSAGE);
                return;
            }
            // The path is joined exactly as in receiveUpload, so it names the file that was
            // written there.
            importer.startImport(tmpWorkDirectory + FilenameUtils.getName(event.getFilename()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            Notification.show(Messages.message("import.error.fileError"), Notification.Type.ERROR_MESSAGE);
        }
    }

    public OutputStream receiveUpload(String filename, String mimeType) {
        log.info("Uploading file: {}", filename);
        // A new directory is made for every upload, even when no file name was sent.
        tmpWorkDirectory = WorkDirUtils.createNewWorkDirectory();
        if (StringUtils.isEmpty(filename)) {
            log.debug("no file sent for import");
            // With no name the bytes are discarded; uploadSucceeded then sees the same empty name
            // and warns instead of importing.
            return NullOutputStream.NULL_OUTPUT_STREAM;
        }
        try {
            // only the bare file name is used so the upload stays inside the work directory
            outputStream = new FileOutputStream(tmpWorkDirectory + FilenameUtils.getName(filename));
        } catch (FileNotFoundException e) {
            log.info(e.getMessage(), e);
        }
        return outputStream;
    }

}
