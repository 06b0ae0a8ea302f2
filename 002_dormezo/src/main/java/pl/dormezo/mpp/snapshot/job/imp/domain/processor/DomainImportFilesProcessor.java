/*
 * Chooses a processor by comparing the file's last path element exactly against each supported
 * kind's file name. isFileAcceptable and process share that lookup, so a file that passes the
 * first is never rejected by the second.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.job.DomainSupportedFiles;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;

/**
 * Hands each file of a snapshot's domain configuration to the processor of its kind:
 * {@code attributes.txt}, {@code reference.txt} or {@code info.txt}.
 */
public class DomainImportFilesProcessor {

    private final AttributeProcessor attributeProcessor;
    private final ReferenceProcessor referenceProcessor;
    private final InfoProcessor infoProcessor;

    public DomainImportFilesProcessor(AttributeProcessor attributeProcessor, ReferenceProcessor referenceProcessor,
                                      InfoProcessor infoProcessor) {
        this.attributeProcessor = attributeProcessor;
        this.referenceProcessor = referenceProcessor;
        this.infoProcessor = infoProcessor;
    }

    public boolean isFileAcceptable(Path file) {
        return getKind(file) != null;
    }

    /**
     * The file belongs to the element of the wrapper (a reference file to its owner).
     */
    public void process(DomainWrapper domainWrapper, Path file) {
        DomainSupportedFiles kind = getKind(file);
        if (kind == null) {
            // Reached only for a file that isFileAcceptable reports as not acceptable.
            throw new IllegalArgumentException("not a domain file: " + file);
        }
        // Each kind goes to exactly one processor; a kind with no case here does nothing.
        switch (kind) {
            case ATTRIBUTES:
                attributeProcessor.process(domainWrapper, file);
                break;
            case REFERENCE:
                referenceProcessor.process(domainWrapper, file);
                break;
            case INFO:
                infoProcessor.process(domainWrapper, file);
                break;
        }
    }

    private static DomainSupportedFiles getKind(Path file) {
        String name = PathUtils.getLastElement(file);
        // Matching uses equals, so it is case-sensitive and the first kind with that file name
        // wins.
        for (DomainSupportedFiles kind : DomainSupportedFiles.values()) {
            if (kind.getFileName().equals(name)) {
                return kind;
            }
        }
        return null;
    }
}
