/*
 * Result of a domain import that adds, to the general import status and message, the validation
 * outcome and the status returned by saving; one of the two constructors is used per outcome.
 */
package pl.dormezo.mpp.imports.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DomainImportResult extends ImportResult {
	private DomainValidationResult validationResult;
	private DomainImportStatus domainImportStatus;

	public DomainImportResult(GeneralImportStatus importStatus, String message) {
		super(importStatus);
		setMessage(message);
	}

	public DomainImportResult(GeneralImportStatus importStatus, DomainImportStatus domainImportStatus) {
		super(importStatus);
		this.domainImportStatus = domainImportStatus;
	}

	/**
	 * Attaching a failed validation forces the status to ERROR, so isValidationError then returns
	 * true.
	 */
	public DomainImportResult withValidationResult(DomainValidationResult validationResult) {
		this.validationResult = validationResult;
		if (!validationResult.isValid()) {
			this.importStatus = GeneralImportStatus.ERROR;
		}
		return this;
	}

	@Override
	public int getImportCounter() {
		// The validation total takes priority; otherwise elements plus types from the save status,
		// e.g. 10 elements and 3 types give 13.
		if (validationResult != null) return validationResult.getTotalElementsCount();
		if (domainImportStatus != null) {
			return domainImportStatus.getHowManyElements() + domainImportStatus.getHowManyTypes();
		}
		return super.getImportCounter();
	}

	public boolean isValidationError() {
		return importStatus == GeneralImportStatus.ERROR && validationResult != null && !validationResult.isValid();
	}
}
