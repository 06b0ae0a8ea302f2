/*
 * Opens a progress window that exports every active category to an XLSX file. The constructor
 * takes a snapshot of the active category ids and wraps it, together with the management service,
 * in an Excel category processor. initMassExporter then registers that processor with an XLSX
 * MassExporter. super.init() is called only after the processor field is set.
 */
package pl.dormezo.mpp.ui.category.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelCategoryToFileProcessor;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

public class CategoryExporterProgressWindow extends AbstractExporterProgressWindow {

    private static final long serialVersionUID = -9126057052219034994L;
    /**
     * Built once in the constructor from the ids active at that moment, so categories activated
     * later are not part of this export.
     */
    private transient ReportToFileProcessor categoryProcessor;

    public CategoryExporterProgressWindow(CategoryManagementService categoryManagementService) {
        super(Messages.message("parametrization.tags.exportProgressPopup"), false , true);
        this.categoryProcessor = new ExcelCategoryToFileProcessor(
                categoryManagementService.getAllActiveCategoryIds(),
                categoryManagementService);
        // Called last, after categoryProcessor is assigned, so base-class initialization never
        // sees a null processor.
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        // Resource-type label the base class uses for this export.
        return "categories";
    }

    @Override
    protected MassExporter initMassExporter() {
        MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
        exporter.addExcelToZipProcessor(categoryProcessor);
        return exporter;
    }

}
