/*
 * Parses an attributes file with the given converter. It moves the file's two lists onto the
 * domain element held by the wrapper, converting each through its mapper into the import XML
 * model. Any read or parse failure is rethrown as an import snapshot exception that names the
 * file.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain.processor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import pl.dormezo.mpp.imports.xml.domain.DomainAttributes;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttributes;
import pl.dormezo.mpp.snapshot.job.DomainElementAttributesWrapper;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.imp.ImportSnapshotException;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainAttributeMapper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainExtraAttributeMapper;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainWrapper;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

/**
 * Reads an element's {@code attributes.txt}: its attributes and its local (extra) attributes.
 */
public class AttributeProcessor {

    private final SnapshotModelConverter<DomainElementAttributesWrapper> converter;

    public AttributeProcessor(SnapshotModelConverter<DomainElementAttributesWrapper> converter) {
        this.converter = converter;
    }

    public void process(DomainWrapper domainWrapper, Path file) {
        DomainElementAttributesWrapper attributes;
        try {
            attributes = converter.createModel(file);
        } catch (IOException | RuntimeException e) {
            throw new ImportSnapshotException(String.format("Problem with reading attributes file: %s", file), e);
        }
        DomainElement element = domainWrapper.getDomainElement();
        // A null or empty list leaves the element's attributes as they were; a non-empty one
        // replaces them with a new collection.
        if (isNotEmpty(attributes.getAttr())) {
            DomainAttributes domainAttributes = new DomainAttributes();
            domainAttributes.getDomainAttribute().addAll(DomainAttributeMapper.transformFrom(attributes.getAttr()));
            element.setDomainAttributes(domainAttributes);
        }
        // Handled independently of the attributes, so a file with only local attributes sets only
        // the extra attributes.
        if (isNotEmpty(attributes.getLocalAttr())) {
            DomainExtraAttributes extraAttributes = new DomainExtraAttributes();
            extraAttributes.getDomainExtraAttr().addAll(DomainExtraAttributeMapper.transformFrom(attributes.getLocalAttr()));
            element.setDomainExtraAttrs(extraAttributes);
        }
    }

    private static boolean isNotEmpty(List<DomainAttributeModel> attributes) {
        // Treats null the same as an empty list.
        return attributes != null && !attributes.isEmpty();
    }
}
