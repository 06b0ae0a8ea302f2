/*
 * Runs a domain import as a Spring service. The path overload parses the XML into a
 * DomainDefinition and hands it to the definition overload, which wraps the whole flow so that any
 * exception becomes an ERROR result carrying its message. When the configuration asks for it, the
 * domain is validated first, and a failed validation stops before anything is saved. The element
 * count comes from validation or, if validation is skipped, from counting the definition. It is
 * then passed with the domain to DomainExpImpService for saving.
 */
package pl.dormezo.mpp.imports.domain;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.domain.xml.DomainSnapshotValidator;
import pl.dormezo.mpp.imports.domain.xml.DomainValidator;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.utils.Messages;

@Service
public class DomainImportFacadeImpl implements DomainImportFacade {
	private static final Logger log = LoggerFactory.getLogger(DomainImportFacadeImpl.class);

	private final DomainExpImpService domainService;

	@Autowired
	public DomainImportFacadeImpl(DomainExpImpService domainService) {
		this.domainService = domainService;
	}

	@Override
	public DomainImportResult importDomain(Path domainFilePath, ImportConfiguration importConfiguration) {
		log.debug("importing domain from:{}, configuration:{}", domainFilePath, importConfiguration);
		// DomainXMLUtils.getDomain runs before the try block of the other overload, so an
		// exception it throws reaches the caller instead of becoming an ERROR result.
		return importDomain(DomainXMLUtils.getDomain(domainFilePath), importConfiguration);
	}

	@Override
	public DomainImportResult importDomain(DomainDefinition domain, ImportConfiguration importConfiguration) {
		try {
			return validateAndImportDomain(domain, importConfiguration);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new DomainImportResult(GeneralImportStatus.ERROR, e.getMessage());
		}
	}

	/**
	 * The StopWatch only feeds the debug log; the timing does not affect the result.
	 */
	private DomainImportResult validateAndImportDomain(DomainDefinition domain, ImportConfiguration importConfiguration) {
		log.debug("starting domain import, configuration:{}", importConfiguration);
		StopWatch watch = new StopWatch();
		watch.start();
		// Stays null when validation is skipped, which later triggers counting the definition
		// directly.
		Integer totalElementsCount = null;
		if (importConfiguration.validateBeforeImport()) {
			DomainValidationResult validationResult = validate(domain, importConfiguration);
			log.debug("validation result:{}", validationResult);
			if (!validationResult.isValid()) {
				// The message is a fixed localized text; the detailed errors travel in the
				// attached validation result.
				return new DomainImportResult(GeneralImportStatus.ERROR, Messages.message("domain.import.validation.error"))
						.withValidationResult(validationResult);
			}
			totalElementsCount = validationResult.getTotalElementsCount();
		}
		if (elementsAreNotCounted(totalElementsCount)) {
			totalElementsCount = countElementsInDomain(domain, importConfiguration.isOnlyDefinition());
		}
		log.debug("total elements count:{}", totalElementsCount);
		DomainImportResult importResult = importDomain(domain, importConfiguration, totalElementsCount);
		watch.stop();
		log.debug("domain import ended, result:{}. time:{}", importResult, watch.getTotalTimeSeconds());
		return importResult;
	}

	private DomainValidationResult validate(DomainDefinition domain, ImportConfiguration importConfiguration) {
		log.debug("validating domain, onlyDefinition:{}",importConfiguration.isOnlyDefinition());
		DomainImportValidator domainImportValidator;
		// Each call builds a fresh validator, so errors gathered by one import are not carried
		// into the next.
		if (importConfiguration.isMultipleVersionsImport()) {
			domainImportValidator = new DomainImportValidator(domainService, new DomainSnapshotValidator());
		} else {
			domainImportValidator = new DomainImportValidator(domainService, new DomainValidator());
		}
		return domainImportValidator.validate(domain, importConfiguration);
	}

	private boolean elementsAreNotCounted(Integer totalElementsCount) {
		return totalElementsCount == null;
	}

	private DomainImportResult importDomain(DomainDefinition domain, ImportConfiguration importConfiguration, Integer totalElementsCount) {
		DomainImportStatus importStatus = saveDomain(domain, importConfiguration, totalElementsCount);
		log.debug("domain import status:{}", importStatus);
		// Status is OK whenever saving returns normally; exceptions from saving are turned into
		// ERROR by the public overload.
		return new DomainImportResult(GeneralImportStatus.OK, importStatus);
	}

	/**
	 * Takes an int, so the Integer count is unboxed here; by this point it has been set either by
	 * validation or by counting.
	 */
	private DomainImportStatus saveDomain(DomainDefinition domain,
										  ImportConfiguration importConfiguration,
										  int totalElementsCount) {
		return domainService.importDomain(domain, importConfiguration, totalElementsCount);
	}

	/**
	 * With onlyDefinition only domain types count; otherwise elements are added, e.g. 3 types and
	 * 10 elements give 13.
	 */
	private Integer countElementsInDomain(DomainDefinition domain, boolean onlyDefinition) {
		if (onlyDefinition) {
			return domain.getDomainTypes().getDomainType().size();
		}
		return domain.getDomainTypes().getDomainType().size() + domain.getDomainElements().getDomainElement().size();
	}

}
