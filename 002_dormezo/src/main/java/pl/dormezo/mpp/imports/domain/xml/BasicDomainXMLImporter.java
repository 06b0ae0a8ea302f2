/*
 * Runs a domain import from an uploaded file path and turns the outcome into either counters or a
 * user-visible error. importDomain hands off to validateAndImport, which builds an
 * ImportConfiguration from the caller's deleteUnused flag, the onlyDefinition field, the current
 * login profile code and the inherited progress listener, then calls the facade. Only an OK status
 * yields a DomainImportStatus; any other status is logged, passed to show and answered with null.
 */
package pl.dormezo.mpp.imports.domain.xml;

import java.nio.file.Paths;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.AbstractXMLImporter;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.DomainValidationResult;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.utils.Messages;

/**
 * Basic domain importer, it is using for import definition only or whole domain. It does not support import to snapshot
 *
 */
public class BasicDomainXMLImporter extends AbstractXMLImporter {

    protected DomainDefinition domainDefinition;
    protected boolean onlyDefinition;
    protected DomainValidator validator;

    /**
     * Callers must handle null, which comes back for every non-OK status after the error has been
     * logged and shown.
     */
    public DomainImportStatus importDomain(String uploadedFile, boolean deleteUnused, DomainImportFacade importFacade) {
        DomainImportResult importResult = validateAndImport(uploadedFile, deleteUnused, importFacade);
        if (importResult.getImportStatus() == GeneralImportStatus.OK) {
            return importResult.getDomainImportStatus();
        }
        String errorMessage = getErrorMessage(importResult);
        LOGGER.error("Import domain failed:{}", errorMessage);
        show(errorMessage);
        return null;
    }

    /**
     * Picks the error text by priority: an explicit result message wins, then the joined
     * validation errors, then the generic localized import error.
     */
    private String getErrorMessage(DomainImportResult importResult) {
        if (importResult.getMessage() != null) {
            return importResult.getMessage();
        }
        if (importResult.isValidationError()) {
            return getValidationErrorMessage(importResult);
        }
        return Messages.message("dov.domain.import.error");
    }

    /**
     * Each validation message goes on its own line, so two errors give two lines, each ending in
     * the platform line separator.
     */
    private String getValidationErrorMessage(DomainImportResult importResult) {
        DomainValidationResult validationResult = importResult.getValidationResult();
        StringBuilder sb = new StringBuilder();
        for (XMLValidationMessage xmlValidationMessage : validationResult.getValidationErrorMessages()) {
            sb.append(xmlValidationMessage.fullMessage()).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Schema validation and snapshot import keep their ImportConfiguration defaults (on and off),
     * since neither is set here.
     */
    protected DomainImportResult validateAndImport(String uploadedFile, boolean deleteUnused, DomainImportFacade importFacade) {
        return importFacade.importDomain(Paths.get(uploadedFile),
                new ImportConfiguration(deleteUnused, onlyDefinition, LoginHelper.getCurrentProfileCode()).withProgressListener(getProgressListener())
        );
    }

}
