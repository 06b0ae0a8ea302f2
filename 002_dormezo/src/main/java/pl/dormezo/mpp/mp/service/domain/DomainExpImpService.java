/*
 * Declares export of domain elements and types to XML binding objects, and validation and import
 * of a DomainDefinition under an import configuration.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;

import pl.dormezo.mpp.imports.AbstractImportStatus;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainElements;
import pl.dormezo.mpp.imports.xml.domain.DomainTypes;

/**
 * Import/Export Superpack XML files
 */
public interface DomainExpImpService {

    DomainElements findAllElements(String version, Integer vrId);

    /**
     * Zwraca definicje typow
     *
     * @return typy
     */
    DomainTypes findTypes(String versionTypeCode);
    
    /**
     * The operation id is a primitive int, so it can never be null.
     */
    DomainImportStatus importDomain(DomainDefinition domainDefinition, ImportConfiguration importConfig, int operationId);
    
    List<String> getRegionCodes(String versionTypeCode);

    /**
     * Validation takes a version type code rather than an ImportConfiguration, and returns the
     * general AbstractImportStatus type.
     */
    AbstractImportStatus validateDefinition(DomainDefinition domainDefinition, String versionTypeCode);

    String getCurrentRootTypeCode(String rootCode);

}
