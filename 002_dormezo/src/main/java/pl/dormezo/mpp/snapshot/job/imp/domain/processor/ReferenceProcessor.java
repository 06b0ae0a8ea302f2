/*
 * Builds a reference from the collection the file sits in and the trimmed path text inside the
 * file. It appends that reference to the owner element's references, creating the container on
 * first use, so several reference files add up. The collection is looked up first by the file's
 * own directory and then by its grandparent.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.imports.xml.domain.References;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.job.imp.ImportSnapshotException;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainDefinitionXmlHelper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;

/**
 * Reads a {@code reference.txt}: the path of an element that the owning element holds by reference.
 * The file lies in the directory of the owner's collection ({@code <owner>/<collection>/reference.txt})
 * for a single collection, and one level deeper, in a directory named after the referenced element
 * ({@code <owner>/<collection>/<element>/reference.txt}), for a multiple one.
 */
public class ReferenceProcessor {

    private final SnapshotFileHelper fileHelper;
    private final DomainDefinitionXmlHelper xmlHelper;

    public ReferenceProcessor(SnapshotFileHelper fileHelper, DomainDefinitionXmlHelper xmlHelper) {
        this.fileHelper = fileHelper;
        this.xmlHelper = xmlHelper;
    }

    public void process(DomainWrapper domainWrapper, Path file) {
        DomainTypeCollection collection = findCollection(domainWrapper, file);
        Reference reference = new Reference();
        reference.setCollectionCode(collection.getCode());
        reference.setCollectionTypeCode(collection.getCollectionTypeCode());
        reference.setPath(readPath(file));
        DomainElement element = domainWrapper.getDomainElement();
        // Created lazily; later reference files of the same element add to this same list.
        if (element.getReferences() == null) {
            element.setReferences(new References());
        }
        element.getReferences().getReference().add(reference);
    }

    private DomainTypeCollection findCollection(DomainWrapper domainWrapper, Path file) {
        Path parent = file.getParent();
        // First guess: the immediate directory names a single collection.
        Optional<DomainTypeCollection> single = xmlHelper.getDomainTypeCollection(domainWrapper.getDomainType(),
                fileHelper.getDirectoryName(parent));
        // A multiple match is not taken here, because in that layout the immediate directory is
        // the referenced element; e.g. drivers/d1/reference.txt first looks up "d1", then
        // "drivers".
        if (single.isPresent() && !single.get().isMultiple()) {
            return single.get();
        }
        // Second guess, also used when the first finds nothing: the grandparent names the
        // collection, and no multiplicity check is made.
        Path collectionDir = parent.getParent();
        // If neither directory names a collection of the wrapper's domain type, the import fails
        // with the type code and the file.
        return xmlHelper.getDomainTypeCollection(domainWrapper.getDomainType(), fileHelper.getDirectoryName(collectionDir))
                .orElseThrow(() -> new ImportSnapshotException(String.format("No collection of type %s for reference %s",
                        domainWrapper.getDomainType().getCode(), file)));
    }

    private String readPath(Path file) {
        try {
            // The whole file, decoded as UTF-8 and trimmed, is the path, so a trailing newline
            // does not become part of it.
            return new String(fileHelper.readAllBytes(file), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new ImportSnapshotException(String.format("Problem with reading reference file: %s", file), e);
        }
    }
}
