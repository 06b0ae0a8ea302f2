/*
 * Import job that reads tag files from two subdirectories of the job root, the access-controlled
 * set first and then the basic set. It hands each file to the tag service and collects every
 * per-file result in one TagJobResult. A path that exists but is not a directory is skipped with a
 * debug log. Any other exception, including NoSuchFileException for a missing directory, stops the
 * remaining files and is logged, and its message becomes the job error.
 */
package pl.dormezo.mpp.snapshot.job.imp.tag;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.TagJobResult;

public class TagImportJob extends ImportJob {
    /**
     * Each flag both selects the subdirectory and becomes the access-control setting of every
     * category created from it.
     */
    private static final boolean ACCESS_CONTROL = true;
    private static final boolean BASIC = false;
    private static final Logger logger = LoggerFactory.getLogger(TagImportJob.class);
    private SnapshotImportTagService tagService;
    private ElementConfiguration configuration;

    public TagImportJob(SnapshotImportTagService tagService, ElementConfiguration configuration, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.tagService = tagService;
        this.configuration = configuration;
    }


    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TAG;
    }

    @Override
    public ImportJobResult importElements() {
        TagJobResult jobResult = new TagJobResult();
        try {
            // Access-controlled tags go first; an exception here means the basic set is never
            // attempted.
            importTags(jobResult, ACCESS_CONTROL, configuration);
            importTags(jobResult, BASIC, configuration);
        } catch (Exception e) {
            logger.error("Error importing tags snapshot", e);
            // Results added before the failure stay in jobResult, so the caller sees partial
            // progress alongside the error message.
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private void importTags(TagJobResult jobResult, boolean accessControl, ElementConfiguration configuration) throws IOException {
        // rootJobDirectoryPath is inherited from ImportJob.
        Path path = rootJobDirectoryPath.resolve(accessControl ? SnapshotPath.TAG_ACCESS.getPath() : SnapshotPath.TAG_BASIC.getPath());
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path file : stream) {
                // Every directory entry is passed on regardless of extension, and non-".tag" names
                // come back as ERROR results. DirectoryStream iteration order is unspecified.
                jobResult.addImportResult(tagService.importTag(file, accessControl, configuration));
            }
        } catch (NotDirectoryException e) {
            logger.debug("Skipping path:{}", path);
        }
    }
}
