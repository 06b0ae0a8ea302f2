/*
 * Progress window that runs any given ReportToFileProcessor through a MassExporter that produces
 * an XLSX file, with titles and messages for function extracts. The processor's own file name is
 * used as the exported resource type name.
 */
package pl.dormezo.mpp.ui.mp.function.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * The progress bar window for function extract export.
 */
public class FunctionExtractProgressWindow extends AbstractExporterProgressWindow {


	private static final long serialVersionUID = -9126057052219034994L;

	/**
	 * Set in the constructor before super.init(). It is read by getExportedResourceTypeName and
	 * initMassExporter.
	 */
	private transient ReportToFileProcessor functionProcessor;

	public FunctionExtractProgressWindow(ReportToFileProcessor processor) {
		super(Messages
						.message("parametrization.functions.extract.title"),
				false, true);
		functionProcessor = processor;
		super.init();
	}

	@Override
	protected String getExportedResourceTypeName() {
		return functionProcessor.getFileName();
	}

	@Override
	protected MassExporter initMassExporter() {
		MassExporter massExporter = new MassExporter(BasicExporter.FileType.XLSX);
		massExporter.addExcelToZipProcessor(functionProcessor);
		return massExporter;
	}

	@Override
	protected String getExportedFileMessage() {

		// Returns a message key rather than resolved text, as getSuccessMessage also does.
		return "parametrization.functions.extract.progress";
	}

	@Override
	protected String getSuccessMessage() {
		return "parametrization.functions.extract.success";
	}

}
