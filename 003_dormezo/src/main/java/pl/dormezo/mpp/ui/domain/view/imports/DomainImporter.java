/*
 * Adapts a domain XML import to the MassImporter contract used by the import windows. The
 * constructor creates a fresh ImportStatus and shares it with a GuiDomainXMLImporter.
 * processUploadedFile runs the import, which fills that status; getImportStatus exposes it, and
 * handleResult passes it to the optional handler. Detail progress is not supported:
 * isDetailProgressActive returns false and the detail listener is ignored.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.MassImporter;

public class DomainImporter implements MassImporter {

	private String uploadedFilename;
	private DomainImportFacade domainImportFacade;
	private ImportResultHandler handler;
	private ImportStatus status;
	private GuiDomainXMLImporter importer;
	private boolean showFinishResult;

	public DomainImporter(DomainImportFacade domainImportFacade, String uploadedFilename, boolean removeUnused, boolean onlyDefinition, ImportResultHandler handler) {
		this.uploadedFilename = uploadedFilename;
		this.domainImportFacade = domainImportFacade;
		this.handler = handler;
		status = new ImportStatus();
		// Definition-only mode takes precedence. That constructor does not receive removeUnused,
		// so the flag is ignored when onlyDefinition is true.
		if (onlyDefinition) {
			importer = new GuiDomainXMLImporter(true, status);
		} else {
			importer = new GuiDomainXMLImporter(status, removeUnused);
		}
		showFinishResult = true;
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		// The listener is forwarded to the importer, so it must be set before processUploadedFile
		// to receive progress.
		importer.setProgressListener(progressListener);
	}

	@Override
	public void processUploadedFile() {
		importer.importDomain(uploadedFilename, domainImportFacade);
	}

	@Override
	public ImportStatus getImportStatus() {
		return status;
	}

	@Override
	public boolean isDetailProgressActive() {
		return false;
	}

	@Override
	public void setDetailProgressListener(IntegerProgressListener progressListener) {
	}

	@Override
	public boolean showFinishResults() {
		return showFinishResult;
	}

	@Override
	public String getObjectHeader() {
		return null;
	}

	@Override
	public void handleResult() {
		// With no handler the result stays only in the status returned by getImportStatus.
		if (handler != null) {
			handler.handleResult(status);
		}
	}

}
