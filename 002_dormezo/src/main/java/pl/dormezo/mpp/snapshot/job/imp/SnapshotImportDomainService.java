/*
 * Contract that DomainImportJob calls once per profile to import one fully built domain
 * definition.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

@FunctionalInterface
interface SnapshotImportDomainService {
  DomainImportResult importDomain(String profileName, DomainDefinition domainDefinitionXml);
}
