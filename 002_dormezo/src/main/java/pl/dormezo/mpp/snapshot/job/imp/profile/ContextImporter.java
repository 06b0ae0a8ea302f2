/*
 * Imports one profile's context definition. save reads a file as UTF-8 text and skips it when the
 * text is empty; otherwise importContext parses the text into a BundleDef, asks the
 * SandboxImporter to prepare an action queue for the profile, and saves that queue only when it
 * holds actions. Every outcome is reported as a ContextImportResult with status OK, SKIP or ERROR.
 * Exceptions are logged and turned into ERROR results rather than thrown, so callers only need to
 * inspect the returned status.
 */
package pl.dormezo.mpp.snapshot.job.imp.profile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.persistence.config.DefinitionParser;
import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.profile.ContextImportResult;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxActionQueue;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.utils.Messages;

public class ContextImporter {
    private static final Logger logger = LoggerFactory.getLogger(ContextImporter.class);
    private SandboxImporter sandboxImporter;
    private SnapshotFileHelper snapshotFileHelper;

    public ContextImporter(SandboxImporter sandboxImporter,
                           SnapshotFileHelper snapshotFileHelper) {
        this.sandboxImporter = sandboxImporter;
        this.snapshotFileHelper = snapshotFileHelper;
    }

    /**
     * Reading happens inside this outer try, so a failed read becomes an ERROR result carrying the
     * exception message. Parse and save failures are already caught inside importContext.
     */
    public ContextImportResult save(Path path, String profileCode) {
        logger.debug("Starting import context for profile:{} from path:{}", profileCode, path);

        try {
            String text = getText(path);
            // An empty file (zero bytes) is not an error: it yields SKIP with the noContext
            // message, and nothing is parsed.
            if (text.isEmpty()) {
                logger.debug("Profile:{} doesn't have context", profileCode);
                return new ContextImportResult(GeneralImportStatus.SKIP,
                        profileCode,
                        Messages.message("snapshot.import.profile.noContext", profileCode));
            }
            ContextImportResult result = importContext(text, profileCode);
            logger.debug("Context import ended with result:{}", result);
            return result;
        } catch (Exception e) {
            logger.error("", e);
            return new ContextImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }

    }

    private ContextImportResult importContext(String text, String profileCode) {
        try {
            BundleDef contextDefinition = new DefinitionParser(text).parse();
            // The guard avoids building the full printed definition when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("importing context from def file: {}", DefinitionPrinter.standardPrinter(contextDefinition).print());
            }

            SandboxActionQueue sandboxActionQueue = sandboxImporter.prepare(contextDefinition, profileCode);
            // An empty queue means there is nothing to change, and the result is still OK.
            if (sandboxActionQueue.hasActions()) {
                sandboxImporter.save(sandboxActionQueue);
            }

            return new ContextImportResult(GeneralImportStatus.OK, profileCode);
        } catch (Exception e) {
            logger.error("", e);
            return new ContextImportResult(GeneralImportStatus.ERROR, profileCode, e.getMessage());
        }
    }

    private String getText(Path path) throws IOException {
        byte[] bytes = snapshotFileHelper.readAllBytes(path);
        return new String(bytes, StandardCharsets.UTF_8);
    }


}
