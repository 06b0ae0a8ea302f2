/*
 * Base file visitor that also exposes the DomainElement objects gathered during a walk.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.nio.file.SimpleFileVisitor;
import java.util.Collection;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;

public abstract class DomainReaderVisitor<T> extends SimpleFileVisitor<T> {

    public abstract Collection<DomainElement> getDomainElements();
}
