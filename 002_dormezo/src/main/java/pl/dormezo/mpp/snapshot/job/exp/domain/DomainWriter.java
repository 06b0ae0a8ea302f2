/*
 * Writes the files of a domain snapshot: one XML definition per profile through DomainXMLExporter,
 * and for each configuration element an info file, an attributes file and reference files, the
 * first two through converters built on SnapshotTomlFileParser. Callers pass the directory to
 * write into. The writer keeps no per-profile state, so one instance can serve every profile and
 * element in turn.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.exports.DomainXMLExporter;
import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.job.DomainElementAttributesWrapper;
import pl.dormezo.mpp.snapshot.job.DomainElementWrapper;
import pl.dormezo.mpp.snapshot.job.DomainSupportedFiles;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;
import pl.dormezo.mpp.snapshot.model.DomainElementModel;

/**
 * Writer impl class dedicated to writing domain elements
 */
public class DomainWriter {
	private static final Logger log = LoggerFactory.getLogger(DomainWriter.class);
	/**
	 * Formatted with the profile code, so profile "P1" yields "P1.xml".
	 */
	private static final String DOMAIN_DEF_FILE_NAME = "%s.xml";

	private SnapshotModelConverter<DomainElementAttributesWrapper> attributesConverter = new SnapshotModelConverter<>(
			new SnapshotTomlFileParser(), DomainElementAttributesWrapper.class);
	private SnapshotModelConverter<DomainElementWrapper> domainElementInfoConverter =
			new SnapshotModelConverter<>(new SnapshotTomlFileParser(), DomainElementWrapper.class);

	public void writeDefinition(Path definitionPath,
								String profileCode,
								DomainExpImpService domainExpImpService) throws IOException {
		final Path definitionFile = PathUtils.createFile(definitionPath, String.format(DOMAIN_DEF_FILE_NAME, profileCode));
		final DomainXMLExporter exporter = new DomainXMLExporter(domainExpImpService, profileCode, true);
		exporter.createRootElement(new FakeProgressListener());
		// A marshalling failure is rethrown as an IOException. IOExceptions still
		// propagate to the caller.
		try {
			// The exporter's root element is created before marshalling, and the marshalled string
			// is encoded as UTF-8; Files.write with no options truncates an existing file, so
			// re-exporting a profile replaces its definition.
			Files.write(definitionFile, exporter.marshal().getBytes(StandardCharsets.UTF_8));
		} catch (JAXBException e) {
			throw new IOException("could not write domain definition for profile " + profileCode, e);
		}
	}

	/**
	 * The info file carries only the element's name, wrapped in DomainElementWrapper, under the
	 * INFO file name inside elementPath.
	 */
	public void writeElementInformation(Path elementPath, DomainElementModel domainElement) throws IOException {
		final Path configurationFile = elementPath.resolve(DomainSupportedFiles.INFO.getFileName());
		domainElementInfoConverter.write(configurationFile, new DomainElementWrapper(domainElement.getName()));
	}

	/**
	 * Both attribute lists are sorted by attribute code before writing, so the file's order does
	 * not depend on the order in which the model was built; the sort reorders the element's own
	 * lists in place.
	 */
	public void writeElementAttributes(Path elementPath, DomainElementModel domainElement) throws IOException {
		final Path configurationFile =
				elementPath.resolve(DomainSupportedFiles.ATTRIBUTES.getFileName());
		List<DomainAttributeModel> attributes = domainElement.getAttr();
		// A null list is left unsorted and handed to the wrapper as null.
		if (attributes != null) {
			attributes.sort(Comparator.comparing(DomainAttributeModel::getAttributeCode));
		}
		List<DomainAttributeModel> localAttributes = domainElement.getLocalAttr();
		if (localAttributes != null) {
			localAttributes.sort(Comparator.comparing(DomainAttributeModel::getAttributeCode));
		}
		attributesConverter.write(configurationFile,
				new DomainElementAttributesWrapper(attributes, localAttributes), 2);
	}

	/**
	 * The reference file holds only the reference path string; its name comes from
	 * DomainSupportedFiles.REFERENCE, and the caller places it in the directory built for the
	 * referenced collection.
	 */
	public void writeElementReference(Path elementPath, String referencePath) throws IOException {
		final Path refFile =
				PathUtils.createFile(elementPath, DomainSupportedFiles.REFERENCE.getFileName());
		Files.write(refFile, referencePath.getBytes());
	}
}
