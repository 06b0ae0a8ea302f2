/*
 * Runs one snapshot export on a worker thread and reports its outcome to the export dialog that
 * submitted it. The task first installs the UI and security context captured by the caller on its
 * own thread, asks the presenter to start the export, and then sleeps in a loop until the returned
 * future is done. If that wait is interrupted, it closes the window. Otherwise it reads the result
 * inside a UI repaint and either attaches a download resource for the produced zip and shows
 * success, or shows the failure. A nested stream resource supplies the exported file's name and
 * stream to the downloader.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.OnDemandFileDownloader;
import pl.dormezo.mpp.utils.DeleteOnCloseFileInputStream;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class ExportTask implements Runnable {
    /**
     * Milliseconds slept between isDone checks in waitForExportFinish; ExportWindow polls the
     * browser at the same 300 ms.
     */
    private static final int SLEEP_INTERVAL = 300;

    private SecurityContext securityContext;
    private UI ui;
    private ExportWindow exportWindow;
    private SnapshotExportPresenter presenter;
    private SnapshotConfiguration snapshotConfiguration;

    @Override
    public void run() {
        // The executor thread has no Vaadin UI or Spring Security context of its own. The values
        // captured on the request thread in ExportWindow's constructor are therefore set here
        // before createSnapshot, which reads the security context.
        UI.setCurrent(ui);
        SecurityHelper.setSecurityContext(securityContext);
        Future<SnapshotExportResult> snapshotFuturePath = presenter.createSnapshot(snapshotConfiguration);
        // True only when the sleep was interrupted, for example by shutdownNow from
        // ExportWindow.processShutdown. In that case the future is never read.
        boolean wasInterrupted = waitForExportFinish(snapshotFuturePath);
        if(wasInterrupted) {
            UIToolKit.repaint(() -> exportWindow.close());
        } else {
            processExportResult(snapshotFuturePath);
        }
    }

    private void processExportResult(Future<SnapshotExportResult> snapshotFuturePath) {
        // The future is already done at this point, so get() returns without waiting. All window
        // updates happen inside the repaint callback.
        UIToolKit.repaint(() -> {
            try {
                SnapshotExportResult exportResult = snapshotFuturePath.get();
                log.info("snapshot export finished: {}", exportResult);

                if(exportResult.isExportSuccessful()) {
                    wrapDownloadButtonWithResourceDownloader(exportResult.getSnapshotZipPath());
                    exportWindow.updateUIAfterSuccessfulExport(exportResult);
                } else {
                    exportWindow.updateUIAfterFailedExport(exportResult);
                }
            } catch (ExecutionException e) {
                log.error(e.getMessage(), e);
                exportWindow.updateUIAfterFailedExport(SnapshotExportResult.failedExport(Messages.message("export.error")));
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
        });
    }

    private boolean waitForExportFinish(Future<SnapshotExportResult> snapshotPath) {
       // Busy-waits in 300 ms steps. A result that finishes mid-sleep is therefore noticed up to
       // one interval later.
       while(!snapshotPath.isDone()) {
           try {
               Thread.sleep(SLEEP_INTERVAL);
           } catch (InterruptedException e) {
               log.error(e.getMessage(), e);
               Thread.currentThread().interrupt();
               return true;
           }
       }
       return false;
    }

    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    private class SnapshotExportStreamResource implements OnDemandFileDownloader.OnDemandStreamResource {
        /**
         * Zip produced by the export. The offered file name is its last path element, e.g.
         * /tmp/x/snap.zip gives snap.zip.
         */
        private transient Path snapshotPath;

        @Override
        public String getFilename() {
            return snapshotPath.getFileName().toString();
        }

        @Override
        public InputStream getStream() {
            try {
                return new DeleteOnCloseFileInputStream(snapshotPath.toFile());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                Notification.show(Messages.message("common.error"), Messages.message("export.error"), Notification.Type.ERROR_MESSAGE);
            }
            return null;
        }
    }


    /**
     * Wraps the zip path in the nested resource and hands the downloader to the window, which
     * extends its hidden download button with it.
     */
    private void wrapDownloadButtonWithResourceDownloader(Path snapshotPath) {
        exportWindow.wrapDownloadButtonWithResource(new OnDemandFileDownloader(new SnapshotExportStreamResource(snapshotPath)));
    }
}
