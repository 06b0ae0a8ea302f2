/*
 * Plugs the role import into the generic file-import progress window. The constructor keeps the
 * role service, the right service and the result handler. initMassImporter then builds a role
 * importer for the file name the base window holds in uploadedFilename. The services and handler
 * are transient, so they are not part of the window's serialized state.
 */
package pl.dormezo.mpp.ui.authorization.roles.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.role.MassRoleImporter;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class RolesImporterProgressWindow extends AbstractFileImporterProgressWindow {

  private static final long serialVersionUID = 8478820509393946608L;

  private static final Logger LOGGER = LoggerFactory.getLogger(RolesImporterProgressWindow.class);

  private transient SystemRoleManagementService roleService;

  private transient SystemRightService rightService;

  private transient ImportResultHandler handler;

  public RolesImporterProgressWindow(SystemRoleManagementService roleService, SystemRightService rightService, ImportResultHandler handler) {
    super(Messages.message("settings.roles.import.title"));
    this.roleService = roleService;
    this.rightService = rightService;
    this.handler = handler;
  }

  @Override
  protected MassImporter initMassImporter() {
    LOGGER.info("roles import");
    // Each call creates a new importer bound to the current value of the inherited
    // uploadedFilename and to the three objects given to the constructor. The handler is passed on
    // unchanged, so it receives the import results.
    return new MassRoleImporter(uploadedFilename, roleService, rightService, handler);
  }
}
