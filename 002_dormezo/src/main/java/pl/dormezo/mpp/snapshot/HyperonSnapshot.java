/*
 * Builds snapshot zips and imports them. Export runs one export job per configured element on its
 * own thread pool. It adds each finished job's root directory, plus an optional configuration
 * file, to a zip placed in a new timestamped directory under the temp directory. Import opens the
 * zip as a file system and creates one import job for each root element whose directory is
 * present. It then runs the jobs holder by holder in the order the execution solver returns them.
 * Both methods finish their work before returning an already-completed future, and they report
 * failures as failed results instead of throwing.
 */
package pl.dormezo.mpp.snapshot;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.exp.SnapshotExportConfigurationCreator;
import pl.dormezo.mpp.snapshot.job.exp.SnapshotExportJobFactory;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.ImportJobExecutionSolver;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotImportJobFactory;
import pl.dormezo.mpp.snapshot.job.imp.SnapshotPriorityJobHolder;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.utils.ExecutorUtil;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.Messages;

@Service
public class HyperonSnapshot {

    /**
     * Used only as the base name of the zip file in buildSnapshotFileName, not as a directory
     * name.
     */
    private static final String SNAPSHOT_TMP_DIRECTORY = "snapshot";
    private static final String ZIP_EXT = "zip";
    /**
     * Every export failure path reports this same message key, so the cause is only visible in the
     * log.
     */
    private static final String EXPORT_ERROR_MSG = "snapshot.window.export.error.unexpected.message";
    private static final Logger log = LoggerFactory.getLogger(HyperonSnapshot.class);
    private final SnapshotExportJobFactory exportJobFactory;
    private final SnapshotImportJobFactory importJobFactory;
    private final SnapshotExportConfigurationCreator exportConfigurationCreator;

    @Autowired
    public HyperonSnapshot(SnapshotExportJobFactory exportJobFactory, SnapshotImportJobFactory importJobFactory,
                    SnapshotExportConfigurationCreator exportConfigurationCreator) {
        this.exportJobFactory = exportJobFactory;
        this.importJobFactory = importJobFactory;
        this.exportConfigurationCreator = exportConfigurationCreator;
    }

    /**
     * Blocks until every export job has finished and its output is zipped, then wraps the outcome
     * in an already-completed AsyncResult.
     */
    Future<SnapshotExportResult> exportSnapshot(SnapshotConfiguration configuration, SecurityContext securityContext) {
        log.debug("starting snapshot export for configuration:{}", configuration);
        StopWatch watch = new StopWatch();
        watch.start();
        Collection<SnapshotElement> elements = configuration.getElements();
        int elementsCount = elements.size();
        // Besides rejecting empty configurations, this early return avoids newFixedThreadPool(0),
        // which throws IllegalArgumentException.
        if (elementsCount == 0)
            return new AsyncResult<>(SnapshotExportResult.failedExport(Messages.message(EXPORT_ERROR_MSG)));

        // One thread per element, so every export job can run at the same time.
        ExecutorService executorService = Executors.newFixedThreadPool(elementsCount);
        CompletionService<Path> completionService = new ExecutorCompletionService<>(executorService);

        Path snapshotDirectory;
        try {
            // Files.createDirectory throws when the name already exists or the parent is missing,
            // and either case ends the export as failed.
            snapshotDirectory = Files.createDirectory(TmpDirResolver.TMP_DIR.resolve(createSnapshotDirectoryName()));
        } catch (IOException e) {
            log.error("could not create snapshot folder in tmp dir, aborting exportSnapshot", e);
            return new AsyncResult<>(SnapshotExportResult.failedExport(Messages.message(EXPORT_ERROR_MSG)));
        }
        //submit export processes
        for (SnapshotElement element : elements) {
            // Jobs are submitted before the zip is built, so they run while the configuration file
            // and the empty archive are prepared.
            completionService.submit(exportJobFactory.getExportJob(
                    element, configuration.getConfiguration(element), snapshotDirectory, securityContext)
            );
        }
        //create snapshot zip file
        Path snapshotZipPath = snapshotDirectory.resolve(buildSnapshotFileName());
        try {
            // May return null; the configuration file is then left out of the zip. A failure to
            // write it fails the export.
            Path configurationPath = exportConfigurationCreator.createConfigurationFileFor(snapshotDirectory, configuration);
            // The archive must exist before any createOrUpdate call adds entries to it.
            createZipFile(snapshotZipPath);
            if (configurationPath != null) {
                ZipUtils.createOrUpdate(snapshotZipPath, configurationPath);
            }
            int finishedExports = 0;
            // Takes exactly elementsCount results in completion order, so entries are added in the
            // order jobs finish. take blocks until the next job is done, and get rethrows a job's
            // failure wrapped in ExecutionException. A null root path adds nothing for that
            // element.
            while (finishedExports < elementsCount) {
                Path finishedExportRootPath = completionService.take().get();
                finishedExports++;
                if (finishedExportRootPath != null) {
                    ZipUtils.createOrUpdate(snapshotZipPath, finishedExportRootPath);
                }
            }
        } catch (Exception e) {
            // Any exception from the configuration file, the zip or a job, including interruption,
            // turns the whole export into the generic failed result.
            log.error(e.getMessage(), e);
            return new AsyncResult<>(SnapshotExportResult.failedExport(Messages.message(EXPORT_ERROR_MSG)));
        } finally {
            // Runs on both the success and the failure path of the zip step.
            ExecutorUtil.shutDown(executorService);
        }
        watch.stop();
        log.debug("snapshot export ended, time:{}", watch.getTotalTimeSeconds());
        return new AsyncResult<>(
                SnapshotExportResult.successfulExport(Messages.message("snapshot.window.export.ok.message"), snapshotZipPath)
        );
    }

