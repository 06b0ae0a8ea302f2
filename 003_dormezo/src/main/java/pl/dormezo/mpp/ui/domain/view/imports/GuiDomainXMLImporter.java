/*
 * Runs a domain XML validation and import through the base class's validateAndImport and turns the
 * outcome into rows of the caller's ImportStatus for the GUI. On success it adds one summary row
 * per section and marks the status finished. On a validation error it adds one error row per
 * message in the VALIDATION phase; on any other failure that carries a message it adds a single
 * IMPORT-phase error row. In definition-only mode the summary stops after the three type sections.
 * The status object is supplied by the caller and this class only appends to it.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import java.util.Set;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.XMLValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.xml.BasicDomainXMLImporter;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.ui.Messages;

public class GuiDomainXMLImporter extends BasicDomainXMLImporter {

	/**
	 * Passed to validateAndImport and used again for the reference "deleted" count in the summary.
	 */
	private boolean deleteUnused;
	private ImportStatus status;
	private boolean xmlCorrect;

	public GuiDomainXMLImporter(ImportStatus status, boolean deleteUnused) {
		this.status = status;
		this.deleteUnused = deleteUnused;
	}

	/**
	 * onlyDefinition is a base-class field. deleteUnused stays false with this constructor.
	 */
	public GuiDomainXMLImporter(boolean onlyDefinition, ImportStatus status) {
		this.status = status;
		this.onlyDefinition = onlyDefinition;
	}

	/**
	 * Process the uploaded file.
	 */
	public void importDomain(String fileName, DomainImportFacade importFacade) {
		// The import and validation happen in the base class; this method only maps the result.
		DomainImportResult importResult = validateAndImport(fileName, deleteUnused, importFacade);
		// Only the success branch sets finished. If the result is neither OK nor a validation
		// error and has no message, nothing is added and finished stays false.
		if (importResult.getImportStatus() == GeneralImportStatus.OK) {
			convertDomainStatusToImportStatus(importResult.getDomainImportStatus(), status);
			status.setFinished(true);
		} else if (importResult.isValidationError()) {
			presentCriticalErrors(importResult.getValidationResult().getValidationErrorMessages());
		} else if (importResult.getMessage() != null) {
			// The file name slot is left empty because the failure concerns the whole import, not
			// a single row.
			status.addFileStatus(new ImportStatus.FileImportStatus("", importResult.getMessage(), false,
					ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
		}
	}

	/**
	 * Show present critical errors for the situation in which XML is not valid
	 * 
	 * @param criticalErrors
	 *            XML errors
	 */
	protected void presentCriticalErrors(Set<XMLValidationMessage> criticalErrors) {
		// Each validation message becomes a failed row. Its level is passed as the first
		// constructor argument and its text as the fault info.
		for (XMLValidationMessage domainMessage : criticalErrors) {
			status.addFileStatus(new ImportStatus.FileImportStatus(domainMessage.getLevel(), domainMessage.getMessage(), false,
					ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
		}
	}

	/**
	 * Fill completed import result.
	 * 
	 * @param domainStatus
	 *            display information about import
	 * @param status
	 *            destination
	 */
	private void convertDomainStatusToImportStatus(DomainImportStatus domainStatus, ImportStatus status) {

		// Each section row is built with FileImportStatus(true), so the progress window shows it
		// with the success icon and the summary text as its message.
		StringBuilder message = newMessage(Messages.message("domain.import.result.section.type"),
				domainStatus.getHowManyTypes(),
				domainStatus.getHowManyTypesTheSame(),
				domainStatus.getHowManyTypesCreated(),
				domainStatus.getHowManyTypesModified());

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		message = newMessage(Messages.message("domain.import.result.section.typeColl"),
				domainStatus.getHowManyTypesCollection(),
				domainStatus.getHowManyTypesCollectionTheSame(),
				domainStatus.getHowManyTypesCollectionCreated(),
				domainStatus.getHowManyTypesCollectionModified());

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		// For type attributes the deleted label and count are joined into one extra string. Later
		// sections pass them as two strings, and newMessage produces the same text either way.
		message = newMessage(Messages.message("domain.import.result.section.typeAttr"),
				domainStatus.getHowManyTypesAttribute(),
				domainStatus.getHowManyTypesAttributeTheSame(),
				domainStatus.getHowManyTypesAttributeCreated(),
				domainStatus.getHowManyTypesAttributeModified(), Messages.message("common.import.result.section.deleted")
						+ domainStatus.getHowManyTypesAttributeDeleted());

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		// In definition-only mode only 3 rows are added: types, type collections and type
		// attributes. Otherwise 7 rows are added, including the four element sections below.
		if (onlyDefinition) return;

		message = newMessage(Messages.message("domain.import.result.section.elements"),
				domainStatus.getHowManyElements(),
				domainStatus.getHowManyElementsTheSame(),
				domainStatus.getHowManyElementsCreated(),
				domainStatus.getHowManyElementsModified(),
				Messages.message("common.import.result.section.deleted"),
				Integer.toString(domainStatus.getHowManyElementsDeleted()));

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		message = newMessage(Messages.message("domain.import.result.section.elementsAttr"),
				domainStatus.getHowManyElementsAttribute(),
				domainStatus.getHowManyElementsAttributeTheSame(),
				domainStatus.getHowManyElementsAttributeCreated(),
				domainStatus.getHowManyElementsAttributeModified(),
				Messages.message("common.import.result.section.deleted"),
				Integer.toString(domainStatus.getHowManyElementsAttributeDeleted()));

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		message = newMessage(Messages.message("domain.import.result.section.elementsExtraAttr"),
				domainStatus.getHowManyElementsExtraAttr(),
				domainStatus.getHowManyElementsExtraAttrTheSame(),
				domainStatus.getHowManyElementsExtraAttrCreated(),
				domainStatus.getHowManyElementsExtraAttrModified(),
				Messages.message("common.import.result.section.deleted"),
				Integer.toString(domainStatus.getHowManyElementsExtraAttrDeleted()));

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		// Unlike the other counts, the reference deleted count is computed with deleteUnused, so
		// the shown number depends on the chosen mode.
		message = newMessage(Messages.message("domain.import.result.section.elementsRefer"),
				domainStatus.getHowManyElementsReference(),
				domainStatus.getHowManyElementsReferenceTheSame(),
				domainStatus.getHowManyElementsReferenceCreated(),
				domainStatus.getHowManyElementsReferenceModified(),
				Messages.message("common.import.result.section.deleted"),
				Integer.toString(domainStatus.getHowManyElementsReferenceDeleted(deleteUnused)));

		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
	}

	/**
	 * Creates formatted string message.
	 *
	 * @param scope name of the section
	 * @param all number of elements in the section
	 * @param theSame number of elements remain the same
	 * @param created number of new created elements
	 * @param modified number of elements modified
	 * @param extraMessage optional message
	 * @return formatted message
	 */
	public static StringBuilder newMessage(String scope,
			int all, int theSame, int created, int modified, String ... extraMessage) {
		// The parts are appended in a fixed order with no separators of their own; the message
		// labels provide all punctuation. For example, scope "Types" with 10, 7, 2 and 1 gives
		// scope, sum label, 10, same label, 7, new label, 2, modified label, 1, then each extra
		// string in order.
		StringBuilder message = new StringBuilder(scope);
		message.append(Messages.message("common.import.result.section.sum"));
		message.append(all);
		message.append(Messages.message("common.import.result.section.theSame"));
		message.append(theSame);
		message.append(Messages.message("common.import.result.section.new"));
		message.append(created);
		message.append(Messages.message("common.import.result.section.modified"));
		message.append(modified);
		for (String msg : extraMessage) {
			message.append(msg);
		}
		return message;
	}

}
