/*
 * Enters a test UI and opens an ExportWindow whose presenter hands back a future that has already
 * failed. It then waits up to about five seconds, checking 50 times at 100 ms, for the UI's poll
 * interval to become -1, the value Vaadin uses for polling turned off. The current UI is cleared
 * after the test.
 */
package pl.dormezo.mpp.ui.administration.snapshot;

import static org.junit.Assert.assertEquals;

import com.vaadin.ui.UI;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.ui.TestUi;

/**
 * A snapshot export that ends with an exception is shown as failed: the export window stops the
 * page's polling.
 */
public class ExportWindowTest {

    @After
    public void leaveUi() {
        UI.setCurrent(null);
    }

    @Test
    public void exportEndingWithAnExceptionStopsPolling() throws InterruptedException {
        UI ui = TestUi.enter();
        // No real export runs: createSnapshot is overridden to return a future completed with an
        // exception, so the window sees the failure at once.
        SnapshotExportPresenter presenter = new SnapshotExportPresenter(null, null) {
            @Override
            Future<SnapshotExportResult> createSnapshot(SnapshotConfiguration snapshotConfiguration) {
                CompletableFuture<SnapshotExportResult> result = new CompletableFuture<>();
                result.completeExceptionally(new IllegalStateException("export job failed"));
                return result;
            }
        };

        new ExportWindow(presenter, new SnapshotConfiguration());
        // The loop stops as soon as polling is off, so a quick window ends the wait early, and a
        // slow one gets at most 50 checks.
        for (int i = 0; i < 50 && ui.getPollInterval() != -1; i++) {
            Thread.sleep(100);
        }

        // Checked once more after the loop, so running out of checks fails the test.
        assertEquals(-1, ui.getPollInterval());
    }
}
