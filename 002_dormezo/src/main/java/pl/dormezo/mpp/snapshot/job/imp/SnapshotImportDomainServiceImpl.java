/*
 * Adapts the snapshot domain import to DomainImportFacade: for each call it builds an
 * ImportConfiguration for the given profile code and returns the facade's result. The
 * configuration is created with the constructor arguments true, false and the profile code. It is
 * then flagged as a snapshot import and switched to multiple-versions import before the facade
 * runs. The debug and trace lines log the profile, the definition, the configuration and the
 * result. The method adds no error handling, so anything the facade throws reaches
 * DomainImportJob, which turns it into a global error result.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;

@Service
class SnapshotImportDomainServiceImpl implements SnapshotImportDomainService {

  private static final Logger log = LoggerFactory.getLogger(SnapshotImportDomainServiceImpl.class);

  private DomainImportFacade domainImportFacade;

  @Autowired
  SnapshotImportDomainServiceImpl(DomainImportFacade domainImportFacade) {
    this.domainImportFacade = domainImportFacade;
  }

  @Override
  public DomainImportResult importDomain(String profileCode, DomainDefinition definition) {
    log.debug("importing domain for profile: {}", profileCode);
    log.trace("domain definition: {}", definition);
    ImportConfiguration importConfiguration = new ImportConfiguration(true, false, profileCode)
        .setSnapshotImport(true)
        .withMultipleVersionsImport();
    log.debug("domain configuration: {}", importConfiguration);

    DomainImportResult importResult = domainImportFacade.importDomain(definition, importConfiguration);

    log.debug("domain import result: {}", importResult);
    return importResult;
  }
}
