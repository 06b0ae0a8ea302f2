/*
 * Progress window for the parameter extract export. It always builds an XLSX MassExporter around
 * the given processor, names the resource after the processor's file name and uses message keys of
 * its own for progress and success.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * The class ParameterExtractProgressWindow
 */
public class ParameterExtractProgressWindow extends AbstractExporterProgressWindow {


    private static final long serialVersionUID = -9126057052219034994L;
    /**
     * The processor: performs the process of export parameter into file.
     */
    private transient ReportToFileProcessor parametersProcessor;

    /**
     * Instantiates a new parameter extract progress window.
     *
     * @param processor the processor
     */
    public ParameterExtractProgressWindow(final ReportToFileProcessor processor) {
        // Both flags are fixed here rather than taken from the processor.
        super(Messages.message("parametrization.parameters.extract.title"), false, true);
        parametersProcessor = processor;
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return parametersProcessor.getFileName();
    }

    @Override
    protected MassExporter initMassExporter() {
        MassExporter massExporter = new MassExporter(BasicExporter.FileType.XLSX);
        // The processor is given no reference back to this exporter; the extract processor reports
        // progress only through its listener.
        massExporter.addExcelToZipProcessor(parametersProcessor);
        return massExporter;
    }

    @Override
    protected String getExportedFileMessage() {
        // Returns a message key, in the same form as those passed to Messages.message, not display
        // text.
        return "parametrization.parameters.extract.progress";
    }

    @Override
    protected String getSuccessMessage() {
        return "parametrization.parameters.extract.success";
    }
}
