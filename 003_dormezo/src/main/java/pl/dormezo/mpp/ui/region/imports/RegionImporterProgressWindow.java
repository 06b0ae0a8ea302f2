/*
 * Sets up the shared file-import progress window for regions. When the base class asks for an
 * importer, it builds a MassRegionImporter in override mode. That importer reads the uploaded file
 * with a new RegionExcelReader, reports through the given result handler, and works through the
 * region and access services passed to the constructor.
 */
package pl.dormezo.mpp.ui.region.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.region.MassRegionImporter;
import pl.dormezo.mpp.imports.region.RegionExcelReader;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class RegionImporterProgressWindow extends AbstractFileImporterProgressWindow {

	private static final long serialVersionUID = -6242721974257652668L;

	private static final Logger LOGGER = LoggerFactory.getLogger(RegionImporterProgressWindow.class);

	/**
	 * The handler and services are transient, so they are null on a deserialized copy and are only
	 * usable on the instance built by the constructor.
	 */
	private transient ImportResultHandler handler;

	private transient RegionService regionService;

	private transient AccessByProfileService accessService;

	public RegionImporterProgressWindow(RegionService regionService, AccessByProfileService accessService, ImportResultHandler handler) {
		super(Messages.message("region.import.progressPopup.title"));
		this.handler = handler;
		this.regionService = regionService;
		this.accessService = accessService;
	}

	@Override
	protected MassImporter initMassImporter() {
		LOGGER.info("regions import");
		// Reads the inherited uploadedFilename, so the upload must already be recorded when this
		// is called; each call builds a fresh reader and configuration.
		MassRegionImporter.Configuration importerConfiguration = MassRegionImporter.Configuration.createOverrideConfiguration(uploadedFilename,
				new RegionExcelReader(), handler);

		return new MassRegionImporter(importerConfiguration, regionService, accessService);
	}
}
