/*
 * Checks a parsed domain against the target profile before import. It loads the profile's current
 * root type code and region codes, runs the structural validator, reports the step to the progress
 * listener and, for single-product exports, also asks the service to validate the definition. The
 * first stage that finds critical errors ends the check with an invalid result that still carries
 * the element total.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.List;

import pl.dormezo.mpp.imports.AbstractImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.configuration.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainValidator;
import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.ExportType;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.utils.Messages;

public class DomainImportValidator {
	private DomainExpImpService domainService;
	private DomainValidator validator;

	DomainImportValidator(DomainExpImpService domainService, DomainValidator validator) {
		this.domainService = domainService;
		this.validator = validator;
	}

	public DomainValidationResult validate(DomainDefinition domain, ImportConfiguration importConfiguration) {
		boolean onlyDefinition = importConfiguration.isOnlyDefinition();
		ProgressListener progressListener = importConfiguration.getProgressListener();
		String profileCode = importConfiguration.getProfileCode();

		String currentRootTypeCode = domainService.getCurrentRootTypeCode(profileCode);
		List<String> regionCodes = domainService.getRegionCodes(profileCode);

		// The validator holds its errors and total after this call, which getTotal and
		// hasCriticalErrors then read.
		validator.validate(domain, regionCodes, currentRootTypeCode, onlyDefinition);
		int totalElements = validator.getTotal(onlyDefinition);
		// The step size given is one above the total, e.g. 40 counted items give 41.
		progressListener.nextFile(Messages.message("domain.import.step1"), totalElements + 1);
		// Missing elements are an error only when more than the definition is imported.
		if (!onlyDefinition && domain.getDomainElements() == null) {
			validator.addCritialError(new XMLValidationMessage("XML", Messages.message("domain.import.noElements")));
		}
		if (validator.hasCriticalErrors()) {
			return new DomainValidationResult(false, totalElements, validator.getCriticalErrors());
		}
		if (domain.getExportType() == ExportType.SINGLE_PRODUCT) {
			AbstractImportStatus validationStatus = domainService.validateDefinition(domain, profileCode);
			if (validationStatus.hasCriticalErrors()) {
				return new DomainValidationResult(false, totalElements, validationStatus.getCriticalErrors());
			}
		}
		return new DomainValidationResult(totalElements);
	}
}
