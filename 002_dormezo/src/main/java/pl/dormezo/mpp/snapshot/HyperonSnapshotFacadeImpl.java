/*
 * Spring service whose two public methods are @Async, so callers going through the Spring proxy
 * get their futures while the work runs elsewhere. Export is passed straight to HyperonSnapshot.
 * Import can first merge per-element settings from the zip into the configuration, then runs the
 * import. With the caller's security context installed, it then runs post-import processing and,
 * when autocommit applies, publishes the current work session. Domain changes that could not be
 * published are written back into the import result.
 */
package pl.dormezo.mpp.snapshot;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.util.FakeProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.PostImportProcessor;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotConfigurationProvider;
import pl.dormezo.mpp.utils.Messages;

@AllArgsConstructor
@Service
public class HyperonSnapshotFacadeImpl implements SnapshotFacade {
	private static final Logger log = LoggerFactory.getLogger(HyperonSnapshotFacadeImpl.class);

	private final HyperonSnapshot hyperonSnapshot;
	private final WorkSessionService workSessionService;
	private final MppFacade mppFacade;
	private final SnapshotUnpublishedChangesEnricher publicationEnricher;
	private final SnapshotConfigurationProvider snapshotConfigurationProvider;
	private final PostImportProcessor postImportProcessor;

	@Override
	@Async
	public Future<SnapshotExportResult> exportSnapshot(SnapshotConfiguration configuration, SecurityContext securityContext) {
		return hyperonSnapshot.exportSnapshot(configuration, securityContext);
	}

	/**
	 * The import itself runs before the security context is installed on this thread; the jobs
	 * receive it as an argument instead.
	 */
	@Override
	@Async
	public CompletableFuture<SnapshotImportResult> importSnapshot(ImportConfiguration configuration, SecurityContext securityContext) {
		// Per-element settings read from the zip are merged into the configuration before the
		// import starts, when the import considers the config file.
		if (configuration.isConsiderConfigFile()) {
			Map<SnapshotElement, ElementConfiguration> configurationForElements =
					snapshotConfigurationProvider.buildConfigurationForElementsFrom(configuration.getSnapshotZipFilePath());
			configurationForElements.forEach(configuration::withConfiguration);
		}
		CompletableFuture<SnapshotImportResult> snapshotImportResultCompletableFuture =
				hyperonSnapshot.importSnapshot(configuration, securityContext);
		try {
			// Installed only for the post-import and publish steps, and reset in finally so it
			// does not stay on this thread.
			SecurityHelper.setSecurityContext(securityContext);
			SnapshotImportResult snapshotImportResult = processImport(configuration, snapshotImportResultCompletableFuture);
			return CompletableFuture.completedFuture(snapshotImportResult);
		} catch (ExecutionException e) {
			log.error(e.getMessage(), e);
			CompletableFuture<SnapshotImportResult> failedImport = new CompletableFuture<>();
			failedImport.completeExceptionally(e.getCause());
			return failedImport;
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		} finally {
			SecurityHelper.resetSecurityContext();
		}
		// On interruption the caller receives an empty result with no error message.
		return CompletableFuture.completedFuture(new SnapshotImportResult());
	}

	/**
	 * The post-import processor always runs, even for a failed result, before publishing is
	 * considered.
	 */
	private SnapshotImportResult processImport(ImportConfiguration configuration, CompletableFuture<SnapshotImportResult> snapshotImportResultCompletableFuture) throws InterruptedException, ExecutionException {
		SnapshotImportResult snapshotImportResult = snapshotImportResultCompletableFuture.get();
		postImportProcessor.afterImport(configuration, snapshotImportResult);
		if (isPublishAllowed(configuration, snapshotImportResult)) {
			publishSessionIfImportWasSuccessful(snapshotImportResult);
		}
		return snapshotImportResult;
	}

	private boolean isPublishAllowed(ImportConfiguration configuration, SnapshotImportResult snapshotImportResult) {
		// Both conditions must hold; with autocommit off, nothing is published even after a fully
		// successful import.
		return configuration.isAutocommitEnabled() && snapshotImportResult.isAllowedToBeProcessedFurther();
	}

	private void publishSessionIfImportWasSuccessful(SnapshotImportResult snapshotImportResult) {
		// With no work session there is nothing to publish, and the result is left unchanged.
		WorkSession workSession = workSessionService.getWorkSession(false);
		if (workSession != null) {
			ChangedElementController changesController = provideChangedElementController();
			// The controller collects conflicting domain changes during publishing. The cast below
			// holds because provideChangedElementController always returns a
			// SnapshotChangedElementController.
			mppFacade.publishWorkSession(workSession.getId(),
					prepareCommitMessage(), changesController, new FakeProcessProgressListener());
			publicationEnricher.enrichResult(snapshotImportResult,
					((SnapshotChangedElementController) changesController).getUnpublishedChangesOfElements());
		}
	}

	private String prepareCommitMessage() {
		// The current user's name is the message argument, so the commit is attributed to whoever
		// started the import.
		return Messages.message("snapshot.import.autocommit.description", LoginHelper.getCurrentUserName());
	}

	private ChangedElementController provideChangedElementController() {
		return new SnapshotChangedElementController();
	}
}
