/*
 * Sets up the shared export progress window for regions, using a mass exporter that writes XLSX
 * and passes the given processor's report into a zip. init() runs last in the constructor, so the
 * processor field is already set if initMassExporter runs during init.
 */
package pl.dormezo.mpp.ui.region.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

public class RegionExporterProgressWindow extends AbstractExporterProgressWindow {

	private static final long serialVersionUID = 5170544515376527155L;

	/**
	 * Transient, so it is null on a deserialized copy of the window.
	 */
	private transient ReportToFileProcessor processor;

	public RegionExporterProgressWindow(ReportToFileProcessor processor) {
		super(Messages.message("region.export.title"), false, true);
		this.processor = processor;
		super.init();
	}

	@Override
	protected String getExportedResourceTypeName() {
		return "regions";
	}

	@Override
	protected MassExporter initMassExporter() {
		MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
		exporter.addExcelToZipProcessor(processor);
		return exporter;
	}
}