    private String buildSnapshotFileName() {
        return FileName.name(SNAPSHOT_TMP_DIRECTORY).time().ext(ZIP_EXT).get();
    }

    /**
     * creates zip
     */
    private void createZipFile(Path snapshotZipPath) throws IOException {
        // The returned file system is closed straight away; only its creation at the given path
        // matters here.
        ZipUtils.createZipFileSystem(snapshotZipPath).close();
    }

    private String createSnapshotDirectoryName() {
        // Millisecond timestamp suffix, for example "snapshot-123456".
        return "snapshot-" + System.currentTimeMillis();
    }

    /**
     * zip imported beforehand to filesystem from tmp dir
     */
    CompletableFuture<SnapshotImportResult> importSnapshot(ImportConfiguration importConfiguration, SecurityContext securityContext) {
        // Everything runs inside the try-with-resources, so the zip file system stays open until
        // invokeJobs has returned. Only an IOException from opening or closing the zip is caught
        // here; job failures are handled inside invokeJobs.
        log.debug("starting snapshot import, configuration:{}", importConfiguration);
        StopWatch watch = new StopWatch();
        watch.start();
        try (FileSystem zipFileSystem = ZipUtils.getZipFileSystem(importConfiguration.getSnapshotZipFilePath())) {
            Map<SnapshotElement, ImportJob> stashedJobs = createJobsBasedOnZipContent(zipFileSystem, importConfiguration, securityContext);
            ImportJobExecutionSolver jobExecutionSolver = getJobSolver(stashedJobs);
            // invokeJobs runs to the end on this thread, so the returned future is already
            // complete.
            CompletableFuture<SnapshotImportResult> result = CompletableFuture.completedFuture(invokeJobs(jobExecutionSolver, importConfiguration));
            watch.stop();
            log.debug("snapshot import ended, time:{}", watch.getTotalTimeSeconds());
            return result;
        } catch (IOException e) {
            log.error("", e);
            return CompletableFuture.completedFuture(new SnapshotImportResult().withErrorMessage(e.getMessage()));
        }
    }

    private ImportJobExecutionSolver getJobSolver(Map<SnapshotElement, ImportJob> stashedJobes) {
        ImportJobExecutionSolver jobExecutionSolver = new ImportJobExecutionSolver();
        // The EnumMap iterates in enum declaration order, so jobs are added to the solver in that
        // order.
        stashedJobes.forEach(jobExecutionSolver::addJob);
        return jobExecutionSolver;
    }

    /**
     * Checks only the elements from getImportRootElements, so CONTEXT never gets a job. An element
     * whose directory is absent from the zip gets neither a job nor a start event. Start events
     * fire as each job is created, before any job runs.
     */
    private Map<SnapshotElement, ImportJob> createJobsBasedOnZipContent(FileSystem zipFileSystem,
                                                                        ImportConfiguration importConfiguration,
                                                                        SecurityContext securityContext) {
        Map<SnapshotElement, ImportJob> jobs = new EnumMap<>(SnapshotElement.class);
        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            // The root directory is rebuilt from its string form inside the zip file system. A
            // Path from the default file system cannot be used with a zip file system.
            Path rootJobDirectoryPath = zipFileSystem.getPath(element.getRootDirectory().toString());
            if (Files.exists(rootJobDirectoryPath)) {
                importConfiguration.findProgressListener().ifPresent(listener -> listener.onStartElementImport(element));
                jobs.put(
                        element,
                        importJobFactory.getImportJob(
                                element, importConfiguration.getConfiguration(element),
                                rootJobDirectoryPath, securityContext
                        )
                );
            }
        }
        return jobs;
    }

    /**
     * Holders are processed one after another. invokeAll blocks until every job of one holder is
     * done before the next holder starts. Results are added in the holder's job order, not in
     * completion order. The first exception stops the loop and keeps the results gathered so far,
     * along with the error message.
     */
    private SnapshotImportResult invokeJobs(ImportJobExecutionSolver jobExecutionSolver, ImportConfiguration importConfiguration) {
        ExecutorService executorService = null;
        SnapshotImportResult importResult = new SnapshotImportResult();
        try {
            // A count of zero or less makes newFixedThreadPool throw IllegalArgumentException,
            // which the catch turns into an error result.
            executorService = Executors.newFixedThreadPool(jobExecutionSolver.getMaxJobsCount());
            for (SnapshotPriorityJobHolder jobHolder : jobExecutionSolver.getJobs()) {
                List<Future<ImportJobResult>> futureJobResults = executorService.invokeAll(jobHolder.getJobs());
                for (Future<ImportJobResult> futureJobResult : futureJobResults) {
                    ImportJobResult jobResult = futureJobResult.get();
                    importResult.addResult(jobResult);
                    // A finish event is sent per job, naming the element carried by that job's
                    // result.
                    importConfiguration.findProgressListener().ifPresent(listener -> listener.onFinishElementImport(jobResult.getElement()));
                }
            }
        } catch (Exception e) {
            log.error("", e);
            importResult = importResult.withErrorMessage(e.getMessage());
            return importResult;
        } finally {
            // executorService is still null here when the pool could not be created.
            ExecutorUtil.shutDown(executorService);
        }
        return importResult;
    }
}
