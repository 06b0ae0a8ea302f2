/*
 * Shows the progress window for importing parameters from an XLS file. It creates a
 * MassParameterImporter from the inherited uploadedFilename, the import service, the result
 * handler and the facade. An optional parameter code is passed on through withParameterCode. Only
 * the four-argument constructor sets that code; the three-argument constructor leaves it null.
 */
package pl.dormezo.mpp.ui.mp.parameter.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Okno rozpoczynające import z pliku XLS.
 */
public class ParameterImporterProgressWindow extends AbstractFileImporterProgressWindow {

	private static final Logger LOGGER = LoggerFactory.getLogger(ParameterImporterProgressWindow.class);

	private static final long serialVersionUID = 8257915077300639462L;

	/**
	 * Unlike the services, this field is not transient, so it is kept when the window is
	 * serialized.
	 */
	private String parameterCode;
	
	private transient ParameterExcelImportService excelImportService;
	
	private transient ParameterImportFacade parameterImportFacade;
	
	private transient ImportResultHandler handler;
	
	public ParameterImporterProgressWindow(ParameterImportFacade parameterImportFacade, ParameterExcelImportService excelImportService,
			ImportResultHandler handler) {
		super(Messages.message("parametrization.parameters.import.progressWindow.title"));
		this.parameterImportFacade = parameterImportFacade;
		this.excelImportService = excelImportService;
		this.handler = handler;
	}
	
	public ParameterImporterProgressWindow(ParameterImportFacade parameterImportFacade, ParameterExcelImportService excelImportService,
			String parametrCode,ImportResultHandler handler) {
		// Delegates to the three-argument constructor, so the title, services and handler are set
		// the same way before the code is stored.
		this(parameterImportFacade, excelImportService, handler);
		this.parameterCode = parametrCode;
	}

	@Override
	protected MassImporter initMassImporter() {
		LOGGER.info("parameters import");
		return new MassParameterImporter(uploadedFilename, excelImportService, handler, parameterImportFacade).withParameterCode(parameterCode);
	}

}
