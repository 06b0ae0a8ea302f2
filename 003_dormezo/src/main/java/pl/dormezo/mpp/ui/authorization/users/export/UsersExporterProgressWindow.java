/*
 * Builds the progress window for exporting users to an Excel file. The constructor creates a
 * users-to-Excel processor from the given service before calling the base init, and
 * initMassExporter wraps that processor in an XLSX mass exporter.
 */
package pl.dormezo.mpp.ui.authorization.users.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelUsersToFileProcessor;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

/**
 * Executes exporting process !
 *
 */
public class UsersExporterProgressWindow extends AbstractExporterProgressWindow {

    private static final long serialVersionUID = 6728936920313719003L;
    /**
     * Transient, so it is not serialized with the window; it is assigned only in the constructor.
     */
    private transient ReportToFileProcessor processor;

    /**
     * Creates new controller. Eagerly initializes UI.
     */
    public UsersExporterProgressWindow(UserManagementService userService) {
        super(Messages.message("settings.users.export.title"), false, true);
        // Assigned before super.init() so that anything the base initialization reaches, including
        // initMassExporter, already sees a non-null processor.
        this.processor = new ExcelUsersToFileProcessor(userService);
        super.init();
    }

    @Override
    protected String getExportedResourceTypeName() {
        return "users";
    }

    @Override
    protected MassExporter initMassExporter() {
        // Each call builds a new XLSX exporter and registers the single users processor on it for
        // zip output.
        MassExporter exporter = new MassExporter(BasicExporter.FileType.XLSX);
        exporter.addExcelToZipProcessor(this.processor);
        return exporter;
    }
}
