/*
 * Receives an uploaded sandbox definition text file into a fresh memory buffer for each upload,
 * then hands the buffer to the presenter's definition import once the upload succeeds.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.v7.ui.Upload;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class UploadSandboxDefListener implements Upload.Receiver, Upload.SucceededListener {

    private static final long serialVersionUID = -5523927944487204119L;

    private transient ByteArrayOutputStream baos;
    private transient SandboxTypesDefinitionPresenter presenter;

    UploadSandboxDefListener(SandboxTypesDefinitionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        // A new buffer per upload keeps earlier uploads from mixing into this one.
        baos = new ByteArrayOutputStream();
        return baos;
    }

    @Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
        this.presenter.importSandboxFromDef(baos);
    }
}
