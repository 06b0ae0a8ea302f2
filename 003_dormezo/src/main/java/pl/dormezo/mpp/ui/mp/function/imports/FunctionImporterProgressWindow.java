/*
 * Upload window for a full function import that passes the uploaded file to a
 * MassFunctionImporter. The constructor only keeps the category, region, result-handler and facade
 * references. On each call, initMassImporter combines them with the inherited uploadedFilename
 * into a new importer.
 */
package pl.dormezo.mpp.ui.mp.function.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Popup with the progress of the functions import.
 *
 */
public class FunctionImporterProgressWindow extends AbstractFileImporterProgressWindow {

	private static final long serialVersionUID = -6889608069493217005L;
	private static final Logger LOGGER = LoggerFactory.getLogger(FunctionImporterProgressWindow.class);

	/**
	 * Transient service references, passed unchanged to the importer.
	 */
	private transient CategoryManagementService categoryService;
	private transient ImportResultHandler handler;
	private transient RegionService regionService;
	private transient FunctionImportFacade functionImportFacade;

	public FunctionImporterProgressWindow(CategoryManagementService categoryService,
										  RegionService regionService, ImportResultHandler handler, FunctionImportFacade functionImportFacade) {
		super(Messages.message("parametrization.functions.import.progressPopup.title"));
		this.categoryService = categoryService;
		this.regionService = regionService;
		this.handler = handler;
		this.functionImportFacade = functionImportFacade;
	}

	@Override
	protected MassImporter initMassImporter() {
		LOGGER.info("functions import");
		// A new importer is built on every call, and uploadedFilename must already have been set
		// by the upload.
		return new MassFunctionImporter(uploadedFilename, categoryService, regionService, handler, functionImportFacade);
	}

}
