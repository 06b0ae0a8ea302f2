/*
 * Progress window for importing users from an uploaded file. The constructor keeps the user
 * service, role service and result handler. initMassImporter passes them, with the uploaded file
 * name from the base class, to a new MassUserImporter.
 */
package pl.dormezo.mpp.ui.authorization.users.imports;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.user.MassUserImporter;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

/**
 * Executes importing process !
 *
 * @see AbstractFileImporterProgressWindow
 */
public class UsersImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final long serialVersionUID = 6707529308250516783L;

    private static final Logger LOGGER = LoggerFactory.getLogger(UsersImporterProgressWindow.class);

    /**
     * Transient, so after Java deserialization these fields are null; only the constructor sets
     * them.
     */
    private transient UserManagementService userService;
    private transient SystemRoleManagementService roleService;
    private transient ImportResultHandler handler;

    public UsersImporterProgressWindow(UserManagementService userService, SystemRoleManagementService roleService,
                                       ImportResultHandler handler) {
        super(Messages.message("settings.users.import.title"));
        this.userService = userService;
        this.roleService = roleService;
        this.handler = handler;

    }

    @Override
    protected MassImporter initMassImporter() {
        LOGGER.info("users import");
        // uploadedFilename is read when this method runs, not when the window is built. Each call
        // returns a new importer.
        return new MassUserImporter(uploadedFilename, userService, roleService, handler);
    }
}
