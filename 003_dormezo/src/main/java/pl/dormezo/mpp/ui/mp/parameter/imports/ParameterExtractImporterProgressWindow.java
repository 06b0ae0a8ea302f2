/*
 * Shows the progress window for importing an extract file. It builds an ExtractParameterImporter
 * from the inherited uploadedFilename, the given filter, the services and the result handler. The
 * importer is kept in a field because detailedMessage reads its current step name, so that message
 * works only after initMassImporter has run. The current-file text, the detail text and the import
 * button caption are overridden with extract-specific message keys.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Okno rozpoczynające import wyciągu z pliku
 */
public class ParameterExtractImporterProgressWindow extends AbstractFileImporterProgressWindow {
	
	private static final long serialVersionUID = 7465187946947353384L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ParameterExtractImporterProgressWindow.class);
	
	private transient ImportResultHandler handler;
	
	private transient ParamFilter filter;
	
	private transient ParameterManager parameterManager;
	
	private transient MpService mpService;

	/**
	 * Set by initMassImporter and null until then; detailedMessage dereferences it.
	 */
	private transient AbstractExtractImporter abstractExtractImporter;
	
	public ParameterExtractImporterProgressWindow(ParamFilter filter, ParameterManager parameterManage,
			MpService mpService, ImportResultHandler handler) {
		super(Messages.message("parametrization.common.filters.extract.import.title"));
		this.handler = handler;
		this.filter = filter;
		this.parameterManager = parameterManage;
		this.mpService = mpService;
	}
	
	@Override
	protected MassImporter initMassImporter() {
		LOGGER.info("extract import");
		abstractExtractImporter = new ExtractParameterImporter(uploadedFilename, filter,
				parameterManager, mpService, handler);
		return abstractExtractImporter;
	}

	@Override
	protected void currentFileMessage(int howMany, int totalFiles) {
		// Formats the step counter with two arguments; for example, howMany 2 and totalFiles 5
		// become the two arguments of the step message.
		currentFile.setValue(Messages.message("parametrization.common.filters.extract.result.currentStep",
				howMany, totalFiles));
	}
	
	@Override
	protected void detailedMessage() {
		detailData.setValue(Messages.message("parametrization.common.filters.extract.result.currentStep.name", 
				currentFileName, abstractExtractImporter.getStepName()));
	}
	
	@Override
	protected String buttonImportMessage() {
		return Messages.message("parametrization.common.filters.extract.button");
	}

}
