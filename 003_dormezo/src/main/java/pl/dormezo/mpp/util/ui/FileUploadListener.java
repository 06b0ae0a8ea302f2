package pl.dormezo.mpp.util.ui;

import com.vaadin.ui.Upload;

/**
 * Listener to fill content on file upload.
 *
 */
public interface FileUploadListener extends Upload.Receiver, Upload.SucceededListener {
}
