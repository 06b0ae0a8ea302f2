/*
 * A progress window that exports domain data to an XML file using the shared exporter window. The
 * first constructor builds the processor for a given product id and code; the second builds it
 * from the service and the current profile code only, with a different title. Each constructor
 * creates the DomainToXMLFileProcessor before calling super.init(), because the overridden methods
 * here read processor.
 */
package pl.dormezo.mpp.ui.domain.view.export;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.DomainToXMLFileProcessor;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

public class DomainExporterProgressWindow extends AbstractExporterProgressWindow {

    private static final long serialVersionUID = 5416660997358387457L;

    private transient ReportToFileProcessor processor;

    public DomainExporterProgressWindow(DomainExpImpService service, Integer productId, String productCode) {
        super(Messages.message("domain.view.export.progress.title"), false, true);
        processor =
                new DomainToXMLFileProcessor(service, LoginHelper.getCurrentProfileCode(), productId, productCode);
        super.init();
    }

    public DomainExporterProgressWindow(DomainExpImpService service) {
        super(Messages.message("domain.definition.export.progress.title"), false, true);
        processor = new DomainToXMLFileProcessor(service, LoginHelper.getCurrentProfileCode());
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        // The exported resource name shown by the base window is the processor's file name.
        return processor.getFileName();
    }

    @Override
    protected MassExporter initMassExporter() {
        // The exporter is typed XML and has exactly one processor registered, the one built in the
        // constructor.
        MassExporter exporter = new MassExporter(BasicExporter.FileType.XML);
        exporter.addExcelToZipProcessor(processor);
        return exporter;
    }

    @Override
    protected boolean isFullName() {
        return true;
    }

}
