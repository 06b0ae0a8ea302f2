/*
 * Upload window for an extract import of functions. After a file is uploaded, initMassImporter
 * builds an ExtractFunctionImporter from the stored filter, service and handler, and the message
 * hooks show the step counter and the current step name. The created importer is kept in a field
 * because detailedMessage reads its step name, so detailedMessage needs initMassImporter to have
 * run first.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.mp.parameter.imports.AbstractExtractImporter;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Vaadin windows with extract import of the functions.
 */
public class FunctionExtractImporterProgressWindow extends AbstractFileImporterProgressWindow {

	private static final long serialVersionUID = 7465187946947353384L;
	private static final Logger LOGGER = LoggerFactory.getLogger(FunctionExtractImporterProgressWindow.class);

	/**
	 * These fields are stored only to be handed to the importer. They are transient, so they are
	 * not serialized with the window.
	 */
	private transient ImportResultHandler handler;
	private transient FunctionFilter filter;
	private transient MpService mpService;
	private transient AbstractExtractImporter abstractExtractImporter;

	public FunctionExtractImporterProgressWindow(FunctionFilter filter, MpService mpService,
												 ImportResultHandler handler) {
		super(Messages.message("parametrization.common.filters.extract.import.title"));
		this.handler = handler;
		this.filter = filter;
		this.mpService = mpService;
	}

	@Override
	protected MassImporter initMassImporter() {
		LOGGER.info("extract import");
		// uploadedFilename is an inherited field, so this must run after the upload has set it.
		abstractExtractImporter = new ExtractFunctionImporter(uploadedFilename, filter, mpService, handler);
		return abstractExtractImporter;
	}

	@Override
	protected void currentFileMessage(int howMany, int totalFiles) {
		// howMany and totalFiles fill the message's placeholders in that order.
		currentFile.setValue(Messages.message("parametrization.common.filters.extract.result.currentStep",
				howMany, totalFiles));
	}

	@Override
	protected void detailedMessage() {
		// currentFileName comes first, then the importer's step name, which getShaForCurrentList
		// sets for functions.
		detailData.setValue(Messages.message(
				"parametrization.common.filters.extract.result.currentStep.name", currentFileName,
				abstractExtractImporter.getStepName()));
	}

	@Override
	protected String buttonImportMessage() {
		return Messages.message("parametrization.common.filters.extract.button");
	}

}
