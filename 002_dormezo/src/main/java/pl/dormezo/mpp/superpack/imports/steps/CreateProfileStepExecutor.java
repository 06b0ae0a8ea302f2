/*
 * Creates a profile as a pack step. After reading the node, it requires one of the rights in
 * PackUtils' system-config and superpack-import list; without them it records a no-rights entry
 * and returns without throwing. Otherwise the upper-cased code is handed to the profile import
 * facade, and a SKIP result is taken to mean the profile already exists.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.profile.ProfileImportResult;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class CreateProfileStepExecutor extends AbstractSuperpackStepExecutor<MppPack.CreateProfile> {

    public static final String STEP_NAME = "createProfile";
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateProfileStepExecutor.class);

    public CreateProfileStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        super(serviceProvider, progressListener, detailProgressListener);
    }

	@Override
	public void execute(Node node) {
        try {
            nodeToObject(node, MppPack.CreateProfile.class);
            if(!UserRoleChecker.hasAnyRights(PackUtils.createListWithSystemConfigAndSuperpackImportRights())){
                // Returning here leaves the step without a finished entry, and the pack is not
                // aborted whatever onBusinessError says.
                markNoRights(STEP_NAME);
                return;
            }
            addProfile();
        } catch (JAXBException e) {
            LOGGER.error("", e);
            breakOrOnlyRegister(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        }
	}

    protected void addProfile() {
        // The code is upper-cased both for the import and for the error text, so "abc" is imported
        // and reported as "ABC".
        ProfileImportResult importResult = serviceProvider.getProfileImportFacade().importProfile(nodeObject.getCode().toUpperCase(), false);
        if (profileAlreadyExists(importResult)) {
            breakOrOnlyRegister(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.createProfile.profileExists", nodeObject.getCode().toUpperCase()));
        } else {
            markFinished(STEP_NAME);
        }
    }

    /**
     * Only SKIP counts as existing; any other status, failures included, leads addProfile to mark
     * the step finished.
     */
    private boolean profileAlreadyExists(ProfileImportResult importResult) {
        return GeneralImportStatus.SKIP == importResult.getImportStatus();
    }

}
