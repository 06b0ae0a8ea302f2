/*
 * Progress window for parameter export that chooses the MassExporter output type from the
 * processor it wraps. The processor's isMultiProgress value is read once in the constructor; it
 * decides between a ZIP and an XLSX exporter and which name is shown for the exported resource.
 * super.init() is called last, after both fields are set.
 */
package pl.dormezo.mpp.ui.mp.parameter.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * The class ParameterExporterProgressWindow
 */
public class ParameterExporterProgressWindow extends AbstractExporterProgressWindow {


    private static final long serialVersionUID = -9126057052219034994L;
    /**
     * The processor: performs the process of export parameter into file.
     */
    private transient ReportToFileProcessor parametersProcessor;
    /**
     * The multi progress: how names the output file.
     */
    private boolean multiProgress = false;

    /**
     * Instantiates a new parameter exporter progress window.
     *
     * @param processor the processor
     */
    public ParameterExporterProgressWindow(final ReportToFileProcessor processor) {
        super(Messages.message("parametrization.parameters.export.title"), true, processor.isMultiProgress());
        this.multiProgress = processor.isMultiProgress();
        parametersProcessor = processor;
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        // Several files get the general name; one file takes the processor's name, which for the
        // CSV processor is the parameter code.
        if (multiProgress) {
            return "parameters";
        }
        return parametersProcessor.getFileName();
    }

    @Override
    protected MassExporter initMassExporter() {
        MassExporter massExporter = null;

        if (multiProgress) {
            massExporter = new MassExporter(BasicExporter.FileType.ZIP);
        } else {
            massExporter = new MassExporter(BasicExporter.FileType.XLSX);
        }

        // The Excel processor is given the same exporter that this method returns.
        if (parametersProcessor instanceof ExcelParameterToFileProcessor) {
            (((ExcelParameterToFileProcessor) parametersProcessor)).setMassExporter(massExporter);
        }
        // CSV output is plain text, so the exporter returned for it is of type TXT.
        if (parametersProcessor instanceof CSVParameterToFileProcessor) {
            (((CSVParameterToFileProcessor) parametersProcessor)).setMassExporter(massExporter);
            massExporter = new MassExporter(BasicExporter.FileType.TXT);
        }
        // Every processor type is registered with the exporter that is returned.
        massExporter.addExcelToZipProcessor(parametersProcessor);
        return massExporter;
    }
}
