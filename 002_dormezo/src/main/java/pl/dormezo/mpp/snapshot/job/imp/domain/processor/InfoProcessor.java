/*
 * Parses the info file with the converter and copies the name onto the wrapper's domain element,
 * replacing any name set before.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.job.DomainElementWrapper;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.imp.ImportSnapshotException;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;

/**
 * Reads an element's {@code info.txt}: its name.
 */
public class InfoProcessor {

    private final SnapshotModelConverter<DomainElementWrapper> converter;

    public InfoProcessor(SnapshotModelConverter<DomainElementWrapper> converter) {
        this.converter = converter;
    }

    public void process(DomainWrapper domainWrapper, Path file) {
        try {
            // A null model would throw here and be reported as a read problem, like any parse
            // failure.
            domainWrapper.getDomainElement().setName(converter.createModel(file).getName());
        } catch (IOException | RuntimeException e) {
            throw new ImportSnapshotException(String.format("Problem with reading info file: %s", file), e);
        }
    }
}
