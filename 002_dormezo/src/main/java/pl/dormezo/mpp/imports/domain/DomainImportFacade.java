/*
 * Entry point for importing a domain under a given configuration, either from an XML file on disk
 * or from an already parsed definition.
 */
package pl.dormezo.mpp.imports.domain;

import java.nio.file.Path;

import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

public interface DomainImportFacade {
	DomainImportResult importDomain(Path domainFilePath, ImportConfiguration importConfiguration);

	DomainImportResult importDomain(DomainDefinition domain, ImportConfiguration importConfiguration);
}
