/*
 * Builds a progress window that exports the system roles, with their rights, into an XLSX file
 * through the shared exporter window base. The constructor creates the roles-to-Excel processor
 * from the two services, then calls the base init. The base later asks initMassExporter for the
 * exporter that uses that processor.
 */
package pl.dormezo.mpp.ui.authorization.roles.export;

import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelRolesToFileProcessor;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractExporterProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;

public class RolesExporterProgressWindow extends AbstractExporterProgressWindow {
  private static final long serialVersionUID = 5416660997358387457L;

  private transient ReportToFileProcessor processor;

  /**
   * Instantiates a new Roles exporter progress window.
   *
   * @param roleService  the role service
   * @param rightService the right service
   */
  public RolesExporterProgressWindow(SystemRoleManagementService roleService,
          SystemRightService rightService) {
    super(Messages.message("settings.roles.export.title"), false, true);
    // The processor is assigned before super.init() is called because initMassExporter passes this
    // field to the exporter, so it has to be set before the exporter is built.
    processor = new ExcelRolesToFileProcessor(roleService, rightService);
    super.init();
  }

  @Override
  protected String getExportedResourceTypeName() {
    return "roles";
  }

  @Override
  protected MassExporter initMassExporter() {
    // A single XLSX exporter gets the roles processor registered through addExcelToZipProcessor.
    // Each call builds a new exporter around the same processor instance.
    MassExporter massExporter = new MassExporter(BasicExporter.FileType.XLSX);
    massExporter.addExcelToZipProcessor(processor);
    return massExporter;
  }
}
