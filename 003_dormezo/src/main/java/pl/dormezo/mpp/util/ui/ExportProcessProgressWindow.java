/*
 * Runs a file export as a background task inside the progress window, then turns the window's
 * single button into a download link for the result. runProgress builds an ExportProcess, whose
 * constructor creates a temporary work directory and the target file name on the calling thread,
 * and passes it to the inherited executor. On the worker, BasicExporter writes the file while the
 * files provider reports progress, after which changeBtnToDownload swaps the cancel listener for a
 * file downloader. Closing the window removes the temporary work directory.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.FileDownloader;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.DeleteOnCloseFileInputStream;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.FilesProvider;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class ExportProcessProgressWindow extends ProcessProgressWindow {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportProcessProgressWindow.class);

    private static final long serialVersionUID = -3985624053902304195L;

    /**
     * Assigned on the worker thread in runProcess; the cancel listener reads it.
     */
    private transient BasicExporter exporter;
    private String finalFilename;
    /**
     * Kept so changeBtnToDownload can remove it. It is assigned from the superclass constructor
     * through createCloseButton. It has no initializer, so that value is not overwritten once the
     * subclass fields are initialized.
     */
    private Button.ClickListener listener;
    private String tmpWorkDir;

    /**
     * Create progress bars for export process
     *
     * @param title Show in progress window head
     */
    public ExportProcessProgressWindow(String title) {
        super(title);
    }

    /**
     * Method execute export process.
     *
     * @param parameter Parameter to run process
     */
    public void runProgress(ExportParameter parameter) {
        // Taller than the 170 pixels the base window sets.
        setHeight(190f, Unit.PIXELS);
        super.runProgress(new ExportProcess(parameter));
    }

    @Override
    protected void createCloseButton() {
        // Called from the superclass constructor. Unlike the base close button, the cancel button
        // stays visible, so the export can be stopped while it runs.
        closeButton = createCancelButton();
    }

    @Override
    public void windowClose(CloseEvent e) {
        // Removes the temporary work directory first, then lets the base class pass the result to
        // the handler.
        WorkDirUtils.removeWorkDirectory(tmpWorkDir);
        super.windowClose(e);
    }

    private void changeBtnToDownload() {
        // The stream is opened only when the user clicks download. On failure it logs the error,
        // shows an error notification and returns null.
        OnDemandFileDownloader.OnDemandStreamResource resource = new OnDemandFileDownloader.OnDemandStreamResource() {

            private static final long serialVersionUID = -8117852317998985494L;

            @Override
            public InputStream getStream() {
                try {
                    return new DeleteOnCloseFileInputStream(getFinalFilename());
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e); //NOSONAR logging exception
                    Notification.show(Messages.message("common.error"), Messages.message("export.error"),
                            Notification.Type.ERROR_MESSAGE);
                    return null;
                }
            }

            @Override
            public String getFilename() {
                LOGGER.info("....");
                // The browser is given only the file name, not the full temporary path.
                return WorkDirUtils.getFilenameFromFullPath(getFinalFilename());
            }

        };

        UIToolKit.repaint(() -> {
            FileDownloader fd = new OnDemandFileDownloader(resource);
            // Once the cancel listener is removed, a click only starts the download;
            // disable-on-click allows a single click.
            closeButton.removeClickListener(listener);
            closeButton.setCaption(Messages.message("export.downloadFile"));
            closeButton.setDisableOnClick(true);
            fd.extend(closeButton);
        });
    }

    private Button createCancelButton() {
        Button cancelBtn = new Button(Messages.message("common.cancel"));
        listener = new CancelListener();
        cancelBtn.addClickListener(listener);
        return cancelBtn;
    }

    protected String getFinalFilename() {
        LOGGER.info(finalFilename);
        return finalFilename;
    }

    private final class CancelListener implements Button.ClickListener {
        private static final long serialVersionUID = -6025433771700261946L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Stops the worker and the exporter. close then triggers windowClose, which deletes
            // the work directory.
            executor.shutdownNow();
            exporter.cancel();
            close();
        }
    }

    private final class ExportProcess extends AbstractProcess {
        private FilesProvider filesProvider;
        private BasicExporter.FileType fileType;

        ExportProcess(ExportParameter parameterObject) {
            super(parameterObject.getSc(), UI.getCurrent());
            this.filesProvider = parameterObject.getFilesProvider();
            this.fileType = parameterObject.getFileType();
            initData(parameterObject.getFilePrefix());
        }

        private void initData(String filePrefix) {
            // Runs in the ExportProcess constructor, so tmpWorkDir and finalFilename are both set
            // before the process is submitted. The prefix is appended directly to the directory
            // string, and FileName then adds the time and the extension for the file type.
            tmpWorkDir = WorkDirUtils.createNewWorkDirectory();
            finalFilename = FileName.name(tmpWorkDir + filePrefix).time().ext(BasicExporter.getFileExtension(fileType))
                    .get();
        }

        @Override
        protected void preProcess() {
            // nothing to do by default
        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            filesProvider.setProcessProgressListener(listener);
            exporter = new BasicExporter(fileType);
            exporter.addFilesProvider(filesProvider);
            // processIsFinished and the button swap happen only after exportToFile returns.
            exporter.exportToFile(Paths.get(getFinalFilename()));
            listener.processIsFinished(Messages.message("export.finished"));
            changeBtnToDownload();
        }

        @Override
        protected void postProcess() {
            // nothing to do by default
        }
    }
}
